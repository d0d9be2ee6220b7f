/* Host stand-in: does what the game and its loader do for a mod (load it, run a server with levels, one client) and runs typed console actions. */
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.geckolib.animatable.GeoAnimatable;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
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
    private static final int FLAT_CHUNK_RADIUS = 4;

    private MinecraftServer server;
    private Commands commands;
    private ServerPlayer actor;

    public static void main(String[] args) throws Exception {
        Main host = new Main();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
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
            } catch (RuntimeException e) {
                System.out.println("> failed: " + e);
                e.printStackTrace();
            }
        }
        host.stop();
    }

    // ---- start ----

    private void start() throws Exception {
        for (String holder : VANILLA_HOLDERS) {
            Class.forName(holder, true, Main.class.getClassLoader());
        }
        FabricLoader.getInstance().initializeMods();
        shaderSteps();

        server = new MinecraftServer(Path.of("run", "world"));
        HostData data = new HostData();
        Registry<Biome> biomes = BuiltInRegistries.lookup(Registries.BIOME);
        for (Identifier id : data.ids("worldgen/biome")) {
            if (!biomes.containsKey(id)) {
                Registry.registerForHolder(biomes, id, new Biome());
            }
        }
        Identifier plains = Identifier.withDefaultNamespace("plains");
        if (!biomes.containsKey(plains)) {
            Registry.registerForHolder(biomes, plains, new Biome());
        }
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, -64, 384);
        overworld.setDefaultBiome(biomes.get(plains).get());
        fillFlat(overworld);
        server.addLevel(overworld);
        for (Identifier id : data.ids("dimension")) {
            addDimension(id, biomes, plains);
        }
        Registry<LootTable> lootTables = BuiltInRegistries.lookup(Registries.LOOT_TABLE);
        for (Identifier id : data.ids("loot_table")) {
            if (!lootTables.containsKey(id)) {
                Registry.register(lootTables, id, LootTable.byKey(ResourceKey.create(Registries.LOOT_TABLE, id)));
            }
        }
        int tags = 0;
        for (String dir : data.tagDirs()) {
            Registry<Object> registry = BuiltInRegistries.lookup(
                    ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(dir.substring("tags/".length()))));
            for (Identifier tag : data.ids(dir)) {
                for (Identifier member : HostData.tagMembers(dir, tag, new HashSet<>())) {
                    registry.addToTag(TagKey.create(registry.key(), tag), member);
                }
                tags++;
            }
        }
        List<Identifier> advancements = data.ids("advancement");
        for (Identifier id : advancements) {
            server.getAdvancements().add(readAdvancement(id));
        }
        System.out.println("> data: " + biomes.size() + " biomes, " + lootTables.size() + " loot tables, "
                + tags + " tags, " + advancements.size() + " advancements");

        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        commands = new Commands();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        List<String> levels = new ArrayList<>();
        server.getAllLevels().forEach(l -> levels.add(l.dimension().identifier().toString()));
        System.out.println("> server started, levels " + levels + ", spawn 0 65 0");
    }

    /** Bedrock at the bottom, stone, dirt, grass on top at y=64, in the chunks around spawn. */
    private static void fillFlat(ServerLevel level) {
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int cx = -FLAT_CHUNK_RADIUS; cx <= FLAT_CHUNK_RADIUS; cx++) {
            for (int cz = -FLAT_CHUNK_RADIUS; cz <= FLAT_CHUNK_RADIUS; cz++) {
                ChunkAccess chunk = level.getChunk(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (int y = level.getMinY(); y <= 64; y++) {
                            BlockState state = y == level.getMinY() ? bedrock : y < 61 ? stone : y < 64 ? dirt : grass;
                            chunk.setBlockState(x, y, z, state);
                        }
                    }
                }
            }
        }
    }

    /** One empty level per data/<ns>/dimension/<name>.json; its dimension type gives min_y and height. */
    private void addDimension(Identifier id, Registry<Biome> biomes, Identifier plains) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        if (server.getLevel(key) != null) {
            return;
        }
        JsonObject json = HostData.read("dimension", id);
        JsonObject type = json != null && json.has("type") && json.get("type").isJsonPrimitive()
                ? HostData.read("dimension_type", Identifier.parse(json.get("type").getAsString())) : null;
        int minY = type != null && type.has("min_y") ? type.get("min_y").getAsInt() : -64;
        int height = type != null && type.has("height") ? type.get("height").getAsInt() : 384;
        ServerLevel level = new ServerLevel(server, key, minY, height);
        Identifier biome = plains;
        try {
            biome = Identifier.parse(json.getAsJsonObject("generator").getAsJsonObject("biome_source")
                    .get("biome").getAsString());
        } catch (RuntimeException ignored) {
            // no fixed biome: plains
        }
        level.setDefaultBiome(biomes.get(biomes.containsKey(biome) ? biome : plains).get());
        server.addLevel(level);
    }

    private static AdvancementHolder readAdvancement(Identifier id) {
        JsonObject json = HostData.read("advancement", id);
        List<String> criteria = new ArrayList<>();
        Component title = null;
        if (json != null && json.has("criteria")) {
            criteria.addAll(json.getAsJsonObject("criteria").keySet());
        }
        if (json != null && json.has("display") && json.getAsJsonObject("display").has("title")) {
            var t = json.getAsJsonObject("display").get("title");
            if (t.isJsonPrimitive()) {
                title = Component.literal(t.getAsString());
            } else if (t.getAsJsonObject().has("translate")) {
                title = Component.translatable(t.getAsJsonObject().get("translate").getAsString());
            } else if (t.getAsJsonObject().has("text")) {
                title = Component.literal(t.getAsJsonObject().get("text").getAsString());
            }
        }
        return new AdvancementHolder(id, criteria, title);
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
        System.out.println("> shaders: compiled " + spv.label() + " on " + spv.compiledOnThread() + "; "
                + glsl.lines().findFirst().orElse("") + "; " + module);
    }

    private void stop() {
        if (actor != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
            Minecraft.getInstance().setPlayer(null);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            player.level().removeEntity(player);
            server.getPlayerList().removePlayer(player);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("> server stopped after " + server.getTickCount() + " ticks");
    }

    // ---- console actions ----

    private void act(String line) {
        String[] a = line.split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        if (verb.startsWith("/")) {
            if (needActor()) {
                commands.performPrefixedCommand(new CommandSourceStack(actor), line);
                Minecraft.getInstance().setPlayer(actor);
            }
            return;
        }
        switch (verb) {
            case "join" -> join(a[1]);
            case "as" -> {
                ServerPlayer p = server.getPlayerList().getPlayerByName(a[1]);
                if (p == null) {
                    say("no player " + a[1] + " online");
                } else {
                    actor = p;
                    Minecraft.getInstance().setPlayer(p);
                    say("acting as " + name(p));
                }
            }
            case "op" -> {
                CommandSourceStack.setPermissionLevel(a[1], Integer.parseInt(a[2]));
                say(a[1] + " has permission level " + a[2]);
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                tick(n);
                say("ticked " + n + " (tick " + server.getTickCount() + ")");
            }
            case "render" -> render();
            default -> {
                if (needActor()) {
                    playerAction(verb, a);
                    Minecraft.getInstance().setPlayer(actor);
                }
            }
        }
    }

    private void playerAction(String verb, String[] a) {
        ServerLevel level = actor.level();
        switch (verb) {
            case "tp" -> {
                ServerLevel target = a.length > 4
                        ? server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(a[4]))) : level;
                if (target == null) {
                    say("no level " + a[4]);
                    return;
                }
                actor.teleportTo(target, d(a[1]), d(a[2]), d(a[3]), actor.getYRot(), actor.getXRot());
                say(name(actor) + " at " + pos(actor) + " in " + target.dimension().identifier());
                touchBlocks(actor);
            }
            case "use" -> useBlock(level, new BlockPos(i(a[1]), i(a[2]), i(a[3])));
            case "useitem" -> {
                ItemStack stack = actor.getMainHandItem();
                if (stack.isEmpty()) {
                    say("nothing in hand");
                } else {
                    say("use " + stack + ": " + stack.getItem().use(level, actor, InteractionHand.MAIN_HAND));
                }
            }
            case "useentity" -> {
                Entity target = level.getEntity(i(a[1]));
                if (target == null) {
                    say("no entity " + a[1]);
                } else {
                    say("use entity " + describe(target) + ": " + UseEntityCallback.EVENT.invoker()
                            .interact(actor, level, InteractionHand.MAIN_HAND, target, new EntityHitResult(target)));
                }
            }
            case "attack" -> attack(level, a);
            case "break" -> breakBlock(level, new BlockPos(i(a[1]), i(a[2]), i(a[3])));
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[1]));
                if (item == null) {
                    say("unknown item " + a[1]);
                    return;
                }
                ItemStack stack = new ItemStack(item, a.length > 2 ? i(a[2]) : 1);
                String what = stack.toString();
                say(actor.getInventory().add(stack) ? "gave " + what : "inventory full, " + stack + " left over");
            }
            case "hold" -> {
                actor.getInventory().setSelectedSlot(i(a[1]));
                say("holding slot " + actor.getInventory().getSelectedSlot() + ": " + actor.getMainHandItem());
            }
            case "click" -> {
                if (!(actor.containerMenu instanceof ChestMenu menu)) {
                    say("no menu open");
                    return;
                }
                menu.clicked(i(a[1]), 0, ContainerInput.PICKUP, actor);
                say("clicked slot " + a[1] + ", carrying " + menu.getCarried());
            }
            case "sneak" -> {
                actor.setShiftKeyDown(a[1].equals("on"));
                say(name(actor) + (actor.isShiftKeyDown() ? " sneaks" : " stands"));
            }
            case "hurt" -> {
                boolean hit = actor.hurtServer(level, level.damageSources().generic(), Float.parseFloat(a[1]));
                say((hit ? "hurt " : "not hurt ") + name(actor) + ", health " + actor.getHealth());
            }
            case "info" -> info();
            case "entities" -> {
                double r = a.length > 1 ? d(a[1]) : 64;
                List<Entity> near = level.getEntitiesOfClass(Entity.class, actor.getBoundingBox().inflate(r));
                say(near.size() + " entities within " + (int) r + " in " + level.dimension().identifier());
                for (Entity e : near) {
                    say("  " + describe(e));
                }
            }
            case "block" -> {
                BlockPos p = new BlockPos(i(a[1]), i(a[2]), i(a[3]));
                BlockEntity be = level.getBlockEntity(p);
                say(p.toShortString() + ": " + level.getBlockState(p) + (be == null ? "" : " + " + be.getClass().getSimpleName()));
            }
            default -> say("unknown action " + verb);
        }
    }

    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            say(name + " is already online");
            return;
        }
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, name);
        BlockPos spawn = overworld.getRespawnData().pos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        overworld.addFreshEntity(player);
        server.getPlayerList().addPlayer(player);
        actor = player;
        Minecraft.getInstance().setPlayer(player);
        say(name + " joined at " + pos(player) + " (entity " + player.getId() + ")");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** Ticks back to back: start event, every level, blocks the entities stand in, end event. */
    private void tick(int n) {
        for (int t = 0; t < n; t++) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
            server.tickLevels();
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity e : level.getAllEntities()) {
                    if (!e.isRemoved() && e.level() == level) {
                        touchBlocks(e);
                    }
                }
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    /** Runs entityInside of every non-air block the entity's box overlaps. */
    private static void touchBlocks(Entity e) {
        Level level = e.level();
        AABB box = e.getBoundingBox();
        BlockPos from = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos to = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (BlockPos p : BlockPos.betweenClosed(from, to)) {
            BlockState state = level.getBlockState(p);
            if (!state.isAir() && e.level() == level && !e.isRemoved()) {
                state.entityInside(level, p.immutable(), e);
            }
        }
    }

    private void useBlock(ServerLevel level, BlockPos p) {
        BlockHitResult hit = new BlockHitResult(p);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(actor, level, InteractionHand.MAIN_HAND, hit);
        if (result != InteractionResult.PASS) {
            say("use " + level.getBlockState(p) + " at " + p.toShortString() + ": " + result + " (event)");
            return;
        }
        if (actor.getMainHandItem().is(Items.BRUSH) && level.getBlockEntity(p) instanceof BrushableBlockEntity be) {
            List<ItemStack> loot = be.brush(level);
            loot.forEach(s -> actor.getInventory().add(s.copy()));
            say("brushed " + p.toShortString() + ", got " + loot);
            return;
        }
        BlockState state = level.getBlockState(p);
        say("use " + state + " at " + p.toShortString() + ": " + state.useWithoutItem(level, actor, hit));
    }

    private void attack(ServerLevel level, String[] a) {
        Entity target = null;
        if (a[1].equals("nearest")) {
            double best = Double.MAX_VALUE;
            for (Entity e : level.getAllEntities()) {
                if (e != actor && e instanceof LivingEntity && e.isAlive() && actor.distanceToSqr(e) < best) {
                    best = actor.distanceToSqr(e);
                    target = e;
                }
            }
        } else {
            target = level.getEntity(i(a[1]));
        }
        if (target == null) {
            say("no entity to attack");
            return;
        }
        int times = a.length > 2 ? i(a[2]) : 1;
        for (int n = 0; n < times && target.isAlive(); n++) {
            if (n > 0 && target instanceof LivingEntity living) {
                tick(Math.max(1, living.damageCooldownTime + 1));
            }
            actor.attack(target);
            say("hit " + describe(target));
        }
    }

    private void breakBlock(ServerLevel level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        BlockEntity be = level.getBlockEntity(p);
        if (state.isAir()) {
            say("nothing to break at " + p.toShortString());
        } else if (state.getDestroySpeed() < 0) {
            say(state + " at " + p.toShortString() + " is unbreakable");
        } else if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, actor, p, state, be)) {
            say("break of " + state + " at " + p.toShortString() + " cancelled");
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
                drops.forEach(s -> actor.getInventory().add(s.copy()));
            }
            say("broke " + state + " at " + p.toShortString() + (drops.isEmpty() ? "" : ", got " + drops));
        }
    }

    private void info() {
        say(name(actor) + " in " + actor.level().dimension().identifier() + " at " + pos(actor) + ", health "
                + actor.getHealth() + "/" + actor.getMaxHealth() + ", food " + actor.getFoodData().getFoodLevel()
                + ", xp level " + actor.experienceLevel + ", " + actor.gameMode() + (actor.isShiftKeyDown() ? ", sneaking" : ""));
        say("effects: " + actor.getActiveEffects());
        LinkedHashMap<Integer, ItemStack> items = new LinkedHashMap<>();
        for (int s = 0; s < actor.getInventory().getContainerSize(); s++) {
            if (!actor.getInventory().getItem(s).isEmpty()) {
                items.put(s, actor.getInventory().getItem(s));
            }
        }
        say("inventory (selected " + actor.getInventory().getSelectedSlot() + "): " + items);
        if (actor.containerMenu instanceof ChestMenu menu) {
            List<String> slots = new ArrayList<>();
            for (int s = 0; s < menu.getContainer().getContainerSize(); s++) {
                if (!menu.getContainer().getItem(s).isEmpty()) {
                    slots.add(s + "=" + menu.getContainer().getItem(s));
                }
            }
            say("open menu: " + menu.getRowCount() * 9 + " slots " + slots + ", carrying " + menu.getCarried());
        }
    }

    private void render() {
        Minecraft mc = Minecraft.getInstance();
        mc.setPlayer(actor);
        HudElementRegistry.renderAll(new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight()), new DeltaTracker());
        say("rendered HUD");
    }

    // ---- small helpers ----

    private boolean needActor() {
        if (actor == null || actor.isRemoved() && !actor.isDeadOrDying()) {
            say("no player: use join NAME first");
            return false;
        }
        return true;
    }

    private static String describe(Entity e) {
        Identifier type = e.getType().getId();
        String text = "#" + e.getId() + " " + type + " \"" + e.getName().getString() + "\" at " + pos(e);
        if (e instanceof LivingEntity living) {
            text += " health " + living.getHealth() + "/" + living.getMaxHealth();
        }
        if (e instanceof GeoAnimatable geo && !geo.getAnimatableInstanceCache().getManager().lastTriggered().isEmpty()) {
            text += " anims " + geo.getAnimatableInstanceCache().getManager().lastTriggered();
        }
        return text + (e.isAlive() ? "" : " (dead)");
    }

    private static String pos(Entity e) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
    }

    private static String name(ServerPlayer p) {
        return p.getGameProfile().name();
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
