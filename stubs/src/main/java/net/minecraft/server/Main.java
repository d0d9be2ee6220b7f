/* Host stand-in: does what the game and its loader do for a mod (load it, run a server with levels and one client) and runs typed console actions. */
package net.minecraft.server;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.renderer.GeoEntityRenderer;
import com.melrodex.loyalcompanions.api.LoyalCompanionsApi;
import com.melrodex.partylink.api.PartyLinkApi;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.backend.opengl.GlPipelineRecompiler;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class Main {
    private static final String[] VANILLA_HOLDERS = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.EntityTypes",
        "net.minecraft.world.effect.MobEffects", "net.minecraft.sounds.SoundEvents",
        "net.minecraft.core.particles.ParticleTypes"};

    private MinecraftServer server;
    private Commands commands;
    private ServerPlayer actor;
    /** The player at this host's one client: the first to join. */
    private ServerPlayer client;
    /** Players who left during this session, by name, kept for their next join. */
    private final Map<String, ServerPlayer> offline = new LinkedHashMap<>();

    /**
     * Launch arguments are only handed on to the transformed run and are then ignored. The game's
     * own server entry point instead parses options such as the world directory and port before it
     * starts a dedicated server. Here the world path is fixed, and actions come one line at a time
     * from standard input until end of input or a line reading stop.
     */
    public static void main(String[] args) throws Exception {
        if (!HostMixins.isTransformed(Main.class)) {
            // The loader's part: the game's classes run through the mixin transformer.
            HostMixins.runTransformed(Main.class.getName(), args);
            return;
        }
        Main host = new Main();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("$ " + line);
            if (line.equals("stop")) {
                break;
            }
            try {
                host.act(line);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                say("bad arguments: " + e.getMessage());
            } catch (RuntimeException e) {
                say("failed: " + e);
                e.printStackTrace();
            }
        }
        host.stop();
    }

    // ---- start and stop ----

    private void start() throws Exception {
        for (String holder : VANILLA_HOLDERS) {
            Class.forName(holder, true, Main.class.getClassLoader());
        }
        if (FabricLoader.getInstance().isModLoaded("worldbosses")) {
            HostWorldBosses.register();
        }
        FabricLoader.getInstance().initializeMods();
        int modTypes = 0;
        int withAttributes = 0;
        // The client's renderers of those types, alike ones counted together (the type's name as <type>).
        Map<String, Integer> renderers = new LinkedHashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!id.getNamespace().equals("minecraft")) {
                modTypes++;
                withAttributes += FabricDefaultAttributeRegistry.get(type) == null ? 0 : 1;
                Object renderer = EntityRendererRegistry.get(type);
                if (renderer != null) {
                    renderers.merge(renderer.toString().replace(id.getPath(), "<type>"), 1, Integer::sum);
                }
            }
        }
        say("entity types of mods: " + modTypes + ", " + withAttributes + " of them with default attributes");
        say("client renderers: " + EntityRendererRegistry.created() + " created for " + renderers.values().stream()
                .mapToInt(Integer::intValue).sum() + " entity types of mods: " + renderers + "; geckolib read "
                + GeoEntityRenderer.renderersRead() + " models and "
                + GeoEntityRenderer.renderersRead() + " animation files");
        shaderSteps();
        server = new MinecraftServer(Path.of("run", "world"));
        new HostData().load(server);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        commands = new Commands();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        List<String> levels = new ArrayList<>();
        server.getAllLevels().forEach(l -> levels.add(l.dimension().identifier().toString()));
        say("server started, levels " + levels + ", spawn " + server.overworld().getRespawnData().pos().toShortString());
    }

    /** What the game's renderer does once at start with its shaders (the mod's mixins wrap these steps). */
    private static void shaderSteps() {
        SpvModule spv = new GlslCompiler().compileToSpv("host_gui", "uniform vec4 ColorModulator;\nvoid main() {}\n",
                ShaderType.FRAGMENT, ShaderDefines.EMPTY, new ShaderSource("core/gui.fsh"));
        String glsl = new GlPipelineRecompiler().decompileShader(
                new BackendRenderPipeline.CreateInfo.Shader(ShaderType.VERTEX, "void main() {}\n"));
        SPIRVModule module = new SPIRVModule(spv);
        module.doReflection();
        module.close();
        say("shaders: compiled " + spv.label() + " on " + spv.compiledOnThread() + "; "
                + glsl.lines().findFirst().orElse("") + "; " + module);
        try {
            new GlslCompiler().compileToSpv("host_broken", "void main() {\n", ShaderType.VERTEX, ShaderDefines.EMPTY,
                    new ShaderSource("core/broken.vsh"));
        } catch (RuntimeException e) {
            say("shaders: compile error reached the renderer as " + e);
        }
    }

    private void stop() {
        if (actor != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
            Minecraft.getInstance().setPlayer(null);
        }
        // Nothing is written to disk when stopping, unlike a real server, which saves its levels
        // and players when it stops. Players who left are kept only in the offline map, in memory,
        // for this run.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            player.level().removeEntity(player);
            server.getPlayerList().removePlayer(player);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        say("server stopped after " + server.getTickCount() + " ticks");
    }

    // ---- ticks ----

    /** Ticks back to back: start event, every level, the blocks each entity overlaps, end event. */
    private void tick(int n) {
        for (int t = 0; t < n; t++) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            server.tickLevels();
            for (ServerLevel level : server.getAllLevels()) {
                level.getAllEntities().forEach(Main::touchBlocks);
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            HostClock.tick();
        }
    }

    /** Runs entityInside of every non-air block the entity's box overlaps (stops if the entity leaves). */
    private static void touchBlocks(Entity e) {
        Level level = e.level();
        AABB box = e.getBoundingBox();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            BlockState state = level.getBlockState(p);
            if (!state.isAir() && e.level() == level && !e.isRemoved()) {
                state.entityInside(level, p.immutable(), e);
            }
        }
    }

    // ---- console actions ----

    private void act(String line) {
        String[] a = line.split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        if (verb.startsWith("/")) {
            if (needActor()) {
                commands.performPrefixedCommand(new CommandSourceStack(actor), line);
            }
        } else if (verb.equals("join")) {
            join(a[1]);
        } else if (verb.equals("leave")) {
            leave(a[1]);
        } else if (verb.equals("as")) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(a[1]);
            actor = p == null ? actor : p;
            say(p == null ? "no player " + a[1] + " online" : "acting as " + name(p));
        } else if (verb.equals("op")) {
            CommandSourceStack.setPermissionLevel(a[1], Integer.parseInt(a[2]));
            say(a[1] + " has permission level " + a[2]);
        } else if (verb.equals("tick")) {
            tick(a.length > 1 ? i(a[1]) : 1);
            say("ticked " + (a.length > 1 ? a[1] : "1") + " (tick " + server.getTickCount() + ")");
        } else if (verb.equals("render")) {
            Minecraft mc = Minecraft.getInstance();
            ServerBossEvent.shownTo(client).forEach(bar -> System.out.println("[draw] boss bar " + bar));
            HudElementRegistry.renderAll(new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                    mc.getWindow().getGuiScaledHeight()), new DeltaTracker());
            say("rendered the HUD");
        } else if (needActor()) {
            playerAction(verb, a, actor.level());
        }
        // The client follows its player (and the level it is in) while that player is online.
        Minecraft.getInstance().setPlayer(client != null && server.getPlayerList().getPlayers().contains(client) ? client : null);
    }

    private void playerAction(String verb, String[] a, ServerLevel level) {
        switch (verb) {
            case "tp" -> {
                ServerLevel to = a.length > 4 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(a[4]))) : level;
                if (to == null) {
                    say("no level " + a[4]);
                    return;
                }
                actor.teleportTo(to, d(a[1]), d(a[2]), d(a[3]), actor.getYRot(), actor.getXRot());
                say(name(actor) + " at " + pos(actor) + " in " + to.dimension().identifier());
                touchBlocks(actor);
            }
            case "use" -> useBlock(level, blockPos(a));
            case "useitem" -> {
                ItemStack stack = actor.getMainHandItem();
                say(stack.isEmpty() ? "nothing in hand"
                        : "use " + stack + ": " + stack.getItem().use(level, actor, InteractionHand.MAIN_HAND));
            }
            case "useentity" -> {
                Entity e = level.getEntity(i(a[1]));
                say(e == null ? "no entity " + a[1] : "use " + describe(e) + ": " + UseEntityCallback.EVENT.invoker()
                        .interact(actor, level, InteractionHand.MAIN_HAND, e, new EntityHitResult(e)));
            }
            case "attack" -> attack(level, a[1].equals("nearest") ? nearestLiving(level) : level.getEntity(i(a[1])),
                    a.length > 2 ? i(a[2]) : 1);
            case "break" -> breakBlock(level, blockPos(a));
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[1]));
                ItemStack stack = item == null ? null : new ItemStack(item, a.length > 2 ? i(a[2]) : 1);
                String what = String.valueOf(stack);
                say(item == null ? "unknown item " + a[1]
                        : actor.getInventory().add(stack) ? "gave " + what : "inventory full, " + stack + " of " + what + " not given");
            }
            case "hold" -> {
                actor.getInventory().setSelectedSlot(i(a[1]));
                say("holding slot " + actor.getInventory().getSelectedSlot() + ": " + actor.getMainHandItem());
            }
            case "click" -> {
                if (actor.containerMenu instanceof ChestMenu menu) {
                    menu.clicked(i(a[1]), 0, ContainerInput.PICKUP, actor);
                    say("clicked slot " + a[1] + ", carrying " + menu.getCarried());
                } else {
                    say("no menu open");
                }
            }
            case "sneak" -> {
                actor.setShiftKeyDown(a[1].equals("on"));
                say(name(actor) + (actor.isShiftKeyDown() ? " sneaks" : " stands"));
            }
            case "hurt" -> {
                boolean hit = actor.hurtServer(level, level.damageSources().generic(), Float.parseFloat(a[1]));
                say((hit ? "hurt " : "not hurt: ") + describe(actor));
            }
            case "party" -> {
                ServerPlayer mate = server.getPlayerList().getPlayerByName(a[1]);
                if (!FabricLoader.getInstance().isModLoaded("partylink") || mate == null) {
                    say(mate == null ? "no player " + a[1] + " online" : "partylink is not loaded");
                } else {
                    PartyLinkApi.joinParty(actor, mate);
                    say(name(actor) + " is in " + name(mate) + "'s party of " + PartyLinkApi.getPartySize(actor));
                }
            }
            case "tame" -> {
                // An entity id, or a type: a new one comes to the player already tamed, as companions follow their owner.
                boolean isType = a[1].contains(":");
                EntityType<?> type = isType ? BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(a[1])) : null;
                Entity e = isType ? (type == null ? null : type.create(level, EntitySpawnReason.TRIGGERED)) : level.getEntity(i(a[1]));
                if (!FabricLoader.getInstance().isModLoaded("loyalcompanions") || e == null) {
                    say(e == null ? "no entity " + a[1] : "loyalcompanions is not loaded");
                } else {
                    LoyalCompanionsApi.tame(e, actor.getUUID());
                    if (isType) {
                        e.setPos(actor.getX(), actor.getY(), actor.getZ());
                        level.addFreshEntity(e);
                    }
                    say(describe(e) + " is " + name(actor) + "'s companion");
                }
            }
            case "sic" -> {
                Entity target = a[1].equals("nearest") ? nearestLiving(level) : level.getEntity(i(a[1]));
                if (!FabricLoader.getInstance().isModLoaded("loyalcompanions") || target == null) {
                    say(target == null ? "no entity to attack" : "loyalcompanions is not loaded");
                    return;
                }
                for (Entity e : new ArrayList<>(level.getAllEntities())) {
                    if (e instanceof Mob mob && e.isAlive() && LoyalCompanionsApi.getCompanionOwner(e).filter(actor.getUUID()::equals).isPresent()) {
                        boolean hit = mob.doHurtTarget(level, target);
                        say(describe(mob) + (hit ? " hit " : " missed ") + describe(target));
                    }
                }
            }
            case "info" -> info();
            case "entities" -> {
                double r = a.length > 1 ? d(a[1]) : 64;
                List<Entity> near = level.getEntitiesOfClass(Entity.class, actor.getBoundingBox().inflate(r));
                say(near.size() + " entities within " + (a.length > 1 ? a[1] : "64") + " in " + level.dimension().identifier());
                near.forEach(e -> say("  " + describe(e)));
                Map<String, Integer> particles = level.takeParticlesSeen();
                if (!particles.isEmpty()) {
                    say("particles seen since the last look: " + particles);
                }
            }
            case "block" -> {
                BlockPos p = blockPos(a);
                BlockEntity be = level.getBlockEntity(p);
                say(p.toShortString() + ": " + level.getBlockState(p) + (be == null ? "" : " + " + be.getClass().getSimpleName()));
            }
            default -> say("unknown action " + verb);
        }
    }

    private void join(String name) {
        // A second join under a name already online is refused here. On a real server the new
        // login instead disconnects the older connection for that name.
        if (server.getPlayerList().getPlayerByName(name) != null) {
            say(name + " is already online");
            return;
        }
        // A player who left this session comes back as saved: same level, position and inventory.
        ServerPlayer player = offline.remove(name);
        // A player unknown to this run starts fresh at the overworld spawn. A real server would
        // instead read the player's saved data from the world, so a returning player is restored
        // only if they left during the same run.
        if (player == null) {
            ServerLevel overworld = server.overworld();
            player = new ServerPlayer(server, overworld, name);
            BlockPos spawn = overworld.getRespawnData().pos();
            player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        player.level().addFreshEntity(player);
        server.getPlayerList().addPlayer(player);
        actor = player;
        if (client == null) {
            // The first player sits at this host's client and, as in single player, owns the server.
            client = player;
            CommandSourceStack.setPermissionLevel(name, 4);
        }
        if (player == client) {
            // The client (back) in the game before the join event sends it anything.
            Minecraft.getInstance().setPlayer(player);
        }
        say(name + " joined at " + pos(player) + " in " + player.level().dimension().identifier() + " (entity " + player.getId() + ")");
        ServerPlayer joined = player;
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(joined, payload), server);
    }

    /** The player logs out: saved as they are and taken out of their level and the player list. */
    private void leave(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            say("no player " + name + " online");
            return;
        }
        if (player == client) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
            Minecraft.getInstance().setPlayer(null);
        }
        player.level().removeEntity(player);
        server.getPlayerList().removePlayer(player);
        offline.put(name, player);
        say(name + " left at " + pos(player) + " in " + player.level().dimension().identifier());
        actor = actor == player ? null : actor;
    }

    /** Right click: UseBlockCallback first; on PASS a brush brushes, else the block's own use. */
    private void useBlock(ServerLevel level, BlockPos p) {
        BlockHitResult hit = new BlockHitResult(p);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(actor, level, InteractionHand.MAIN_HAND, hit);
        BlockState state = level.getBlockState(p);
        if (result != InteractionResult.PASS) {
            say("use " + state + " at " + p.toShortString() + ": " + result + " (event)");
        } else if (actor.getMainHandItem().is(Items.BRUSH) && level.getBlockEntity(p) instanceof BrushableBlockEntity be) {
            List<ItemStack> loot = be.brush(level);
            loot.forEach(s -> actor.getInventory().add(s.copy()));
            say("brushed " + state + " at " + p.toShortString() + ", got " + loot);
        } else {
            // The block's own use runs even while sneaking. The game skips it for a sneaking
            // player who holds an item.
            say("use " + state + " at " + p.toShortString() + ": " + state.useWithoutItem(level, actor, hit));
        }
    }

    private Entity nearestLiving(ServerLevel level) {
        Entity best = null;
        for (Entity e : level.getAllEntities()) {
            if (e != actor && e instanceof LivingEntity && e.isAlive() && !LoyalCompanionsApi.isCompanion(e)
                    && (best == null || actor.distanceToSqr(e) < actor.distanceToSqr(best))) {
                best = e;
            }
        }
        return best;
    }

    /** Hits the target TIMES times, ticking between hits until its damage cooldown is over. */
    private void attack(ServerLevel level, Entity target, int times) {
        if (target == null) {
            say("no entity to attack");
            return;
        }
        for (int n = 0; n < times && target.isAlive(); n++) {
            if (n > 0 && target instanceof LivingEntity living) {
                tick(Math.max(1, living.damageCooldownTime + 1));
            }
            actor.attack(target);
            say("hit " + describe(target));
        }
    }

    /** BEFORE may cancel; unbreakable blocks are refused; drops (block loot table or the block's item) go to the inventory. */
    private void breakBlock(ServerLevel level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        String at = state + " at " + p.toShortString();
        if (state.isAir()) {
            say("nothing to break at " + p.toShortString());
        } else if (state.getDestroySpeed() < 0) {
            say(at + " is unbreakable");
        } else if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, actor, p, state, level.getBlockEntity(p))) {
            say("break of " + at + " cancelled");
        } else {
            level.destroyBlock(p, true);
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            List<ItemStack> drops = new ArrayList<>();
            if (!actor.isCreative() && id != null) {
                LootTable table = LootTable.byKey(ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath())));
                Item item = BuiltInRegistries.ITEM.getValue(id);
                drops.addAll(table != LootTable.EMPTY ? table.getRandomItems(level.getRandom().nextLong())
                        : item != null ? List.of(new ItemStack(item)) : List.of());
                // Drops go straight into the inventory, and the loot table is rolled with only a
                // random seed, so no tool or player is taken into account. In the game, a broken
                // block's drops fall into the level as item entities, and the tool used, such as
                // one with silk touch or fortune, changes what drops.
                drops.forEach(s -> actor.getInventory().add(s.copy()));
            }
            say("broke " + at + (drops.isEmpty() ? "" : ", got " + drops));
        }
    }

    private void info() {
        say(describe(actor) + " in " + actor.level().dimension().identifier() + ", food " + actor.getFoodData().getFoodLevel()
                + ", xp level " + actor.experienceLevel + ", " + actor.gameMode() + (actor.isShiftKeyDown() ? ", sneaking" : ""));
        say("effects: " + actor.getActiveEffects());
        say("inventory (selected " + actor.getInventory().getSelectedSlot() + "): " + nonEmpty(actor.getInventory()));
        nonEmpty(actor.getInventory()).forEach((slot, stack) -> stack.getItem().appendHoverText(stack,
                Item.TooltipContext.EMPTY, line -> say("  tooltip of " + slot + ": " + line.getString())));
        if (actor.containerMenu instanceof ChestMenu menu) {
            say("open menu: " + menu.getRowCount() * 9 + " slots " + nonEmpty(menu.getContainer()) + ", carrying " + menu.getCarried());
        }
    }

    private static Map<Integer, ItemStack> nonEmpty(Container container) {
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        for (int s = 0; s < container.getContainerSize(); s++) {
            if (!container.getItem(s).isEmpty()) {
                items.put(s, container.getItem(s));
            }
        }
        return items;
    }

    // ---- small helpers ----

    private boolean needActor() {
        if (actor == null || !server.getPlayerList().getPlayers().contains(actor)) {
            say("no player: use join NAME first");
            return false;
        }
        return true;
    }

    /** id, type, name, position, health, and GeckoLib's playing and last triggered animations. */
    private static String describe(Entity e) {
        String text = "#" + e.getId() + " " + e.getType().getId() + " \"" + e.getName().getString() + "\" at " + pos(e);
        if (e instanceof LivingEntity living) {
            text += ", health " + living.getHealth() + "/" + living.getMaxHealth()
                    + (living.hasEffect(MobEffects.GLOWING) ? ", glowing" : "");
        }
        if (e instanceof net.minecraft.world.entity.item.ItemEntity item) {
            text += ", " + item.getItem();
        }
        if (e instanceof GeoAnimatable geo) {
            // What the client's controllers play now (dying: the death pose), then the last triggered ones.
            AnimatableManager anims = geo.getAnimatableInstanceCache().getManager();
            double speed = e.getDeltaMovement().x * e.getDeltaMovement().x + e.getDeltaMovement().z * e.getDeltaMovement().z;
            text += ", playing " + anims.playing(speed > 1.0E-6)
                    + (anims.lastTriggered().isEmpty() ? "" : ", anims " + anims.lastTriggered());
        }
        return text + (e.isAlive() ? "" : " (dead)");
    }

    private static String pos(Entity e) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
    }

    private static String name(ServerPlayer p) {
        return p.getGameProfile().name();
    }

    private static BlockPos blockPos(String[] a) {
        return new BlockPos(i(a[1]), i(a[2]), i(a[3]));
    }

    private static void say(String text) {
        System.out.println("> " + text);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
