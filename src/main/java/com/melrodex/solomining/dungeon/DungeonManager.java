/*
 * Runs every gate dungeon on the server: entering through a portal into a lobby, readying up,
 * building and starting the arena, then the per-tick fight through normal mobs, an optional mini
 * boss and the boss, and finally reward chests, failure and cleanup. All run data lives in the
 * shared static state. It is loaded when the server starts, flagged by markDirty after changes,
 * and written by maybeSave at most every 200 ticks and again on shutdown. The end-of-tick hook
 * drives portals, dungeon phases, delayed reconnects and death rescues, gear ticks and void rescue
 * in a fixed order. Several in-memory maps hold per-player timers that are never saved and are
 * cleared when the server stops.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.compat.LoyalCompanionsCompat;
import com.melrodex.solomining.compat.WorldBossesCompat;
import com.melrodex.solomining.config.CustomDungeonMobs;
import com.melrodex.solomining.config.LootConfig;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.entity.CreatureFx;
import com.melrodex.solomining.entity.GateBoss;
import com.melrodex.solomining.entity.ModEntities;
import com.melrodex.solomining.item.GearSet;
import com.melrodex.solomining.progress.HunterProgress;
import com.melrodex.solomining.progress.SoloMiningAdvancements;
import com.melrodex.solomining.registry.ModItems;
import com.melrodex.solomining.shop.HunterShopTrader;
import com.melrodex.solomining.util.Msg;
import com.melrodex.solomining.util.TeleportUtil;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class DungeonManager {
    /**
     * How far along +Z from the arena anchor isInsideInstance still counts as part of the
     * instance. Together with the back reach below it gives a Z window of -256..+1024 blocks
     * around dungeonPos.
     */
    public static final int INSTANCE_FORWARD_REACH = 1024;
    /**
     * How far along -Z behind the arena anchor the same containment test reaches.
     */
    public static final int INSTANCE_BACK_REACH = 256;
    /**
     * One shared random source for jackpot rolls, themes, group sizes, spawn offsets, boss choices
     * and loot. No seed is set, so runs cannot be reproduced.
     */
    private static final Random RANDOM = new Random();
    /**
     * Replaced on every server start by the loaded state. All lookups below read its dungeons list
     * and return points, so references to an older state object must not be kept.
     */
    private static SoloMiningState state = new SoloMiningState();
    /**
     * Set by markDirty after any change. maybeSave writes only while this is set and clears it
     * after saving.
     */
    private static boolean dirty;
    /**
     * Server tick of the last periodic save; maybeSave uses it to keep writes at least 200 ticks
     * apart.
     */
    private static long lastSaveTick;
    /**
     * Per-player tick before which another armor-lock warning is held back.
     */
    private static final Map<UUID, Long> NEXT_ARMOR_LOCK_MESSAGE_TICK = new HashMap<>();
    /**
     * Arena builds spread over several ticks in valley mode, keyed by dungeon id. While a job is
     * pending, the instance is not restarted, not auto-started and not cleaned up as an abandoned
     * lobby.
     */
    private static final Map<UUID, ArenaBuildJob> BUILD_JOBS = new HashMap<>();
    /**
     * Players who joined while standing in the dungeon dimension, mapped to the server tick when
     * applyReconnect should run. While a player is listed here, the void rescue leaves them alone.
     */
    private static final Map<UUID, Long> PENDING_RECONNECTS = new HashMap<>();
    /**
     * Tick of each player's last death rescue. A second rescue within 20 ticks still heals but
     * does not queue another follow-up.
     */
    private static final Map<UUID, Long> LAST_DEATH_RESCUE_TICK = new HashMap<>();
    /**
     * Death rescues whose follow-up (drops, ejection, teleport) runs one tick after the lethal
     * hit. The void rescue skips players listed here.
     */
    private static final Map<UUID, Long> PENDING_DEATH_RESCUES = new HashMap<>();
    /**
     * 20 ticks, about one second, between rejoining and applyReconnect.
     */
    private static final long RECONNECT_DELAY_TICKS = 20;
    /**
     * Per-player deadline for confirming a red-gate surrender by running the exit a second time.
     */
    private static final Map<UUID, Long> PENDING_SURRENDERS = new HashMap<>();
    /**
     * Confirmation window of 200 ticks, which is 10 seconds at 20 ticks per second.
     */
    private static final int SURRENDER_CONFIRM_TICKS = 200;

    private DungeonManager() {
    }

    /**
     * Registers the three server hooks this class depends on. The state must be loaded on start
     * before any tick touches it. Shutdown saves unconditionally, so changes made after the last
     * periodic save are kept. It then drops HUD, chunk tickets, pending builds, timers and tick
     * stamps, so nothing static carries over into the next server session, whose tick count
     * starts again at zero.
     */
    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            state = StateStorage.load(server);
            dirty = false;
            lastSaveTick = 0L;
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            StateStorage.save(server, state);
            DungeonHud.clearAll();
            DungeonChunkTickets.clear();
            BUILD_JOBS.clear();
            PortalManager.clearTimers();
            PENDING_RECONNECTS.clear();
            PENDING_DEATH_RESCUES.clear();
            LAST_DEATH_RESCUE_TICK.clear();
            NEXT_ARMOR_LOCK_MESSAGE_TICK.clear();
            PENDING_SURRENDERS.clear();
        });
        // Order matters here. Portals and dungeon phases advance first; delayed reconnects and
        // death rescues then act on the updated phases; the save check runs last, so changes from
        // this tick can be written in the same tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PortalManager.tick(server);
            tickDungeons(server);
            tickPendingReconnects(server);
            tickPendingDeathRescues(server);
            GearSet.tickPlayers(server);
            rescuePlayersFallingIntoVoid(server);
            maybeSave(server);
        });
    }

    /**
     * Returns the live object itself. Callers that change it must call markDirty, or the change is
     * only saved at shutdown.
     */
    public static SoloMiningState state() {
        return state;
    }

    public static void markDirty() {
        dirty = true;
    }

    /**
     * Handles a player stepping through a gate portal. A running instance admits only its own
     * participants or portal members, and never eliminated players; a lobby accepts anyone the
     * portal allows. The player is first pulled out of every other run, and a missing instance is
     * created. Joining a running run teleports straight to the arena. Otherwise the lobby is built
     * once, later entries only make sure the trader is there, and the death mode, jackpot and
     * red-gate notices are shown.
     */
    public static void enterPortal(ServerPlayer player, PortalData portal) {
        if (!PortalManager.canEnter(portal, player)) {
            Msg.error(player, Component.translatable("solomining.msg.portal_not_yours"));
            return;
        }

        Optional<DungeonInstance> existing = findByPortal(portal.id);
        // Only an instance past the lobby phase restricts access; a lobby behind the same portal
        // is joined like a fresh one.
        if (existing.isPresent() && existing.get().phase != DungeonPhase.LOBBY) {
            DungeonInstance running = existing.get();
            if (isEliminated(running, player.getUUID())) {
                Msg.error(player, Component.translatable("solomining.msg.death_eliminated"));
                return;
            }

            if (!running.participants.contains(player.getUUID()) && !PortalManager.isMember(portal, player)) {
                Msg.error(player, Component.translatable("solomining.msg.dungeon_closed_to_newcomers"));
                return;
            }
        }

        PortalManager.admit(portal, player);
        // Runs before the instance is used or created, so abandoning an earlier run cannot leave
        // this player counted in two instances at once.
        leaveOtherRuns(player.level().getServer(), player, portal.id);
        DungeonInstance dungeon = existing.orElseGet(() -> createDungeon(player.level().getServer(), portal));
        // Stored before any teleport, so sendHome can later return the player to where they stood.
        // Nothing is stored when the player is already inside the dungeon dimension.
        rememberReturnPoint(player);
        if (dungeon.phase != DungeonPhase.LOBBY) {
            Msg.warn(player, Component.translatable("solomining.msg.dungeon_already_running"));
            TeleportUtil.teleport(player, DungeonLevels.dungeonLevel(player.level().getServer()), dungeon.dungeonPos);
            addParticipant(dungeon, player);
            return;
        }

        addParticipant(dungeon, player);
        SoloMiningAdvancements.grant(player, SoloMiningAdvancements.FIRST_GATE);
        if (SoloMiningConfig.INSTANCE.giveExitCrystalOnEnter && !hasItem(player, ModItems.DUNGEON_EXIT_CRYSTAL)) {
            player.getInventory().add(new ItemStack(ModItems.DUNGEON_EXIT_CRYSTAL));
        }

        ServerLevel dungeonLevel = DungeonLevels.dungeonLevel(player.level().getServer());
        // The lobby is built only on first entry. The flag is saved with the instance, so later
        // entries and server restarts do not rebuild it.
        if (!dungeon.lobbyBuilt) {
            DungeonBuilder.buildLobby(dungeonLevel, dungeon);
            dungeon.lobbyBuilt = true;
        } else {
            DungeonBuilder.ensureLobbyTrader(dungeonLevel, dungeon);
        }

        TeleportUtil.teleport(player, dungeonLevel, dungeon.lobbyPos);
        Msg.send(player, Component.translatable("solomining.msg.entered_lobby",
                        Component.literal("/solomining ready").withStyle(ChatFormatting.AQUA))
                .withStyle(ChatFormatting.GRAY));
        announceDeathMode(player, dungeon);
        announceJackpot(player, dungeon);
        announceRedGate(player, dungeon);
        PortalManager.markEntered(portal);
        markDirty();
    }

    /**
     * A red gate locks the exit only while its run is RUNNING and the config option is on. Lobby,
     * completed and failed red gates behave like normal ones; a null instance gives false.
     */
    static boolean isRedLocked(DungeonInstance dungeon) {
        return dungeon != null
                && SoloMiningConfig.INSTANCE.redGateLocksExit
                && gateType(dungeon) == DungeonGateType.RED
                && dungeon.phase == DungeonPhase.RUNNING;
    }

    /**
     * Jackpot notice with a title, particles and a level-up sound at the player; returns at once
     * for ordinary instances.
     */
    private static void announceJackpot(ServerPlayer player, DungeonInstance dungeon) {
        if (!dungeon.jackpot) return;
        Msg.custom(player,
                Component.translatable("solomining.msg.jackpot_title")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("solomining.msg.jackpot_message")
                        .withStyle(ChatFormatting.YELLOW),
                Msg.KIND_SUCCESS);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.WAX_ON, player.getX(), player.getY() + 1.0,
                    player.getZ(), 40, 1.0, 1.0, 1.0, 0.2);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    /**
     * The warning appears only when the exit lock can apply, using the same gate-type and config
     * conditions as isRedLocked.
     */
    private static void announceRedGate(ServerPlayer player, DungeonInstance dungeon) {
        if (gateType(dungeon) != DungeonGateType.RED || !SoloMiningConfig.INSTANCE.redGateLocksExit) return;
        Msg.custom(player,
                Component.translatable("solomining.msg.red_gate_title")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.translatable("solomining.msg.red_gate_warning")
                        .withStyle(ChatFormatting.GRAY),
                Msg.KIND_WARNING);
    }

    /**
     * Lists the rolled affixes. Affixes are rolled in startDungeon, so this is called only from
     * finishStart, and it stays silent when none were rolled.
     */
    private static void announceGateTraits(ServerPlayer player, DungeonInstance dungeon) {
        if (dungeon.affixes == null || dungeon.affixes.isEmpty()) return;
        Msg.custom(player,
                Component.translatable("solomining.msg.gate_traits_title").withStyle(ChatFormatting.BOLD),
                GateAffix.list(dungeon),
                Msg.KIND_WARNING);
    }

    /**
     * Called every 10 ticks from tickRunning for red gates; only players inside the instance get
     * the spores.
     */
    private static void redGateAmbience(ServerLevel level, DungeonInstance dungeon) {
        for (ServerPlayer player : playersInside(level.getServer(), dungeon)) {
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.5,
                    player.getZ(), 12, 8.0, 4.0, 8.0, 0.0);
        }
    }

    /**
     * RESCUE is the default mode, so only the harsher modes are announced.
     */
    private static void announceDeathMode(ServerPlayer player, DungeonInstance dungeon) {
        DeathMode mode = deathModeOf(dungeon);
        if (mode == DeathMode.RESCUE) return;
        Msg.custom(player,
                Component.translatable("solomining.msg.death_mode_notice", mode.display())
                        .withStyle(ChatFormatting.BOLD),
                mode.describe().copy().withStyle(ChatFormatting.GRAY),
                Msg.KIND_WARNING);
    }

    /**
     * Marks the player ready in the lobby they stand in or belong to, and starts the run once
     * canStart agrees. The player is added as a participant first, so the ready count shown never
     * exceeds the participant count. The ready list is kept free of duplicates.
     */
    public static void ready(ServerPlayer player) {
        Optional<DungeonInstance> optional = findReadyLobbyForPlayer(player);
        if (optional.isEmpty()) {
            Msg.warn(player, Component.translatable("solomining.msg.not_in_lobby"));
            return;
        }

        DungeonInstance dungeon = optional.get();
        addParticipant(dungeon, player);
        if (!dungeon.readyPlayers.contains(player.getUUID())) {
            dungeon.readyPlayers.add(player.getUUID());
        }

        Msg.success(player, Component.translatable("solomining.msg.ready", dungeon.readyPlayers.size(), dungeon.participants.size()));
        broadcastToDungeon(player.level().getServer(), dungeon, Component.translatable("solomining.msg.player_ready", player.getName().getString(), dungeon.readyPlayers.size(), dungeon.participants.size()).withStyle(ChatFormatting.GREEN));

        // startDungeon can still refuse (no online ready players, a pending build, or peaceful
        // difficulty), so being ready does not guarantee a start.
        if (canStart(dungeon)) {
            startDungeon(player.level().getServer(), dungeon);
        }

        markDirty();
    }

    /**
     * Leaves the current run on request or through the exit crystal. A player in the dungeon
     * dimension who belongs to no instance is logged and evacuated. Otherwise the player is sent
     * home, removed from the HUD, and the portal is closed if the run has already finished and
     * nobody remains inside.
     */
    public static void exitPlayer(ServerPlayer player, boolean message) {
        // findPlayerDungeon can register the player as a participant when they stand inside an
        // instance area.
        Optional<DungeonInstance> optional = findPlayerDungeon(player);
        if (optional.isEmpty()) {
            if (DungeonLevels.isDungeonLevel(player.level())) {
                logUnassignedPlayer(player);
                evacuate(player, "solomining.msg.evacuate_no_gate");
                return;
            }

            if (message) {
                Msg.warn(player, Component.translatable("solomining.msg.not_in_dungeon"));
            }
            return;
        }

        DungeonInstance dungeon = optional.get();
        // This check comes before the red lock, so when exits are disabled, even a surrender
        // attempt in a running red gate is refused.
        if (!SoloMiningConfig.INSTANCE.allowExitDuringDungeon && dungeon.phase == DungeonPhase.RUNNING) {
            Msg.error(player, Component.translatable("solomining.msg.exit_disabled"));
            return;
        }

        if (isRedLocked(dungeon)) {
            surrenderRedGate(player, dungeon);
            return;
        }

        sendHome(player, dungeon);
        DungeonHud.removePlayer(dungeon, player);

        if (message) {
            Msg.success(player, Component.translatable("solomining.msg.left_dungeon"));
        }

        maybeCloseOverworldPortal(player.level().getServer(), dungeon);
        markDirty();
    }

    /**
     * The first call stores a deadline 200 ticks ahead and asks for confirmation; a second call
     * while that deadline has not passed confirms. Example: a first call at tick 1000 stores 1200;
     * a call at tick 1150 confirms, while one at tick 1250 starts a new window ending at 1450.
     * Confirming eliminates the player, sends them home and warns the others.
     */
    private static void surrenderRedGate(ServerPlayer player, DungeonInstance dungeon) {
        MinecraftServer server = player.level().getServer();
        long now = server.getTickCount();
        Long deadline = PENDING_SURRENDERS.get(player.getUUID());
        if (deadline != null && deadline >= now && deadline <= now + SURRENDER_CONFIRM_TICKS) {
            PENDING_SURRENDERS.remove(player.getUUID());

            if (dungeon.eliminated == null) dungeon.eliminated = new ArrayList<>();
            if (!dungeon.eliminated.contains(player.getUUID())) dungeon.eliminated.add(player.getUUID());

            DungeonHud.removePlayer(dungeon, player);
            sendHome(player, dungeon);
            Msg.warn(player, Component.translatable("solomining.msg.red_gate_surrendered"));

            for (ServerPlayer other : onlineParticipants(server, dungeon)) {
                if (other.getUUID().equals(player.getUUID())) continue;
                Msg.warn(other, Component.translatable("solomining.msg.player_surrendered", player.getName().getString()));
            }

            // Eliminated players are counted against all participants. With 3 participants, 2
            // eliminations keep the run alive and the third surrender fails it.
            if (dungeon.phase == DungeonPhase.RUNNING && dungeon.eliminated.size() >= dungeon.participants.size()) {
                failDungeon(server, dungeon, "solomining.msg.run_failed_surrender");
            }
            markDirty();
            return;
        }

        PENDING_SURRENDERS.put(player.getUUID(), now + SURRENDER_CONFIRM_TICKS);
        Msg.error(player, Component.translatable("solomining.msg.red_gate_surrender_confirm"));
    }

    /**
     * Diagnostic only. It writes one warning with the player's position and, for each instance,
     * its id, phase, gate type, lobby and arena anchors, whether the player is a participant, and
     * whether the position falls inside its area.
     */
    private static void logUnassignedPlayer(ServerPlayer player) {
        StringBuilder text = new StringBuilder();
        text.append("Solo Mining: ").append(player.getName().getString())
                .append(" steht in der Gate-Dimension bei ").append(player.blockPosition().toShortString())
                .append(", ist aber keinem Lauf zugeordnet. Instanzen:");

        for (DungeonInstance dungeon : state.dungeons) {
            text.append("\n  ").append(dungeon.id)
                    .append(' ').append(dungeon.phase)
                    .append(' ').append(dungeon.gateType)
                    .append(" lobby=").append(dungeon.lobbyPos == null ? "-" : dungeon.lobbyPos.toBlockPos().toShortString())
                    .append(" tal=").append(dungeon.dungeonPos == null ? "-" : dungeon.dungeonPos.toBlockPos().toShortString())
                    .append(" teilnehmer=").append(dungeon.participants.contains(player.getUUID()))
                    .append(" innerhalb=").append(isInsideInstance(player.blockPosition(), dungeon));
        }

        SoloMiningMod.LOGGER.warn(text.toString());
    }

    /**
     * Closes the overworld portal of a finished run only after the last online participant has
     * left the dungeon dimension. Offline participants do not keep it open, and lobby or running
     * instances are never touched.
     */
    private static void maybeCloseOverworldPortal(MinecraftServer server, DungeonInstance dungeon) {
        if (server == null || dungeon == null) {
            return;
        }

        if (dungeon.phase != DungeonPhase.COMPLETED && dungeon.phase != DungeonPhase.FAILED) {
            return;
        }

        for (UUID id : dungeon.participants) {
            ServerPlayer participant = server.getPlayerList().getPlayer(id);
            if (participant == null) {
                continue;
            }

            if (participant.level() instanceof ServerLevel level && DungeonLevels.isDungeonLevel(level)) {
                return;
            }
        }

        PortalManager.closePortal(server, dungeon.portalId);
    }

    /**
     * Saves where the player stands before entering. Inside the dungeon dimension nothing is
     * stored, so moving between instances keeps the original outside point. A point that is not
     * usable is ignored.
     */
    private static void rememberReturnPoint(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level && DungeonLevels.isDungeonLevel(level)) {
            return;
        }

        ReturnPoint point = ReturnPoint.of(player);
        if (!point.isUsable()) {
            return;
        }

        if (state.returnPoints == null) {
            state.returnPoints = new HashMap<>();
        }

        state.returnPoints.put(player.getUUID(), point);
        markDirty();
    }

    /**
     * Uses the first destination that works: the stored return point, which is removed once used;
     * then the portal's exit position in the portal's level, keeping the player's current facing;
     * then the overworld spawn. Exit crystals are taken first when that option is on. A null
     * dungeon skips the portal fallback.
     */
    private static void sendHome(ServerPlayer player, DungeonInstance dungeon) {
        takeExitCrystals(player);
        ReturnPoint point = state.returnPoints == null ? null : state.returnPoints.get(player.getUUID());
        if (point != null && TeleportUtil.teleportToReturnPoint(player, point)) {
            state.returnPoints.remove(player.getUUID());
            markDirty();
            return;
        }

        if (dungeon != null && dungeon.exitPos != null) {
            ReturnPoint fallback = new ReturnPoint();
            fallback.levelId = dungeon.levelId;
            fallback.pos = dungeon.exitPos;
            fallback.yRot = player.getYRot();
            fallback.xRot = player.getXRot();
            if (fallback.isUsable() && TeleportUtil.teleportToReturnPoint(player, fallback)) {
                return;
            }
        }

        TeleportUtil.toOverworldSpawn(player);
    }

    /**
     * Clears every slot that holds exit crystals, whole stacks at once, and sends one notice if
     * anything was removed.
     */
    private static void takeExitCrystals(ServerPlayer player) {
        if (!SoloMiningConfig.INSTANCE.takeExitCrystalOnLeave) {
            return;
        }

        Inventory inventory = player.getInventory();
        int removed = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.DUNGEON_EXIT_CRYSTAL) {
                removed += stack.getCount();
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }

        if (removed > 0) {
            Msg.send(player, Component.translatable("solomining.msg.crystal_kept").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Command path back into the saved instance. It looks up membership only, so it works from
     * anywhere. Eliminated players are refused. A lobby sends the player to the lobby anchor; any
     * other phase the lookup returns (running or completed) sends them to the arena anchor.
     */
    public static void returnToDungeon(ServerPlayer player) {
        Optional<DungeonInstance> optional = findParticipantDungeon(player.getUUID());
        if (optional.isEmpty()) {
            Msg.warn(player, Component.translatable("solomining.msg.no_saved_instance"));
            return;
        }

        DungeonInstance dungeon = optional.get();
        if (isEliminated(dungeon, player.getUUID())) {
            Msg.error(player, Component.translatable("solomining.msg.death_eliminated"));
            return;
        }
        rememberReturnPoint(player);
        ServerLevel level = DungeonLevels.dungeonLevel(player.level().getServer());
        if (dungeon.phase == DungeonPhase.LOBBY) {
            TeleportUtil.teleport(player, level, dungeon.lobbyPos);
            Msg.success(player, Component.translatable("solomining.msg.back_in_lobby"));
        } else {
            TeleportUtil.teleport(player, level, dungeon.dungeonPos);
            Msg.success(player, Component.translatable("solomining.msg.back_in_instance"));
        }
    }

    /**
     * Runs on join. The HUD always forgets the player. Relocation is only queued, not done, and
     * only when the player spawned in the dungeon dimension; the delay lets the join finish before
     * any teleport.
     */
    public static void handleReconnect(ServerPlayer player) {
        DungeonHud.forget(player);
        if (!(player.level() instanceof ServerLevel level) || !DungeonLevels.isDungeonLevel(level)) {
            return;
        }

        MinecraftServer server = level.getServer();
        if (server == null) return;
        PENDING_RECONNECTS.put(player.getUUID(), server.getTickCount() + RECONNECT_DELAY_TICKS);
    }

    /**
     * Due entries are collected first and removed afterwards, so the map is not changed while it
     * is being iterated. Players who are offline or removed are dropped without action.
     */
    private static void tickPendingReconnects(MinecraftServer server) {
        if (PENDING_RECONNECTS.isEmpty()) return;
        long now = server.getTickCount();
        List<UUID> due = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : PENDING_RECONNECTS.entrySet()) {
            if (entry.getValue() <= now) {
                due.add(entry.getKey());
            }
        }
        for (UUID id : due) {
            PENDING_RECONNECTS.remove(id);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && !player.isRemoved()) {
                applyReconnect(player);
            }
        }
    }

    /**
     * Picks one outcome in priority order. A locked red gate pulls its non-eliminated participant
     * back into the arena. Otherwise the returnToWorldOnRejoin option sends the player home, and
     * eliminated players are sent home too. A lobby or running instance with an anchor takes the
     * player back there. Everything else, such as a completed run or no instance at all,
     * evacuates. The dimension is checked again because the player may have left during the delay.
     */
    private static void applyReconnect(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !DungeonLevels.isDungeonLevel(level)) {
            return;
        }

        Optional<DungeonInstance> optional = findParticipantDungeon(player.getUUID());

        // The red lock is checked before returnToWorldOnRejoin, so logging out and back in does
        // not take a player out of a locked red gate.
        if (optional.isPresent() && isRedLocked(optional.get())
                && !isEliminated(optional.get(), player.getUUID())) {
            DungeonInstance dungeon = optional.get();
            if (!isInsideInstance(player, dungeon) && dungeon.dungeonPos != null) {
                TeleportUtil.teleport(player, DungeonLevels.dungeonLevel(player.level().getServer()), dungeon.dungeonPos);
            }
            Msg.warn(player, Component.translatable("solomining.msg.red_gate_rejoined"));
            return;
        }
        if (optional.isPresent() && SoloMiningConfig.INSTANCE.returnToWorldOnRejoin) {
            DungeonInstance dungeon = optional.get();
            sendHome(player, dungeon);
            Msg.info(player, Component.translatable("solomining.msg.rejoined_outside"));
            markDirty();
            return;
        }
        if (optional.isPresent() && isEliminated(optional.get(), player.getUUID())) {
            sendHome(player, optional.get());
            Msg.error(player, Component.translatable("solomining.msg.death_eliminated"));
            markDirty();
            return;
        }
        if (optional.isPresent()) {
            DungeonInstance dungeon = optional.get();
            ServerLevel dungeonLevel = DungeonLevels.dungeonLevel(player.level().getServer());
            if (dungeon.phase == DungeonPhase.LOBBY && dungeon.lobbyPos != null) {
                Msg.warn(player, Component.translatable("solomining.msg.rejoined_lobby"));
                TeleportUtil.teleport(player, dungeonLevel, dungeon.lobbyPos);
                return;
            }
            if (dungeon.phase == DungeonPhase.RUNNING && dungeon.dungeonPos != null) {
                Msg.warn(player, Component.translatable("solomining.msg.rejoined_dungeon"));
                TeleportUtil.teleport(player, dungeonLevel, dungeon.dungeonPos);
                return;
            }
        }

        evacuate(player, "solomining.msg.evacuate_gate_gone");
    }

    /**
     * Returns true only when the player was in the dungeon dimension with no instance they could
     * still enter, and was therefore moved out. Callers get false when nothing was done.
     */
    public static boolean rescueFromDungeonDimension(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || !DungeonLevels.isDungeonLevel(level)) {
            return false;
        }

        if (hasEnterableDungeon(player.getUUID())) {
            return false;
        }

        evacuate(player, "solomining.msg.evacuate_no_gate");
        return true;
    }

    /**
     * Enterable means the participant's chosen instance is a lobby with a lobby anchor, or a
     * running run with an arena anchor. Completed runs do not count.
     */
    private static boolean hasEnterableDungeon(UUID playerId) {
        Optional<DungeonInstance> optional = findParticipantDungeon(playerId);
        if (optional.isEmpty()) {
            return false;
        }

        DungeonInstance dungeon = optional.get();
        if (dungeon.phase == DungeonPhase.LOBBY) {
            return dungeon.lobbyPos != null;
        }

        if (dungeon.phase == DungeonPhase.RUNNING) {
            return dungeon.dungeonPos != null;
        }

        return false;
    }

    /**
     * Every second tick, checks players in the dungeon dimension and rescues anyone below the
     * rescue height. Players waiting on a delayed reconnect or death rescue are skipped, so two
     * handlers never teleport the same player. The player list is copied because teleporting
     * removes players from the level's list.
     */
    private static void rescuePlayersFallingIntoVoid(MinecraftServer server) {
        if (!SoloMiningConfig.INSTANCE.rescuePlayersFallingIntoVoid) {
            return;
        }

        if (server.getTickCount() % 2 != 0) {
            return;
        }

        ServerLevel level = DungeonLevels.dungeonLevel(server);
        if (!DungeonLevels.isDungeonLevel(level)) {
            return;
        }

        if (level.players().isEmpty()) {
            return;
        }

        double threshold = voidRescueHeight(level);

        for (ServerPlayer player : new ArrayList<>(level.players())) {
            if (player.getY() >= threshold) {
                continue;
            }

            if (PENDING_RECONNECTS.containsKey(player.getUUID())) {
                continue;
            }

            if (PENDING_DEATH_RESCUES.containsKey(player.getUUID())) {
                continue;
            }

            if (player.isRemoved()) {
                continue;
            }

            rescueFromVoid(player);
        }
    }

    /**
     * The rescue height lies at least 8 blocks below the lower of the lobby and arena heights, but
     * never closer than 2 blocks to the world bottom. Example: lobbyY 100, dungeonY 80 and depth
     * 20 give 80 - 20 = 60; with a world bottom of -64, the limit -62 is lower, so 60 is used.
     */
    private static double voidRescueHeight(ServerLevel level) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        int floor = Math.min(config.lobbyY, config.dungeonY) - Math.max(8, config.voidRescueDepth);
        return Math.max(floor, level.getMinY() + 2);
    }

    /**
     * Uses sendHome for participants and the overworld spawn for everyone else, then checks the
     * dimension again; if the player is still in the dungeon dimension, the overworld spawn is
     * used as a last resort. Motion and fall distance are reset so the fall does not carry on or
     * cause damage after arrival.
     */
    private static void rescueFromVoid(ServerPlayer player) {
        DungeonInstance dungeon = findParticipantDungeon(player.getUUID()).orElse(null);
        if (dungeon != null) {
            sendHome(player, dungeon);
        } else {
            TeleportUtil.toOverworldSpawn(player);
        }

        if (DungeonLevels.isDungeonLevel(player.level())) {
            SoloMiningMod.LOGGER.warn("Solo Mining: Void-Rettung hat {} nicht aus der Gate-Dimension gebracht, weiche auf den Weltspawn aus.",
                    player.getName().getString());
            TeleportUtil.toOverworldSpawn(player);
        }

        player.setDeltaMovement(Vec3.ZERO);
        player.syncVelocity = true;
        player.resetFallDistance();

        if (dungeon != null) {
            DungeonHud.removePlayer(dungeon, player);
        }

        player.sendSystemMessage(Msg.prefix().copy().append(Component.translatable("solomining.msg.void_rescue")
                .withStyle(ChatFormatting.YELLOW)));
        markDirty();
    }

    /**
     * Replaces a lethal hit in the dungeon dimension with a heal and returns true when it did.
     * Health is set to the configured percent, clamped to 1..100 and at least 1 point: max health
     * 20 at 30% gives 6. Fire, fall distance, motion, poison and wither are cleared, and food is
     * raised to at least 6. The heavier follow-up is queued for the next tick.
     */
    public static boolean rescueFromDeath(ServerPlayer player) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (!config.dungeonDeathRescue) return false;
        if (player == null || player.isSpectator()) return false;
        if (!(player.level() instanceof ServerLevel level) || !DungeonLevels.isDungeonLevel(level)) {
            return false;
        }

        float health = player.getMaxHealth()
                * (Math.max(1, Math.min(100, config.dungeonDeathRescueHealthPercent)) / 100.0F);
        player.setHealth(Math.max(1.0F, health));
        player.setAbsorptionAmount(0.0F);
        player.clearFire();
        player.setRemainingFireTicks(0);
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.syncVelocity = true;

        player.removeEffect(MobEffects.POISON);
        player.removeEffect(MobEffects.WITHER);
        if (player.getFoodData().getFoodLevel() < 6) {
            player.getFoodData().setFoodLevel(6);
            player.getFoodData().setSaturation(2.0F);
        }

        int grace = Math.max(0, config.dungeonDeathRescueGraceSeconds);
        if (grace > 0) {
            // Amplifier 2 is Resistance III. The duration is seconds times 20 ticks, so 5 seconds
            // give 100 ticks.
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, grace * 20, 2));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, grace * 20, 0));
            // Extends the invulnerability time to at least 40 ticks without shortening a longer
            // one already running.
            player.damageCooldownTime = Math.max(player.damageCooldownTime, 40);
        }

        long now = level.getServer().getTickCount();
        Long last = LAST_DEATH_RESCUE_TICK.get(player.getUUID());
        // Several lethal hits close together would otherwise drop items or eject the player more
        // than once. The timestamp is updated even on a repeat, so a steady stream of hits keeps
        // extending the window.
        boolean repeat = last != null && (now - last) < 20L;
        LAST_DEATH_RESCUE_TICK.put(player.getUUID(), now);
        if (repeat) return true;

        PENDING_DEATH_RESCUES.put(player.getUUID(), now + 1L);
        return true;
    }

    /**
     * Same collect-then-apply pattern as the reconnect queue. A player who went offline or left
     * the dungeon dimension in the meantime is skipped.
     */
    private static void tickPendingDeathRescues(MinecraftServer server) {
        if (PENDING_DEATH_RESCUES.isEmpty()) return;
        long now = server.getTickCount();
        List<UUID> due = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : PENDING_DEATH_RESCUES.entrySet()) {
            if (entry.getValue() <= now) due.add(entry.getKey());
        }
        for (UUID id : due) {
            PENDING_DEATH_RESCUES.remove(id);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && !player.isRemoved()
                    && player.level() instanceof ServerLevel level && DungeonLevels.isDungeonLevel(level)) {
                applyDeathRescue(player, level);
            }
        }
    }

    /**
     * Applies the death mode of the player's instance; without an instance, the player is simply
     * sent home. Each death is counted for the run and in hunter progress, and the inventory is
     * dropped when the mode says so. A mode that ejects from the gate eliminates the player;
     * otherwise the player goes back to the lobby or arena anchor and is told what happened.
     */
    private static void applyDeathRescue(ServerPlayer player, ServerLevel level) {
        DungeonInstance dungeon = findPlayerDungeon(player).orElse(null);
        if (dungeon == null) {
            sendHome(player, null);
            Msg.warn(player, Component.translatable("solomining.msg.death_rescue_home"));
            return;
        }

        DeathMode mode = deathModeOf(dungeon);
        dungeon.deaths++;
        HunterProgress.recordDeath(player);

        boolean droppedAnything = false;
        if (mode.dropsInventory) {
            droppedAnything = dropEverythingOnDeath(player, level);
        }

        level.playSound(null, player.blockPosition(),
                mode == DeathMode.RESCUE ? SoundEvents.TOTEM_USE : SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS,
                0.7F,
                mode == DeathMode.RESCUE ? 1.2F : 1.4F);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0,
                player.getZ(), 40, 0.6, 0.8, 0.6, 0.2);

        if (mode.ejectsFromGate) {
            eliminateFromRun(player, dungeon, droppedAnything);
            markDirty();
            return;
        }

        PosData target = dungeon.phase == DungeonPhase.LOBBY ? dungeon.lobbyPos : dungeon.dungeonPos;
        if (target != null) {
            TeleportUtil.teleport(player, level, target);
        }

        Msg.custom(player,
                Component.translatable(mode == DeathMode.RESCUE
                                ? "solomining.system.death_rescue.title"
                                : "solomining.system.death_drop.title")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                Component.translatable(mode == DeathMode.RESCUE
                                ? "solomining.system.death_rescue.message"
                                : droppedAnything
                                ? "solomining.system.death_drop.message"
                                : "solomining.system.death_drop.message_empty")
                        .withStyle(ChatFormatting.GRAY),
                Msg.KIND_SYSTEM);
        markDirty();
    }

    /**
     * Drops every inventory slot on the ground at the player unless keepInventory is on, can make
     * the drops last forever, and can wipe experience. Each slot is emptied before its stack is
     * dropped, and the menus are resynced so the client sees the empty inventory. Returns whether
     * at least one item entity was created, which chooses the message text.
     */
    private static boolean dropEverythingOnDeath(ServerPlayer player, ServerLevel level) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return false;
        }

        Inventory inventory = player.getInventory();
        int dropped = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            inventory.setItem(slot, ItemStack.EMPTY);

            ItemEntity entity = player.drop(stack, true, Prediction.SERVER_ONLY);
            if (entity != null) {
                dropped++;
                if (config.dungeonDeathDropsNeverDespawn) {
                    entity.setUnlimitedLifetime();
                }
            }
        }

        // The experience wipe comes after the keepInventory check, so with keepInventory on,
        // experience is kept as well.
        if (config.dungeonDeathLosesExperience) {
            player.setExperienceLevels(0);
            player.setExperiencePoints(0);
        }

        player.containerMenu.broadcastChanges();
        player.inventoryMenu.broadcastChanges();
        return dropped > 0;
    }

    /**
     * Marks the player eliminated once, removes them from the HUD, sends them home and warns the
     * others. When the number of eliminated players reaches the participant count of a running
     * run, the run fails.
     */
    private static void eliminateFromRun(ServerPlayer player, DungeonInstance dungeon, boolean droppedAnything) {
        if (dungeon.eliminated == null) dungeon.eliminated = new ArrayList<>();
        if (!dungeon.eliminated.contains(player.getUUID())) dungeon.eliminated.add(player.getUUID());

        DungeonHud.removePlayer(dungeon, player);
        sendHome(player, dungeon);

        Msg.custom(player,
                Component.translatable("solomining.system.death_hardcore.title")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.translatable(droppedAnything
                                ? "solomining.system.death_hardcore.message"
                                : "solomining.system.death_hardcore.message_empty")
                        .withStyle(ChatFormatting.GRAY),
                Msg.KIND_SYSTEM);

        MinecraftServer server = player.level().getServer();
        for (ServerPlayer other : onlineParticipants(server, dungeon)) {
            if (other.getUUID().equals(player.getUUID())) continue;
            Msg.warn(other, Component.translatable("solomining.msg.player_eliminated", player.getName().getString()));
        }

        if (dungeon.phase == DungeonPhase.RUNNING && dungeon.eliminated.size() >= dungeon.participants.size()) {
            failDungeon(server, dungeon, "solomining.msg.run_failed_all_eliminated");
        }
    }

    /**
     * A null instance or a missing eliminated list counts as not eliminated.
     */
    private static boolean isEliminated(DungeonInstance dungeon, UUID playerId) {
        return dungeon != null && dungeon.eliminated != null && dungeon.eliminated.contains(playerId);
    }

    /**
     * Moves a stray player out of the dungeon dimension with a reason message, preferring the
     * return route of their participant instance.
     */
    private static void evacuate(ServerPlayer player, String reasonKey) {
        DungeonInstance dungeon = findParticipantDungeon(player.getUUID()).orElse(null);
        if (dungeon != null) {
            sendHome(player, dungeon);
        } else {
            TeleportUtil.toOverworldSpawn(player);
        }

        player.sendSystemMessage(Msg.prefix().copy().append(Component.translatable(reasonKey).withStyle(ChatFormatting.YELLOW)));
    }

    /**
     * Decides whether a chest may be opened. Outside the dungeon dimension, and for any chest that
     * is not an instance's reward chest, opening is always allowed. The final reward chest opens
     * only after completion, and the mini boss chest only after its reward is unlocked. The first
     * instance whose reward position matches decides.
     */
    public static boolean canOpenRewardChest(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level) || !DungeonLevels.isDungeonLevel(level)) {
            return true;
        }

        for (DungeonInstance dungeon : state.dungeons) {
            if (dungeon.dungeonPos == null) {
                continue;
            }

            if (DungeonBuilder.rewardChestPos(dungeon).equals(pos)) {
                return dungeon.phase == DungeonPhase.COMPLETED;
            }

            if (DungeonBuilder.miniBossRewardChestPos(dungeon).equals(pos)) {
                return dungeon.miniBossRewardUnlocked;
            }
        }

        return true;
    }

    /**
     * Protected box around each lobby anchor: 12 blocks either way on X and Z, from 6 below to 12
     * above. Example: an anchor at y 100 covers y 94..112. Every instance's lobby counts, whatever
     * its phase.
     */
    public static boolean isInsideLobby(ServerLevel level, BlockPos pos) {
        if (!DungeonLevels.isDungeonLevel(level)) {
            return false;
        }

        for (DungeonInstance dungeon : state.dungeons) {
            if (dungeon.lobbyPos == null) {
                continue;
            }

            int dx = Math.abs(pos.getX() - dungeon.lobbyPos.x);
            int dz = Math.abs(pos.getZ() - dungeon.lobbyPos.z);
            int dy = pos.getY() - dungeon.lobbyPos.y;
            if (dx <= 12 && dz <= 12 && dy >= -6 && dy <= 12) {
                return true;
            }
        }

        return false;
    }

    /**
     * Closes the instance the player stands in or belongs to; returns false when there is none.
     */
    public static boolean closeDungeonOf(ServerPlayer player) {
        DungeonInstance dungeon = findPlayerDungeon(player)
                .or(() -> findParticipantDungeon(player.getUUID()))
                .orElse(null);
        if (dungeon == null) {
            return false;
        }

        closeDungeon(player.level().getServer(), dungeon);
        return true;
    }

    /**
     * Removes the player from every instance tied to another portal. A lobby or running run left
     * with no participants is closed at once, and a notice is shown if any unfinished run was
     * abandoned. A copy of the list is iterated because closeDungeon removes entries.
     */
    private static void leaveOtherRuns(MinecraftServer server, ServerPlayer player, UUID portalId) {
        if (server == null) return;
        UUID id = player.getUUID();
        boolean abandoned = false;
        for (DungeonInstance other : new ArrayList<>(state.dungeons)) {
            if (portalId.equals(other.portalId) || other.participants == null || !other.participants.contains(id)) {
                continue;
            }

            other.participants.remove(id);
            if (other.readyPlayers != null) other.readyPlayers.remove(id);
            DungeonHud.removePlayer(other, player);

            boolean unfinished = other.phase == DungeonPhase.RUNNING || other.phase == DungeonPhase.LOBBY;
            if (unfinished) abandoned = true;
            if (unfinished && other.participants.isEmpty()) {
                SoloMiningMod.LOGGER.info("Solo Mining: Instanz {} ({}) hat keine Teilnehmer mehr und wird geschlossen.",
                        other.id, other.phase);
                closeDungeon(server, other);
            }
        }
        if (abandoned) {
            Msg.info(player, Component.translatable("solomining.msg.previous_run_abandoned"));
        }
        markDirty();
    }

    /**
     * Tears an instance down in a fixed order. Online participants inside are sent home and every
     * online participant's HUD is cleared; remaining mobs are discarded, chunk tickets released
     * and the portal closed. Then the build job and the instance are dropped and its slot is
     * returned. With a null server, only this last bookkeeping part runs.
     */
    private static void closeDungeon(MinecraftServer server, DungeonInstance dungeon) {
        if (server != null) {
            for (ServerPlayer participant : onlineParticipants(server, dungeon)) {
                if (isInsideInstance(participant, dungeon)) {
                    sendHome(participant, dungeon);
                }

                DungeonHud.removePlayer(dungeon, participant);
            }

            clearRemainingDungeonEntities(DungeonLevels.dungeonLevel(server), dungeon);
            DungeonChunkTickets.release(DungeonLevels.dungeonLevel(server), dungeon);
            PortalManager.closePortal(server, dungeon.portalId);
        }

        BUILD_JOBS.remove(dungeon.id);
        state.dungeons.remove(dungeon);
        releaseInstanceSlot(dungeon);
        markDirty();
    }

    /**
     * Returns the instance index to the free list only when no remaining instance still uses it
     * and it is not already listed. It must run after the instance has been removed from
     * state.dungeons, or it would find itself. The list stays sorted ascending, and negative
     * indices are never returned.
     */
    private static void releaseInstanceSlot(DungeonInstance dungeon) {
        if (dungeon.instanceIndex < 0) return;
        if (state.freeInstanceIndices == null) state.freeInstanceIndices = new ArrayList<>();
        if (state.freeInstanceIndices.contains(dungeon.instanceIndex)) return;
        for (DungeonInstance other : state.dungeons) {
            if (other.instanceIndex == dungeon.instanceIndex) return;
        }
        state.freeInstanceIndices.add(dungeon.instanceIndex);
        Collections.sort(state.freeInstanceIndices);
    }

    /**
     * Runs every 20 ticks for completed and failed runs. finishedGameTime serves as an "empty
     * since" timestamp: it is refreshed while anyone is inside and set on the first empty check if
     * unset. The instance is closed once it has been empty for the grace period; 5 minutes give 5
     * × 60 × 20 = 6000 ticks.
     */
    private static void tickFinished(MinecraftServer server, DungeonInstance dungeon) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (!config.cleanupFinishedInstances) return;
        long now = server.overworld().getGameTime();
        if (isAnyoneInsideInstance(server, dungeon)) {
            dungeon.finishedGameTime = now;
            return;
        }
        if (dungeon.finishedGameTime <= 0L) {
            dungeon.finishedGameTime = now;
            markDirty();
            return;
        }
        long graceTicks = Math.max(0, config.instanceCleanupMinutes) * 60L * 20L;
        if (now - dungeon.finishedGameTime < graceTicks) return;
        SoloMiningMod.LOGGER.info("Solo Mining: Instanz {} (Platz {}, {}) wird aufgeräumt — seit {} Minuten leer.",
                dungeon.id, dungeon.instanceIndex, dungeon.phase, Math.max(0, config.instanceCleanupMinutes));
        closeDungeon(server, dungeon);
    }

    /**
     * Same "empty since" logic for lobbies, reusing finishedGameTime. A lobby with a pending build
     * or any ready player is never cleaned up.
     */
    private static void tickAbandonedLobby(MinecraftServer server, DungeonInstance dungeon) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (!config.cleanupFinishedInstances) return;
        if (BUILD_JOBS.containsKey(dungeon.id)) return;
        if (!dungeon.readyPlayers.isEmpty()) return;
        if (isAnyoneInsideInstance(server, dungeon)) {
            dungeon.finishedGameTime = server.overworld().getGameTime();
            return;
        }

        long now = server.overworld().getGameTime();
        if (dungeon.finishedGameTime <= 0L) {
            dungeon.finishedGameTime = now;
            markDirty();
            return;
        }
        if (now - dungeon.finishedGameTime < Math.max(0, config.abandonedLobbyCleanupMinutes) * 60L * 20L) {
            return;
        }
        SoloMiningMod.LOGGER.info("Solo Mining: verlassener Warteraum {} (Platz {}) wird aufgeräumt.",
                dungeon.id, dungeon.instanceIndex);
        closeDungeon(server, dungeon);
    }

    /**
     * A run whose target count is zero or less can never reach the boss, so it is closed with a
     * notice instead of ticking forever. Returns true when it was closed, telling the caller to
     * stop working on the instance.
     */
    private static boolean abortUnfinishableDungeon(MinecraftServer server, DungeonInstance dungeon) {
        if (dungeon.targetMonsterCount > 0) {
            return false;
        }

        SoloMiningMod.LOGGER.warn("Solo Mining: Dungeon {} (Rang {}) hat keine Monster und kann nicht abgeschlossen werden — die Instanz wird geschlossen.",
                dungeon.id, dungeon.rank);
        for (ServerPlayer participant : onlineParticipants(server, dungeon)) {
            participant.sendSystemMessage(Msg.prefix().copy()
                    .append(Component.translatable("solomining.msg.dungeon_without_monsters")
                            .withStyle(ChatFormatting.YELLOW)));
        }
        closeDungeon(server, dungeon);
        return true;
    }

    /**
     * True for any UUID that some instance tracks as a spawned or optional entity; null gives
     * false.
     */
    public static boolean isDungeonMonster(Entity entity) {
        if (entity == null) return false;
        UUID id = entity.getUUID();
        for (DungeonInstance dungeon : state.dungeons) {
            if (dungeon.spawnedEntities.contains(id)) return true;
            if (dungeon.optionalEntities != null && dungeon.optionalEntities.contains(id)) return true;
        }
        return false;
    }

    /**
     * Finds an instance by membership only, leaving out failed runs. When a player is listed in
     * several, LOBBY is preferred over RUNNING, and RUNNING over COMPLETED.
     */
    public static Optional<DungeonInstance> findParticipantDungeon(UUID playerId) {
        return state.dungeons.stream()
                .filter(DungeonManager::isActiveOrCompleted)
                .filter(dungeon -> dungeon.participants.contains(playerId))
                .min(Comparator.comparingInt(DungeonManager::phasePriority));
    }

    /**
     * Checks both the participant and ready lists, and only instances in the lobby or running
     * phase.
     */
    public static boolean playerHasActiveDungeon(UUID playerId) {
        return state.dungeons.stream()
                .filter(dungeon -> dungeon.phase == DungeonPhase.LOBBY || dungeon.phase == DungeonPhase.RUNNING)
                .anyMatch(dungeon -> dungeon.participants.contains(playerId)
                        || dungeon.readyPlayers.contains(playerId));
    }

    /**
     * True while the portal still has a lobby or running instance; a null id gives false.
     */
    public static boolean portalHasActiveDungeon(UUID portalId) {
        if (portalId == null) return false;
        return state.dungeons.stream()
                .filter(dungeon -> dungeon.phase == DungeonPhase.LOBBY || dungeon.phase == DungeonPhase.RUNNING)
                .anyMatch(dungeon -> portalId.equals(dungeon.portalId));
    }

    /**
     * Prefers where the player physically stands. Inside the dungeon dimension, the closest
     * non-failed instance whose area contains the player is chosen; if none contains them, or they
     * are elsewhere, membership decides.
     */
    public static Optional<DungeonInstance> findPlayerDungeon(ServerPlayer player) {
        if (DungeonLevels.isDungeonLevel(player.level())) {
            Optional<DungeonInstance> nearby = state.dungeons.stream()
                    .filter(DungeonManager::isActiveOrCompleted)
                    .filter(dungeon -> dungeon.lobbyPos != null || dungeon.dungeonPos != null)
                    .filter(dungeon -> isInsideInstance(player.blockPosition(), dungeon))
                    .min(Comparator.comparingDouble(dungeon -> distanceToInstance(player.blockPosition(), dungeon)));

            if (nearby.isPresent()) {
                DungeonInstance dungeon = nearby.get();
                // Standing inside an instance area makes the player a participant, and the change
                // is saved through markDirty.
                addParticipant(dungeon, player);
                markDirty();
                return nearby;
            }
        }

        return findParticipantDungeon(player.getUUID());
    }

    /**
     * Used by the ready command. Inside the dungeon dimension it takes the closest lobby that
     * lists the player or whose anchor is within 80 blocks; otherwise the first lobby that lists
     * the player.
     */
    private static Optional<DungeonInstance> findReadyLobbyForPlayer(ServerPlayer player) {
        if (DungeonLevels.isDungeonLevel(player.level())) {
            Optional<DungeonInstance> nearbyLobby = state.dungeons.stream()
                    .filter(dungeon -> dungeon.phase == DungeonPhase.LOBBY)
                    .filter(dungeon -> dungeon.lobbyPos != null)
                    .filter(dungeon -> dungeon.participants.contains(player.getUUID())
                            || isNear(player.blockPosition(), dungeon.lobbyPos, 80.0))
                    .min(Comparator.comparingDouble(dungeon -> dungeon.lobbyPos.toBlockPos().distSqr(player.blockPosition())));

            if (nearbyLobby.isPresent()) {
                return nearbyLobby;
            }
        }

        return state.dungeons.stream()
                .filter(dungeon -> dungeon.phase == DungeonPhase.LOBBY)
                .filter(dungeon -> dungeon.participants.contains(player.getUUID()))
                .findFirst();
    }

    private static boolean isActiveOrCompleted(DungeonInstance dungeon) {
        return dungeon.phase == DungeonPhase.LOBBY
                || dungeon.phase == DungeonPhase.RUNNING
                || dungeon.phase == DungeonPhase.COMPLETED;
    }

    /**
     * Sort key for findParticipantDungeon. The value 99 never appears there, because failed runs
     * are filtered out first.
     */
    private static int phasePriority(DungeonInstance dungeon) {
        if (dungeon.phase == DungeonPhase.LOBBY) return 0;
        if (dungeon.phase == DungeonPhase.RUNNING) return 1;
        if (dungeon.phase == DungeonPhase.COMPLETED) return 2;
        return 99;
    }

    /**
     * Compares squared distances to avoid a square root, so radius 80 means 6400. A null target is
     * never near.
     */
    private static boolean isNear(BlockPos playerPos, PosData target, double radius) {
        return target != null && target.toBlockPos().distSqr(playerPos) <= radius * radius;
    }

    /**
     * Dimension-checked variant; a player in another dimension is never inside.
     */
    static boolean isInsideInstance(ServerPlayer player, DungeonInstance dungeon) {
        if (!(player.level() instanceof ServerLevel level) || !DungeonLevels.isDungeonLevel(level)) {
            return false;
        }

        return isInsideInstance(player.blockPosition(), dungeon);
    }

    /**
     * An instance's area is the 80-block sphere around the lobby anchor plus a box around the
     * arena anchor: half the configured spacing on X (at least 128) and -256..+1024 on Z. Example:
     * spacing 512 allows X within ±256 of dungeonPos.
     */
    private static boolean isInsideInstance(BlockPos playerPos, DungeonInstance dungeon) {
        if (isNear(playerPos, dungeon.lobbyPos, 80.0D)) {
            return true;
        }

        if (dungeon.dungeonPos == null) {
            return false;
        }

        int dx = playerPos.getX() - dungeon.dungeonPos.x;
        int dz = playerPos.getZ() - dungeon.dungeonPos.z;
        int halfSpacing = Math.max(128, SoloMiningConfig.INSTANCE.instanceSpacing / 2);
        return Math.abs(dx) <= halfSpacing && dz >= -DungeonManager.INSTANCE_BACK_REACH && dz <= DungeonManager.INSTANCE_FORWARD_REACH;
    }

    /**
     * Squared distance to the nearer of the two anchors, or MAX_VALUE when neither is set; used
     * only to rank candidates.
     */
    private static double distanceToInstance(BlockPos playerPos, DungeonInstance dungeon) {
        double best = Double.MAX_VALUE;
        if (dungeon.lobbyPos != null) {
            best = Math.min(best, dungeon.lobbyPos.toBlockPos().distSqr(playerPos));
        }
        if (dungeon.dungeonPos != null) {
            best = Math.min(best, dungeon.dungeonPos.toBlockPos().distSqr(playerPos));
        }
        return best;
    }

    /**
     * Nearest lobby by anchor, whether or not the player is a member.
     */
    public static Optional<DungeonInstance> nearestLobbyDungeon(ServerPlayer player) {
        return state.dungeons.stream()
                .filter(dungeon -> dungeon.phase == DungeonPhase.LOBBY)
                .filter(dungeon -> dungeon.lobbyPos != null)
                .min(Comparator.comparingDouble(dungeon -> dungeon.lobbyPos.toBlockPos().distSqr(player.blockPosition())));
    }

    private static boolean hasItem(ServerPlayer player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and registers a lobby instance for a portal. The index reserves a slot that fixes
     * both anchors. The exit position is the portal's position in the portal's level, which
     * sendHome uses as a fallback. Jackpot, death mode and theme are rolled here. The rank is
     * provisional unless the portal fixes it, because startDungeon recomputes it from the ready
     * players.
     */
    private static DungeonInstance createDungeon(MinecraftServer server, PortalData portal) {
        DungeonInstance dungeon = new DungeonInstance();
        dungeon.portalId = portal.id;
        dungeon.levelId = portal.levelId;
        dungeon.rank = portal.rank;
        dungeon.gateType = portal.gateType == null ? DungeonGateType.NORMAL : portal.gateType;
        // A chance of 0.05 makes about one instance in twenty a jackpot.
        dungeon.jackpot = RANDOM.nextDouble() < SoloMiningConfig.INSTANCE.jackpotGateChance;
        dungeon.instanceIndex = DungeonBuilder.nextInstanceIndex(state);
        dungeon.lobbyPos = DungeonBuilder.lobbyPosForIndex(dungeon.instanceIndex);
        dungeon.dungeonPos = DungeonBuilder.dungeonPosFor(dungeon.lobbyPos);
        dungeon.exitPos = portal.pos;
        dungeon.lobbyCreatedGameTime = server.overworld().getGameTime();
        dungeon.deathMode = pickDeathMode(dungeon.rank).name();
        dungeon.theme = DungeonTheme.pick(dungeon.rank, RANDOM);
        dungeon.themeChosen = true;
        dungeon.rankFixed = portal.testRankFixed;
        applyTestChoices(dungeon, portal);
        state.dungeons.add(dungeon);
        markDirty();
        return dungeon;
    }

    /**
     * Test aid for portals that ask for a specific landscape, boss index, or both. Both depend on
     * the instance id (the landscape through the valley seed, the boss through bits of the id), so
     * the id is rerolled up to 256 times until both wishes hold. After that the last id is kept
     * whether or not it matches; without any wish nothing changes.
     */
    private static void applyTestChoices(DungeonInstance dungeon, PortalData portal) {
        Landscape wanted = null;
        if (portal.testLandscape != null) {
            for (Landscape landscape : Landscape.values()) {
                if (landscape.name().equalsIgnoreCase(portal.testLandscape)) {
                    wanted = landscape;
                }
            }
        }
        if (wanted == null && portal.testBoss < 0) return;
        if (wanted != null) dungeon.theme = wanted.theme;

        int bosses = ModEntities.bossesOf(dungeon.theme).size();
        for (int attempt = 0; attempt < 256; attempt++) {
            boolean landscapeOk = wanted == null
                    || Landscape.of(dungeon.theme, DungeonBuilder.valleySeed(dungeon)) == wanted;
            // Same formula bossMonster uses: the low id bits shifted right by 7, modulo the
            // theme's boss count. A wish above the count wraps around, so wish 5 with 3 bosses
            // means index 2.
            boolean bossOk = portal.testBoss < 0
                    || Math.floorMod(dungeon.id.getLeastSignificantBits() >>> 7, (long) bosses)
                    == portal.testBoss % bosses;
            if (landscapeOk && bossOk) return;
            dungeon.id = UUID.randomUUID();
        }
    }

    /**
     * A blank setting means RESCUE, and "random" defers to DeathMode.pick for the rank. Any other
     * value must match a mode name, ignoring case; unknown values log a warning and fall back to
     * RESCUE.
     */
    private static DeathMode pickDeathMode(PortalRank rank) {
        String configured = SoloMiningConfig.INSTANCE.dungeonDeathMode;
        if (configured == null || configured.isBlank()) return DeathMode.RESCUE;
        if (configured.trim().equalsIgnoreCase("random")) return DeathMode.pick(rank, RANDOM);
        for (DeathMode mode : DeathMode.values()) {
            if (mode.name().equalsIgnoreCase(configured.trim())) {
                return mode;
            }
        }

        SoloMiningMod.LOGGER.warn("Solo Mining: unbekannter dungeonDeathMode-Wert '{}' — es gilt 'rescue'.",
                configured);
        return DeathMode.RESCUE;
    }

    /**
     * A null instance defaults to RESCUE; otherwise the stored name is looked up.
     */
    public static DeathMode deathModeOf(DungeonInstance dungeon) {
        return dungeon == null ? DeathMode.RESCUE : DeathMode.byName(dungeon.deathMode);
    }

    /**
     * Like pickDeathMode, except that blank, "random" and unknown values all pick at random.
     * LEGACY_ZIGZAG can never be chosen by name.
     */
    private static DungeonLayout pickLayout(PortalRank rank) {
        String configured = SoloMiningConfig.INSTANCE.dungeonLayout;
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("random")) {
            return DungeonLayout.pick(rank, RANDOM);
        }
        for (DungeonLayout layout : DungeonLayout.values()) {
            if (layout != DungeonLayout.LEGACY_ZIGZAG && layout.name().equalsIgnoreCase(configured.trim())) {
                return layout;
            }
        }

        SoloMiningMod.LOGGER.warn("Solo Mining: unbekannter dungeonLayout-Wert '{}' — es wird zufällig gewählt.",
                configured);
        return DungeonLayout.pick(rank, RANDOM);
    }

    /**
     * First instance with this portal id in any phase, finished ones included.
     */
    private static Optional<DungeonInstance> findByPortal(UUID portalId) {
        return state.dungeons.stream().filter(dungeon -> portalId.equals(dungeon.portalId)).findFirst();
    }

    /**
     * Keeps the participant list free of duplicates; every path in this class that adds players
     * goes through here.
     */
    private static void addParticipant(DungeonInstance dungeon, ServerPlayer player) {
        if (!dungeon.participants.contains(player.getUUID())) {
            dungeon.participants.add(player.getUUID());
        }
    }

    /**
     * Needs at least the minimum ready count. With requireAllLobbyPlayersReady, every participant
     * must also be ready. Example: minimum 1, 3 participants, 2 ready: the run starts unless
     * everyone must be ready.
     */
    private static boolean canStart(DungeonInstance dungeon) {
        int ready = dungeon.readyPlayers.size();
        if (ready < SoloMiningConfig.INSTANCE.minimumPlayersToStart) {
            return false;
        }

        if (SoloMiningConfig.INSTANCE.requireAllLobbyPlayersReady) {
            return ready >= dungeon.participants.size();
        }

        return true;
    }

    /**
     * Turns a ready lobby into a run. Only online ready players count, and a pending build or
     * peaceful difficulty stops it. Runtime fields from an earlier attempt are reset, snapshots
     * are taken, and the run's rank, gate type, affixes, theme, layout, boss variant and monster
     * target are rolled. Without valley mode the arena is built and the run starts at once;
     * otherwise a build job finishes the start later.
     */
    private static void startDungeon(MinecraftServer server, DungeonInstance dungeon) {
        List<ServerPlayer> readyPlayers = onlineReadyPlayers(server, dungeon);
        if (readyPlayers.isEmpty()) {
            return;
        }

        if (BUILD_JOBS.containsKey(dungeon.id)) {
            return;
        }

        if (blockedByPeacefulDifficulty(server, dungeon, readyPlayers)) {
            return;
        }

        ensureRuntimeLists(dungeon);
        // ensureRuntimeLists runs first, so these clear calls cannot hit a null collection.
        dungeon.snapshots.clear();
        dungeon.spawnedEntities.clear();
        dungeon.miniBossEntities.clear();
        dungeon.bossEntities.clear();
        dungeon.miniBossRequired = false;
        dungeon.miniBossSpawned = false;
        dungeon.miniBossDefeated = false;
        dungeon.miniBossRewardUnlocked = false;
        dungeon.bossSpawned = false;
        dungeon.bossIntroEndGameTime = 0L;
        dungeon.bossIntroPlayed = false;
        dungeon.nextBossSkillGameTime = 0L;
        dungeon.bossSkillCasts = 0;
        dungeon.bossPhase = null;
        dungeon.lastBossAbility = null;
        dungeon.pendingBossAbility = null;
        dungeon.pendingBossAbilityGameTime = 0L;

        // The rank starts at the highest snapshot rank. Average mode instead rounds the mean
        // score: scores 3 and 4 give round(3.5) = 4.
        PortalRank highest = PortalRank.E;
        int scoreSum = 0;
        boolean hasWorldBossGear = false;
        for (ServerPlayer player : readyPlayers) {
            PlayerSnapshot snapshot = PlayerSnapshot.create(player);
            dungeon.snapshots.put(player.getUUID(), snapshot);
            if (snapshot.combatRank.score > highest.score) {
                highest = snapshot.combatRank;
            }
            scoreSum += snapshot.combatRank.score;
            hasWorldBossGear |= GearEvaluator.hasWorldBossGear(player);
        }

        if ("average".equalsIgnoreCase(SoloMiningConfig.INSTANCE.groupRankMode)) {
            highest = PortalRank.fromScore(Math.round((float) scoreSum / readyPlayers.size()));
        }

        // A party of at least the configured size is raised by one rank.
        if (readyPlayers.size() >= SoloMiningConfig.INSTANCE.partyRankUpgradeMinMembers) {
            highest = highest.upgraded();
        }

        // With the world-bosses compat loaded, world-boss gear raises the rank to at least S_PLUS,
        // and together with a large enough party sets it to S_STAR outright.
        if (WorldBossesCompat.isLoaded() && hasWorldBossGear && highest.score < PortalRank.S_PLUS.score) {
            highest = PortalRank.S_PLUS;
        }

        if (WorldBossesCompat.isLoaded() && hasWorldBossGear && readyPlayers.size() >= SoloMiningConfig.INSTANCE.partyRankUpgradeMinMembers) {
            highest = PortalRank.S_STAR;
        }

        // A rank fixed by a test portal overrides every adjustment above.
        if (dungeon.rankFixed) {
            highest = dungeon.rank;
        }
        dungeon.rank = highest;
        if (dungeon.gateType == null) {
            dungeon.gateType = DungeonGateType.NORMAL;
        }
        // At rank S_STAR, with gate types enabled, a normal gate becomes special with a 20%
        // chance.
        if (SoloMiningConfig.INSTANCE.enableGateTypes && highest.score >= PortalRank.S_STAR.score
                && dungeon.gateType == DungeonGateType.NORMAL && RANDOM.nextDouble() < 0.20D) {
            dungeon.gateType = DungeonGateType.S_STAR_SPECIAL;
        }
        dungeon.miniBossRequired = shouldRequireMiniBoss(highest) || dungeon.gateType.forceMiniBoss;
        dungeon.affixes = GateAffix.roll(highest, dungeon.gateType, RANDOM);
        // The theme is already chosen at creation, so this applies only to instances without that
        // flag. A forced theme name from the config then overrides either choice.
        if (!dungeon.themeChosen) {
            dungeon.theme = DungeonTheme.pick(highest, RANDOM);
        }
        String forcedTheme = SoloMiningConfig.INSTANCE.forcedTheme;
        for (DungeonTheme theme : DungeonTheme.values()) {
            if (theme.name().equalsIgnoreCase(forcedTheme)) {
                dungeon.theme = theme;
            }
        }
        dungeon.layout = pickLayout(highest).name();
        // Boss-focused gate types roll multi-boss 65% of the time before falling back to the
        // normal roll.
        dungeon.bossVariant = dungeon.gateType.forceBossFocus && RANDOM.nextDouble() < 0.65D
                ? BossVariant.MULTI_BOSS
                : BossVariant.roll(RANDOM);
        dungeon.startedGameTime = server.overworld().getGameTime();
        // The participant list is replaced by a copy of the ready list, so lobby members who never
        // readied drop out of the run.
        dungeon.participants = new ArrayList<>(dungeon.readyPlayers);

        // Monster target: the rank's base range plus extras at S_PLUS and S_STAR, scaled by the
        // gate type (at least 6), by 1.4 for the swarm affix, then by the global multiplier (at
        // least 0.1) plus the bonus, plus an extra per ready player. Example: base 15, gate factor
        // 1.0 and swarm give round(21.0) = 21; multiplier 1.0 and bonus 0 keep 21; two players
        // adding 2..4 each bring it to 25..29.
        int baseCount = randomBetween(highest.minMonsters, highest.maxMonsters);
        if (highest.score >= PortalRank.S_PLUS.score) {
            baseCount += 22 + RANDOM.nextInt(18);
        }
        if (highest.score >= PortalRank.S_STAR.score) {
            baseCount += 30 + RANDOM.nextInt(28);
        }
        baseCount = Math.max(6, (int) Math.round(baseCount * gateType(dungeon).monsterCountMultiplier));
        if (GateAffix.has(dungeon, GateAffix.SWARM)) baseCount = (int) Math.round(baseCount * 1.4D);

        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        // The floors of 1 keep the target positive even with a tiny multiplier or a negative
        // bonus.
        baseCount = Math.max(1, (int) Math.round(baseCount * Math.max(0.1D, config.dungeonMonsterCountMultiplier)));
        baseCount = Math.max(1, baseCount + config.dungeonMonsterCountBonus);

        int extra = 0;
        for (int i = 0; i < readyPlayers.size(); i++) {
            extra += randomBetween(SoloMiningConfig.INSTANCE.partyExtraMonsterMinPerReadyPlayer, SoloMiningConfig.INSTANCE.partyExtraMonsterMaxPerReadyPlayer);
        }

        dungeon.targetMonsterCount = baseCount + extra;
        dungeon.remainingMonsters = dungeon.targetMonsterCount;

        ServerLevel level = DungeonLevels.dungeonLevel(server);
        keepWeatherClear(level);
        if (!config.valleyMode) {
            DungeonBuilder.buildArena(level, dungeon);
            finishStart(server, dungeon);
        } else {
            // Valley arenas are built step by step by tickBuildJobs, which calls finishStart when
            // done. Until then the instance stays in LOBBY.
            BUILD_JOBS.put(dungeon.id, new ArenaBuildJob(level, dungeon));
            for (ServerPlayer player : readyPlayers) {
                Msg.send(player, Component.translatable("solomining.msg.gate_opening").withStyle(ChatFormatting.GRAY));
            }
            markDirty();
        }
    }

    /**
     * Advances every pending build once per tick. When one finishes, it is removed and its run
     * started, and the method returns at once; other jobs carry on next tick, and the map is not
     * touched again after finishStart.
     */
    private static void tickBuildJobs(MinecraftServer server) {
        if (BUILD_JOBS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, ArenaBuildJob>> iterator = BUILD_JOBS.entrySet().iterator();
        while (iterator.hasNext()) {
            ArenaBuildJob job = iterator.next().getValue();
            if (job.tick()) {
                iterator.remove();
                finishStart(server, job.dungeon());
                return;
            }

            announceBuildProgress(server, job);
        }
    }

    /**
     * Every 10 ticks, shows the build percentage to online participants; progress 0.374 shows as
     * 37.
     */
    private static void announceBuildProgress(MinecraftServer server, ArenaBuildJob job) {
        if (server.getTickCount() % 10 != 0) {
            return;
        }

        int percent = Math.round(job.progress() * 100.0F);
        for (UUID id : job.dungeon().participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }

            player.sendOverlayMessage(Component.translatable("solomining.msg.building_progress", percent).withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Called from outside this class during the handover to the arena. The fade reuses the boss
     * intro effect for the given ticks plus 40.
     */
    static void beginDungeonHandover(MinecraftServer server, DungeonInstance dungeon, int ticks) {
        if (server == null) return;
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            player.sendOverlayMessage(Component.translatable("solomining.msg.handover").withStyle(ChatFormatting.AQUA));
            if (!SoloMiningConfig.INSTANCE.dungeonHandoverFade) continue;
            applyBossIntroEffect(player, ticks + 40);
            player.level().playSound(null, player.blockPosition(), SoundEvents.PORTAL_TRAVEL,
                    SoundSource.PLAYERS, 0.4F, 1.4F);
        }
    }

    /**
     * Mobs cannot fight on peaceful, so the start is refused with a notice. The ready list is
     * cleared, so players must ready again after the difficulty changes. Returns true when the
     * start was blocked.
     */
    private static boolean blockedByPeacefulDifficulty(MinecraftServer server,
                                                       DungeonInstance dungeon,
                                                       List<ServerPlayer> readyPlayers) {
        if (server == null || server.getWorldData().getDifficulty() != Difficulty.PEACEFUL) {
            return false;
        }

        for (ServerPlayer player : readyPlayers) {
            Msg.custom(player,
                    Component.translatable("solomining.system.peaceful.title")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                    Component.translatable("solomining.system.peaceful.message"),
                    Msg.KIND_WARNING);
            player.sendSystemMessage(Msg.prefix().copy().append(Component.translatable("solomining.msg.peaceful_chat")
                    .withStyle(ChatFormatting.YELLOW)));
        }

        dungeon.readyPlayers.clear();
        markDirty();
        return true;
    }

    /**
     * Switches the instance to RUNNING, keeps its chunks ticketed, spawns the monsters and
     * preloads the arena chunks, logging how long each step took. Only participants online in the
     * dungeon dimension are teleported and briefed, and monster scaling uses their count, at least
     * 1.
     */
    private static void finishStart(MinecraftServer server, DungeonInstance dungeon) {
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        dungeon.phase = DungeonPhase.RUNNING;
        List<ServerPlayer> readyPlayers = new ArrayList<>();
        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            if (!(player.level() instanceof ServerLevel playerLevel) || !DungeonLevels.isDungeonLevel(playerLevel)) {
                continue;
            }

            readyPlayers.add(player);
        }

        DungeonChunkTickets.acquire(level, dungeon);
        long spawnStart = System.nanoTime();
        // Monsters spawn before the start message is sent, so a lowered targetMonsterCount from
        // spawnDungeonMonsters is already in the message.
        spawnDungeonMonsters(level, dungeon, Math.max(1, readyPlayers.size()));
        long preloadStart = System.nanoTime();
        preloadDungeonChunks(level, dungeon);
        SoloMiningMod.LOGGER.info("Solo Mining: Start von {}: Monster {} ms, Chunks vorladen {} ms.",
                dungeon.id, (preloadStart - spawnStart) / 1_000_000, (System.nanoTime() - preloadStart) / 1_000_000);

        for (ServerPlayer player : readyPlayers) {
            TeleportUtil.teleport(player, DungeonLevels.dungeonLevel(player.level().getServer()), dungeon.dungeonPos);
            Msg.send(player, Component.translatable("solomining.msg.dungeon_started",
                            Component.translatable("solomining.hud.rank", dungeon.rank.displayName()).withStyle(dungeon.rank.formatting),
                            gateType(dungeon).display().copy().withStyle(ChatFormatting.BOLD),
                            DungeonBuilder.theme(dungeon).display(),
                            dungeon.targetMonsterCount,
                            bossVariantText(dungeon.bossVariant))
                    .withStyle(ChatFormatting.GRAY));
            sendSystemQuestStart(player, dungeon);
            announceDeathMode(player, dungeon);
            announceGateTraits(player, dungeon);
        }

        DungeonHud.update(server, dungeon);
        markDirty();
    }

    /**
     * Per-tick driver. The list is copied because closing removes instances. The phase checks are
     * separate ifs, not else-ifs, so an instance that changes phase is handled by the next block
     * in the same tick; a lobby that starts at once also gets its first running tick. Cleanup runs
     * only every 20 ticks.
     */
    private static void tickDungeons(MinecraftServer server) {
        tickBuildJobs(server);
        AriseRitual.tickScenes(server);
        boolean cleanupTick = server.getTickCount() % 20L == 0L;
        for (DungeonInstance dungeon : new ArrayList<>(state.dungeons)) {
            ensureRuntimeLists(dungeon);

            if (dungeon.phase == DungeonPhase.LOBBY) {
                tickLobby(server, dungeon);
                // Instances that are no longer in the state are skipped.
                if (cleanupTick && state.dungeons.contains(dungeon)) {
                    tickAbandonedLobby(server, dungeon);
                }
            }

            if (dungeon.phase == DungeonPhase.RUNNING) {
                tickRunning(server, dungeon);
            }

            if (dungeon.phase == DungeonPhase.COMPLETED) {
                AriseRitual.tick(server, dungeon);
            }

            if (cleanupTick && (dungeon.phase == DungeonPhase.COMPLETED
                    || dungeon.phase == DungeonPhase.FAILED)) {
                tickFinished(server, dungeon);
            }
        }
    }

    /**
     * Loads one column of the preload square, so callers can spread the work over several calls.
     * Row 0..2r maps to chunk x = centerX - r + row, and each row covers all 2r+1 z chunks.
     * Example: radius 2 gives rows 0..4 of five chunks each; row 5 does nothing.
     */
    static void preloadDungeonChunkRow(ServerLevel level, DungeonInstance dungeon, int row) {
        if (dungeon.dungeonPos == null) return;
        int radius = Math.max(0, SoloMiningConfig.INSTANCE.dungeonPreloadChunkRadius);
        if (row > 2 * radius) return;
        // Shifting right by 4 turns block coordinates into chunk coordinates (16 blocks per
        // chunk), rounding down for negative values too.
        int centerX = dungeon.dungeonPos.x >> 4;
        int centerZ = dungeon.dungeonPos.z >> 4;
        for (int dz = -radius; dz <= radius; dz++) {
            level.getChunk(centerX - radius + row, centerZ + dz);
        }
    }

    /**
     * Loads the whole (2r+1)² square at once, such as 25 chunks for radius 2.
     */
    private static void preloadDungeonChunks(ServerLevel level, DungeonInstance dungeon) {
        if (dungeon.dungeonPos == null) {
            return;
        }

        int radius = Math.max(0, SoloMiningConfig.INSTANCE.dungeonPreloadChunkRadius);
        int centerX = dungeon.dungeonPos.x >> 4;
        int centerZ = dungeon.dungeonPos.z >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(centerX + dx, centerZ + dz);
            }
        }
    }

    /**
     * Loaded or new instances may carry null collections. Filling them in every tick lets the rest
     * of the code rely on non-null lists and a gate type.
     */
    private static void ensureRuntimeLists(DungeonInstance dungeon) {
        if (dungeon.participants == null) dungeon.participants = new ArrayList<>();
        if (dungeon.readyPlayers == null) dungeon.readyPlayers = new ArrayList<>();
        if (dungeon.spawnedEntities == null) dungeon.spawnedEntities = new ArrayList<>();
        if (dungeon.miniBossEntities == null) dungeon.miniBossEntities = new ArrayList<>();
        if (dungeon.bossEntities == null) dungeon.bossEntities = new ArrayList<>();
        if (dungeon.snapshots == null) dungeon.snapshots = new HashMap<>();
        if (dungeon.spawnChunks == null) dungeon.spawnChunks = new HashMap<>();
        if (dungeon.gateType == null) dungeon.gateType = DungeonGateType.NORMAL;
        if (dungeon.eliminated == null) dungeon.eliminated = new ArrayList<>();
        if (dungeon.hiddenTraps == null) dungeon.hiddenTraps = new ArrayList<>();
        if (dungeon.secrets == null) dungeon.secrets = new ArrayList<>();
        if (dungeon.lootMobs == null) dungeon.lootMobs = new ArrayList<>();
        if (dungeon.optionalEntities == null) dungeon.optionalEntities = new ArrayList<>();
        if (dungeon.affixes == null) dungeon.affixes = new ArrayList<>();
        if (dungeon.bossFighters == null) dungeon.bossFighters = new ArrayList<>();
        if (dungeon.bossHitPlayers == null) dungeon.bossHitPlayers = new ArrayList<>();
        if (dungeon.ariseDone == null) dungeon.ariseDone = new ArrayList<>();
    }

    /**
     * For lobbies without a pending build, starts the run after the ready timeout once the minimum
     * ready count is met, even if not everyone is ready. Example: 120 seconds means 2400 ticks
     * after the lobby was created. It also keeps the weather clear, sends lobby particles every
     * tick and turns the trader toward the nearest player every 10 ticks.
     */
    private static void tickLobby(MinecraftServer server, DungeonInstance dungeon) {
        if (BUILD_JOBS.containsKey(dungeon.id)) {
            return;
        }

        long elapsed = server.overworld().getGameTime() - dungeon.lobbyCreatedGameTime;
        if (elapsed >= SoloMiningConfig.INSTANCE.lobbyReadyTimeoutSeconds * 20L && dungeon.readyPlayers.size() >= SoloMiningConfig.INSTANCE.minimumPlayersToStart) {
            startDungeon(server, dungeon);
        }

        ServerLevel level = DungeonLevels.dungeonLevel(server);
        keepWeatherClear(level);
        if (dungeon.lobbyPos != null) {
            BlockPos pos = dungeon.lobbyPos.toBlockPos();
            level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5D, pos.getY() + 1.2D, pos.getZ() + 0.5D, 12, 2.5D, 0.8D, 2.5D, 0.02D);
            if (server.getTickCount() % 10L == 0L) {
                HunterShopTrader.faceNearestPlayer(level, pos);
            }
        }
    }

    /**
     * One running tick. Unfinishable runs are aborted. When nobody is inside, chunk tickets are
     * released and nothing else advances, not even the time limit. Otherwise affixes apply every
     * 40 ticks and the ambience, armor locks, pruning, retargeting, traps, secrets and events run.
     * remainingMonsters follows the current stage, and at most one stage step happens per tick.
     */
    private static void tickRunning(MinecraftServer server, DungeonInstance dungeon) {
        if (abortUnfinishableDungeon(server, dungeon)) return;
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        if (!isAnyoneInsideInstance(server, dungeon)) {
            DungeonChunkTickets.release(level, dungeon);
            DungeonHud.update(server, dungeon);
            return;
        }
        if (tickTimeLimit(server, dungeon)) return;

        if (server.getTickCount() % 40L == 0L) {
            GateAffix.applyAll(level, dungeon);
        }
        if (gateType(dungeon) == DungeonGateType.RED && server.getTickCount() % 10L == 0L) {
            redGateAmbience(level, dungeon);
        }
        keepWeatherClear(level);
        keepDungeonChunksLoaded(level, dungeon);
        spawnAmbientThemeParticles(level, dungeon);
        enforceArmorLocks(server, dungeon);
        pruneDeadDungeonEntities(level, dungeon);
        retargetDungeonMobs(level, dungeon, onlineParticipants(server, dungeon));
        List<ServerPlayer> inside = playersInside(server, dungeon);
        DungeonTraps.tick(level, dungeon, inside);
        DungeonSecrets.tick(level, dungeon, inside);
        GateEvents.tick(level, dungeon, inside);

        int aliveBosses = dungeon.bossEntities.size();
        int aliveMiniBosses = dungeon.miniBossEntities.size();
        // Bosses and mini bosses are also in spawnedEntities, so they are subtracted to count
        // normal mobs; the result is never negative.
        int aliveNormals = Math.max(0, dungeon.spawnedEntities.size() - aliveBosses - aliveMiniBosses);
        // The HUD shows only the current target group: the bosses once they have spawned, the mini
        // boss while it lives, and otherwise the normal mobs.
        if (dungeon.bossSpawned) {
            dungeon.remainingMonsters = aliveBosses;
        } else if (dungeon.miniBossSpawned && !dungeon.miniBossDefeated) {
            dungeon.remainingMonsters = aliveMiniBosses;
        } else {
            dungeon.remainingMonsters = aliveNormals;
        }

        RunAssist.tick(level, dungeon, inside, aliveNormals);
        DungeonHud.update(server, dungeon);

        // Once the normal mobs are gone, a required mini boss spawns. The return ends this tick,
        // so the new counts are read on the next one.
        if (!dungeon.miniBossSpawned && dungeon.miniBossRequired && aliveNormals <= 0) {
            spawnMiniBoss(level, dungeon, onlineParticipants(server, dungeon).size());
            return;
        }

        // When every tracked mini boss is confirmed gone, it counts as killed; completeMiniBoss
        // runs only once.
        if (dungeon.miniBossSpawned && !dungeon.miniBossDefeated && aliveMiniBosses <= 0) {
            completeMiniBoss(server, dungeon);
            return;
        }

        // The boss waits until the normal mobs are gone and, when a mini boss is required, until
        // it is defeated. tickBossIntro returns true while its intro is playing, which holds back
        // the spawn.
        if (!dungeon.bossSpawned && (!dungeon.miniBossRequired || dungeon.miniBossDefeated) && aliveNormals <= 0) {
            if (tickBossIntro(server, level, dungeon)) {
                return;
            }

            spawnBosses(level, dungeon, onlineParticipants(server, dungeon).size());
            return;
        }

        if (dungeon.bossSpawned && aliveBosses > 0) {
            RunFeats.trackBossFight(level, dungeon, inside);
            tickBossSkills(level, dungeon, onlineParticipants(server, dungeon));
        }

        // When all bosses are confirmed gone, the run completes. Pruning does not count bosses in
        // unloaded chunks as gone.
        if (dungeon.bossSpawned && aliveBosses <= 0) {
            completeDungeon(server, dungeon);
        }
    }

    /**
     * A value of zero or less turns the limit off. Otherwise minutes = base + perRank × rank
     * score, both non-negative and at least 1 in total. Example: 20 + 2 × 3 = 26 minutes = 31200
     * ticks.
     */
    public static long timeLimitTicks(DungeonInstance dungeon) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (config.dungeonTimeLimitMinutes <= 0) return 0L;
        long minutes = config.dungeonTimeLimitMinutes
                + (long) Math.max(0, config.dungeonTimeLimitMinutesPerRank) * Math.max(0, dungeon.rank.score);
        return Math.max(1L, minutes) * 60L * 20L;
    }

    /**
     * Counts run ticks only while someone is inside, because tickRunning returns earlier
     * otherwise, so the clock pauses for empty runs. Progress is saved every 200 ticks. Warnings
     * fire once each at 5 minutes (6000 ticks) and 1 minute (1200 ticks) left, and
     * timeWarningsSent prevents repeats after a restart. Returns true when the run has just
     * failed.
     */
    private static boolean tickTimeLimit(MinecraftServer server, DungeonInstance dungeon) {
        dungeon.runTicks++;
        if (dungeon.runTicks % 200L == 0L) {
            markDirty();
        }

        long limit = timeLimitTicks(dungeon);
        if (limit <= 0L) {
            return false;
        }

        long remaining = limit - dungeon.runTicks;
        if (remaining <= 6000L && dungeon.timeWarningsSent < 1) {
            dungeon.timeWarningsSent = 1;
            broadcastSystem(server, dungeon,
                    Component.translatable("solomining.system.time_warning.title"),
                    Component.translatable("solomining.system.time_warning.message", 5),
                    ChatFormatting.YELLOW);
            markDirty();
        }
        if (remaining <= 1200L && dungeon.timeWarningsSent < 2) {
            dungeon.timeWarningsSent = 2;
            broadcastSystem(server, dungeon,
                    Component.translatable("solomining.system.time_warning.title"),
                    Component.translatable("solomining.system.time_warning.message", 1),
                    ChatFormatting.RED);
            markDirty();
        }

        if (remaining > 0L) {
            return false;
        }

        failDungeon(server, dungeon, "solomining.msg.dungeon_time_up");
        return true;
    }

    /**
     * Marks the run failed and stamps finishedGameTime for later cleanup, then removes remaining
     * mobs and chunk tickets. Every online participant is told. A failure is recorded for those
     * inside or eliminated, and players still inside are sent home before the portal check.
     */
    private static void failDungeon(MinecraftServer server, DungeonInstance dungeon, String messageKey) {
        dungeon.phase = DungeonPhase.FAILED;
        dungeon.finishedGameTime = server.overworld().getGameTime();
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        clearRemainingDungeonEntities(level, dungeon);
        DungeonChunkTickets.release(level, dungeon);

        for (ServerPlayer participant : onlineParticipants(server, dungeon)) {
            Msg.error(participant, Component.translatable(messageKey));
            if (isInsideInstance(participant, dungeon) || isEliminated(dungeon, participant.getUUID())) {
                HunterProgress.recordFailure(participant);
            }

            DungeonHud.removePlayer(dungeon, participant);
            if (isInsideInstance(participant, dungeon)) {
                sendHome(participant, dungeon);
            }
        }

        maybeCloseOverworldPortal(server, dungeon);
        SoloMiningMod.LOGGER.info("Solo Mining: Dungeon {} (Rang {}) ist gescheitert — {}.",
                dungeon.id, dungeon.rank, messageKey);
        markDirty();
    }

    /**
     * Only online participants count; offline ones never keep an instance active.
     */
    private static boolean isAnyoneInsideInstance(MinecraftServer server, DungeonInstance dungeon) {
        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && isInsideInstance(player, dungeon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Online participants whose position lies inside the instance area in the dungeon dimension.
     */
    static List<ServerPlayer> playersInside(MinecraftServer server, DungeonInstance dungeon) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            if (isInsideInstance(player, dungeon)) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Stops tracking entities only when their death is confirmed, so mobs in unloaded chunks are
     * not counted as killed. The one-element array caches the all-chunks fallback check across the
     * three lists within this call. Afterwards, spawn-chunk entries for UUIDs no longer tracked
     * are dropped.
     */
    private static void pruneDeadDungeonEntities(ServerLevel level, DungeonInstance dungeon) {
        Boolean[] fallbackLoaded = new Boolean[1];
        dungeon.spawnedEntities.removeIf(entityId -> isConfirmedGone(level, dungeon, entityId, fallbackLoaded));
        dungeon.miniBossEntities.removeIf(entityId -> isConfirmedGone(level, dungeon, entityId, fallbackLoaded));
        dungeon.bossEntities.removeIf(entityId -> isConfirmedGone(level, dungeon, entityId, fallbackLoaded));
        dungeon.spawnChunks.keySet().removeIf(id -> !dungeon.spawnedEntities.contains(id));
    }

    /**
     * An entity that is present but dead counts as gone and triggers the affixes' death effects.
     * An entity that is absent counts as gone only if its recorded spawn chunk has its entities
     * loaded; without a recorded chunk, only if all of the instance's entities are loaded.
     */
    private static boolean isConfirmedGone(ServerLevel level, DungeonInstance dungeon, UUID entityId,
            Boolean[] fallbackLoaded) {
        Entity entity = level.getEntity(entityId);
        if (entity != null) {
            if (entity.isAlive()) {
                return false;
            }

            GateAffix.onConfirmedDeath(level, dungeon, entity);
            return true;
        }

        Long spawnChunk = dungeon.spawnChunks.get(entityId);
        if (spawnChunk != null) {
            return DungeonChunkTickets.entitiesLoadedAt(level, spawnChunk);
        }

        if (fallbackLoaded[0] == null) {
            fallbackLoaded[0] = DungeonChunkTickets.allEntitiesLoaded(level, dungeon);
        }
        return fallbackLoaded[0];
    }

    /**
     * Packs the mob's chunk position into a long, so pruning can later ask whether that chunk's
     * entities are loaded.
     */
    private static void rememberSpawnChunk(DungeonInstance dungeon, Mob mob) {
        dungeon.spawnChunks.put(mob.getUUID(), ChunkPos.pack(mob.blockPosition()));
    }

    /**
     * With the option on, every online participant with a runtime armor lock gets each changed
     * armor slot restored from the snapshot. The item that replaced it is first copied into the
     * inventory. Warnings are throttled per player.
     */
    private static void enforceArmorLocks(MinecraftServer server, DungeonInstance dungeon) {
        if (!SoloMiningConfig.INSTANCE.lockArmorAfterDungeonStart) {
            return;
        }

        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }

            PlayerSnapshot snapshot = dungeon.snapshots.get(id);
            if (snapshot == null || !snapshot.hasRuntimeArmorLock()) {
                continue;
            }

            snapshot.lockedArmor().forEach((slot, expected) -> {
                ItemStack current = player.getItemBySlot(slot);
                if (!isSameLockedArmorItem(current, expected)) {
                    if (!current.isEmpty()) {
                        player.getInventory().add(current.copy());
                    }

                    player.setItemSlot(slot, expected.copy());
                    maybeSendArmorLockMessage(server, player);
                }
            });
        }
    }

    /**
     * Compares only item types, so changes in durability or enchantments on the same item are
     * accepted.
     */
    private static boolean isSameLockedArmorItem(ItemStack current, ItemStack expected) {
        if (expected.isEmpty()) {
            return current.isEmpty();
        }
        if (current.isEmpty()) {
            return false;
        }

        return current.getItem() == expected.getItem();
    }

    /**
     * Spawns groups in the primary rooms first, then at the remaining spawn points in order, and
     * then at random ones, until the target is met or failures reach 12 per target monster. Spawn
     * points fall back to the rooms and then to the arena anchor. If nothing spawned at all, an
     * emergency wave is tried.
     */
    private static void spawnDungeonMonsters(ServerLevel level, DungeonInstance dungeon, int readyPlayers) {
        int spawned = 0;
        int failedAttempts = 0;
        List<BlockPos> primaryRoomPoints = DungeonBuilder.primaryMonsterSpawnRooms(dungeon);
        List<BlockPos> spawnPoints = DungeonBuilder.monsterSpawnPoints(dungeon);
        if (spawnPoints.isEmpty()) {
            spawnPoints = DungeonBuilder.monsterSpawnRooms(dungeon);
        }
        if (spawnPoints.isEmpty()) {
            spawnPoints = List.of(dungeon.dungeonPos.toBlockPos());
        }

        for (BlockPos roomPoint : primaryRoomPoints) {
            if (spawned >= dungeon.targetMonsterCount) {
                break;
            }

            // Groups in primary rooms hold 2..min(4, 2 + players) mobs: 2 or 3 for one player,
            // 2..4 for two or more, never more than are still needed.
            int groupSize = Math.min(dungeon.targetMonsterCount - spawned, randomBetween(2, Math.max(2, Math.min(4, 2 + readyPlayers))));
            int gained = spawnMonsterGroup(level, dungeon, readyPlayers, roomPoint, groupSize);
            spawned += gained;
            if (gained <= 0) {
                failedAttempts++;
            }
        }

        int pointIndex = 0;
        // The failure cap stops an endless loop when every group fails; a target of 30 allows 360
        // failed groups.
        while (spawned < dungeon.targetMonsterCount && failedAttempts < dungeon.targetMonsterCount * 12) {
            int groupSize = Math.min(dungeon.targetMonsterCount - spawned, randomBetween(1 + readyPlayers, 4 + readyPlayers));
            BlockPos groupCenter = pointIndex < spawnPoints.size()
                    ? spawnPoints.get(pointIndex++)
                    : spawnPoints.get(RANDOM.nextInt(spawnPoints.size()));

            int gained = spawnMonsterGroup(level, dungeon, readyPlayers, groupCenter, groupSize);
            spawned += gained;
            if (gained <= 0) {
                failedAttempts++;
            }
        }

        // With nothing placed the run could never progress, hence the emergency wave.
        if (spawned <= 0) {
            spawned = spawnEmergencyMonsterWave(level, dungeon, readyPlayers);
        }

        // The target follows what actually spawned; 27 placed out of 30 sets both counts to 27 and
        // tells the players.
        if (spawned < dungeon.targetMonsterCount) {
            dungeon.targetMonsterCount = spawned;
            dungeon.remainingMonsters = spawned;
            broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.spawn_count_adjusted").withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Spawns up to groupSize mobs around a point moved by -3..+3 on X and Z. Each mob gets a
     * searched spot with a prepared pad, and is scaled, equipped and made persistent. Its UUID is
     * tracked before adding and untracked if the world rejects the mob, so the tracked list ends
     * up holding only placed mobs. Returns the number placed; null choices are skipped.
     */
    private static int spawnMonsterGroup(ServerLevel level, DungeonInstance dungeon, int readyPlayers, BlockPos groupCenter, int groupSize) {
        int spawned = 0;
        for (int i = 0; i < groupSize; i++) {
            MobSpawn spawnChoice = randomMonster(level, dungeon);

            if (spawnChoice == null || spawnChoice.mob == null) continue;
            Mob mob = spawnChoice.mob;

            BlockPos searchCenter = groupCenter.offset(RANDOM.nextInt(7) - 3, 0, RANDOM.nextInt(7) - 3);
            BlockPos spawn = safeGroupSpawn(level, dungeon, searchCenter);
            ensureDungeonSpawnPad(level, dungeon, spawn);

            mob.teleportTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
            mob.setYRot(RANDOM.nextFloat() * 360.0F);
            scaleMob(mob, dungeon.rank, readyPlayers, false, 1.0D,
                    spawnChoice.healthMultiplier * normalHealthGateMultiplier(dungeon),
                    spawnChoice.damageMultiplier * normalDamageGateMultiplier(dungeon));
            equipDungeonMob(mob);
            markDungeonMobPersistent(mob);
            rememberSpawnChunk(dungeon, mob);
            dungeon.spawnedEntities.add(mob.getUUID());
            if (level.addFreshEntity(mob)) {
                spawned++;
            } else {
                dungeon.spawnedEntities.remove(mob.getUUID());
            }
        }

        return spawned;
    }

    /**
     * Last resort when no group spawned: 6..18 mobs on a grid 5 wide at the first spawn room or
     * the arena anchor, with no spot search. For index i the offset is x = i mod 5 - 2, z = i / 5
     * - 1, so i = 7 lands at (0, 0). A notice is sent either way, and the count placed is
     * returned.
     */
    private static int spawnEmergencyMonsterWave(ServerLevel level, DungeonInstance dungeon, int readyPlayers) {
        int emergencyCount = Math.max(6, Math.min(18, dungeon.targetMonsterCount));
        BlockPos center = dungeon.dungeonPos.toBlockPos();
        List<BlockPos> fallbackPoints = DungeonBuilder.monsterSpawnRooms(dungeon);
        if (!fallbackPoints.isEmpty()) {
            center = fallbackPoints.get(0);
        }

        int spawned = 0;
        for (int i = 0; i < emergencyCount; i++) {
            MobSpawn spawnChoice = randomMonster(level, dungeon);

            if (spawnChoice == null || spawnChoice.mob == null) continue;
            Mob mob = spawnChoice.mob;

            BlockPos spawn = center.offset((i % 5) - 2, 0, (i / 5) - 1);
            ensureDungeonSpawnPad(level, dungeon, spawn);
            mob.teleportTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
            mob.setYRot(RANDOM.nextFloat() * 360.0F);
            scaleMob(mob, dungeon.rank, readyPlayers, false, 1.0D,
                    spawnChoice.healthMultiplier * normalHealthGateMultiplier(dungeon),
                    spawnChoice.damageMultiplier * normalDamageGateMultiplier(dungeon));
            equipDungeonMob(mob);
            markDungeonMobPersistent(mob);
            rememberSpawnChunk(dungeon, mob);
            dungeon.spawnedEntities.add(mob.getUUID());
            if (level.addFreshEntity(mob)) {
                spawned++;
            } else {
                dungeon.spawnedEntities.remove(mob.getUUID());
            }
        }

        if (spawned > 0) {
            broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.fallback_spawns").withStyle(ChatFormatting.YELLOW));
        } else {
            broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.no_monsters_spawned").withStyle(ChatFormatting.RED));
        }

        return spawned;
    }

    /**
     * Forces a standable spot: a backing block two below, the theme floor directly below, and
     * three air blocks from the feet upward. Ice themes use packed and blue ice. Whatever was
     * there is overwritten.
     */
    private static void ensureDungeonSpawnPad(ServerLevel level, DungeonInstance dungeon, BlockPos pos) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        BlockState floor = theme == DungeonTheme.ICE_WASTELAND ? Blocks.PACKED_ICE.defaultBlockState() : theme.floor;
        BlockState backing = theme == DungeonTheme.ICE_WASTELAND ? Blocks.BLUE_ICE.defaultBlockState() : theme.trim;
        level.setBlock(pos.below(2), backing, 3);
        level.setBlock(pos.below(), floor, 3);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(pos.above(2), Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Searches square rings of growing radius around the center (up to 7, or 12 for ice), checking
     * each column from +4 down to -6 blocks. Returns the first spot that passes
     * isSafeDungeonSpawn, or the center unchanged.
     */
    private static BlockPos safeGroupSpawn(ServerLevel level, DungeonInstance dungeon, BlockPos groupCenter) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        int radius = theme == DungeonTheme.ICE_WASTELAND ? 12 : 7;

        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Cells inside the ring were already checked at smaller radii, so only cells
                    // on its edge are new.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }

                    for (int dy = 4; dy >= -6; dy--) {
                        BlockPos candidate = groupCenter.offset(dx, dy, dz);
                        if (isSafeDungeonSpawn(level, candidate, theme)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return groupCenter;
    }

    /**
     * Same ring search for bosses, with radius 8 and heights from +3 down to -4.
     */
    private static BlockPos safeBossSpawn(ServerLevel level, DungeonInstance dungeon, BlockPos center) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        for (int r = 0; r <= 8; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }

                    for (int dy = 3; dy >= -4; dy--) {
                        BlockPos candidate = center.offset(dx, dy, dz);
                        if (isSafeDungeonSpawn(level, candidate, theme)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return center;
    }

    /**
     * Feet and head must be air, and the floor neither air nor barrier. Ice themes further require
     * one of the listed ice, snow or lantern floors.
     */
    private static boolean isSafeDungeonSpawn(ServerLevel level, BlockPos pos, DungeonTheme theme) {
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState floor = level.getBlockState(pos.below());

        if (!feet.isAir() || !head.isAir()) {
            return false;
        }

        if (floor.isAir() || floor.is(Blocks.BARRIER)) {
            return false;
        }

        if (theme == DungeonTheme.ICE_WASTELAND) {
            return floor.is(Blocks.PACKED_ICE)
                    || floor.is(Blocks.BLUE_ICE)
                    || floor.is(Blocks.SNOW_BLOCK)
                    || floor.is(Blocks.SEA_LANTERN);
        }

        return true;
    }

    /**
     * Persistence keeps the mob from despawning when players are away.
     */
    private static void markDungeonMobPersistent(Mob mob) {
        mob.setPersistenceRequired();
    }

    /**
     * Off when mini bosses are disabled or the rank is null. From rank S it is guaranteed when
     * that option is on; otherwise the rank score must reach the configured threshold.
     */
    private static boolean shouldRequireMiniBoss(PortalRank rank) {
        if (!SoloMiningConfig.INSTANCE.enableMiniBosses || rank == null) {
            return false;
        }

        if (SoloMiningConfig.INSTANCE.miniBossGuaranteedFromRankS && rank.score >= PortalRank.S.score) {
            return true;
        }

        return rank.score >= SoloMiningConfig.INSTANCE.miniBossFromRankScore;
    }

    /**
     * Spawns the mini boss at a searched spot in its room. If no mob can be created or the world
     * rejects it, the requirement is dropped and the mini boss marked defeated, so the run can go
     * on to the boss. On success it is tracked in both lists and players are alerted.
     */
    private static void spawnMiniBoss(ServerLevel level, DungeonInstance dungeon, int readyPlayers) {
        MobSpawn choice = miniBossMonster(level, dungeon);
        if (choice == null || choice.mob == null) {
            dungeon.miniBossRequired = false;
            dungeon.miniBossDefeated = true;
            broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.miniboss_spawn_failed").withStyle(ChatFormatting.YELLOW));
            markDirty();
            return;
        }

        Mob miniBoss = choice.mob;
        BlockPos center = DungeonBuilder.miniBossRoom(dungeon);
        BlockPos spawn = safeBossSpawn(level, dungeon, center);
        ensureDungeonSpawnPad(level, dungeon, spawn);
        miniBoss.teleportTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        miniBoss.setYRot(RANDOM.nextFloat() * 360.0F);
        scaleMob(miniBoss, dungeon.rank, Math.max(1, readyPlayers), false, 1.0D,
                SoloMiningConfig.INSTANCE.miniBossHealthMultiplier * choice.healthMultiplier * miniBossHealthGateMultiplier(dungeon),
                SoloMiningConfig.INSTANCE.miniBossDamageMultiplier * choice.damageMultiplier * miniBossDamageGateMultiplier(dungeon));
        equipDungeonMob(miniBoss);
        markDungeonMobPersistent(miniBoss);
        rememberSpawnChunk(dungeon, miniBoss);
        dungeon.spawnedEntities.add(miniBoss.getUUID());
        dungeon.miniBossEntities.add(miniBoss.getUUID());
        if (!level.addFreshEntity(miniBoss)) {
            dungeon.spawnedEntities.remove(miniBoss.getUUID());
            dungeon.miniBossEntities.remove(miniBoss.getUUID());
            dungeon.miniBossRequired = false;
            dungeon.miniBossDefeated = true;
            broadcastToDungeon(level.getServer(), dungeon,
                    Component.translatable("solomining.msg.miniboss_place_failed").withStyle(ChatFormatting.YELLOW));
            markDirty();
            return;
        }

        CreatureFx.emerge(level, miniBoss);
        dungeon.miniBossSpawned = true;
        // The remaining count now shows the mini boss alone.
        dungeon.remainingMonsters = dungeon.miniBossEntities.size();
        broadcastSystem(level.getServer(), dungeon, "solomining.system.miniboss.title", "solomining.system.miniboss.message", ChatFormatting.LIGHT_PURPLE);
        broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.miniboss_appeared").withStyle(ChatFormatting.LIGHT_PURPLE));
        DungeonHud.update(level.getServer(), dungeon);
        level.playSound(null, spawn, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.7F, 1.35F);
        markDirty();
    }

    /**
     * Runs once, guarded by the flag. When enabled, places and fills the mini boss chest and
     * unlocks it for canOpenRewardChest. Online participants get an advancement and 20 + 20 × rank
     * score experience, which is 80 at score 3.
     */
    private static void completeMiniBoss(MinecraftServer server, DungeonInstance dungeon) {
        if (dungeon.miniBossDefeated) return;

        dungeon.miniBossDefeated = true;
        dungeon.miniBossEntities.clear();
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        if (SoloMiningConfig.INSTANCE.miniBossRewardChest) {
            BlockPos rewardPos = DungeonBuilder.miniBossRewardChestPos(dungeon);
            DungeonBuilder.clearMiniBossRewardChestSpace(level, dungeon);
            level.setBlock(rewardPos, Blocks.CHEST.defaultBlockState(), 3);
            DungeonBuilder.clearMiniBossRewardChestSpace(level, dungeon);
            fillMiniBossRewardChest(level, rewardPos, dungeon);
            dungeon.miniBossRewardUnlocked = true;
        }

        broadcastSystem(server, dungeon, "solomining.system.miniboss_defeated.title", "solomining.system.miniboss_defeated.message", ChatFormatting.GOLD);
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            SoloMiningAdvancements.grant(player, SoloMiningAdvancements.ELITE_SLAYER);
            player.giveExperiencePoints(20 + (dungeon.rank.score * 20));
        }

        DungeonHud.update(server, dungeon);
        markDirty();
    }

    /**
     * Applies darkness, blindness or both, as configured, with hidden particles but a visible
     * icon.
     */
    private static void applyBossIntroEffect(ServerPlayer player, int ticks) {
        if (bossIntroUses("darkness")) {
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, ticks, 0, false, false, true));
        }
        if (bossIntroUses("blindness")) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0, false, false, true));
        }
    }

    private static boolean hasBossIntroEffect(ServerPlayer player) {
        if (bossIntroUses("darkness") && player.hasEffect(MobEffects.DARKNESS)) return true;
        return bossIntroUses("blindness") && player.hasEffect(MobEffects.BLINDNESS);
    }

    /**
     * A null or blank setting means darkness, and "both" enables both; matching trims and ignores
     * case.
     */
    private static boolean bossIntroUses(String effect) {
        String configured = SoloMiningConfig.INSTANCE.bossIntroEffect;
        if (configured == null || configured.isBlank()) {
            configured = "darkness";
        }
        configured = configured.trim().toLowerCase(Locale.ROOT);
        return configured.equals("both") || configured.equals(effect);
    }

    /**
     * Intro before the boss spawns; returns true while the boss must wait. The first call stores
     * an end time (duration clamped to 20..200 ticks), opens the boss gate, applies the effect and
     * announces. Later calls play a heartbeat every 20 ticks and reapply the effect if it ran out.
     * Once the end time is reached, the flag is set and false lets the spawn go ahead.
     */
    private static boolean tickBossIntro(MinecraftServer server, ServerLevel level, DungeonInstance dungeon) {
        if (!SoloMiningConfig.INSTANCE.bossIntroDarkness || dungeon.bossIntroPlayed) {
            return false;
        }

        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            if (isInsideInstance(player, dungeon)) {
                players.add(player);
            }
        }
        // With nobody inside there is no one to show it to, so the intro is marked played and the
        // boss can spawn at once.
        if (players.isEmpty()) {
            dungeon.bossIntroPlayed = true;
            return false;
        }

        long now = level.getGameTime();
        int duration = Math.max(20, Math.min(200, SoloMiningConfig.INSTANCE.bossIntroTicks));
        if (dungeon.bossIntroEndGameTime <= 0L) {
            dungeon.bossIntroEndGameTime = now + duration;
            DungeonBuilder.setBossGate(level, dungeon, false);

            for (ServerPlayer player : players) {
                applyBossIntroEffect(player, duration);
                level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 1.0F, 0.85F);
            }

            broadcastSystem(server, dungeon,
                    "solomining.system.boss_awakens.title",
                    "solomining.system.boss_awakens.message",
                    ChatFormatting.DARK_RED);
            markDirty();
            return true;
        }

        if (now >= dungeon.bossIntroEndGameTime) {
            dungeon.bossIntroPlayed = true;
            dungeon.bossIntroEndGameTime = 0L;

            for (ServerPlayer player : players) {
                level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.2F, 0.8F);
            }

            markDirty();
            return false;
        }

        // Ticks since the intro began, worked out from the stored end time. Example: duration 100,
        // end 5100 and now 5040 give 40, which is a heartbeat tick.
        long elapsed = now - (dungeon.bossIntroEndGameTime - duration);
        boolean heartbeat = elapsed % 20L == 0L;

        for (ServerPlayer player : players) {
            BlockPos pos = player.blockPosition();
            if (heartbeat) {
                level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.6F, 0.7F);
            }

            level.sendParticles(ParticleTypes.SCULK_SOUL, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, 3, 1.6D, 1.0D, 1.6D, 0.01D);
            if (!hasBossIntroEffect(player)) {
                // Remaining intro time, at least 1 tick, so a reapplied effect ends with the
                // intro.
                int remaining = (int) Math.max(1L, dungeon.bossIntroEndGameTime - now);
                applyBossIntroEffect(player, remaining);
            }
        }

        return true;
    }

    /**
     * Spawn count is 1, or for multi-boss 2 (3 from rank S); boss gates raise it to at least 2 and
     * special gates to at least 3. Empowered single bosses get power 2.0..3.0, all others 1.2,
     * times the gate factor. Each boss spawns near the boss room center, moved by -4..+4. If none
     * can be placed, a notice is sent and bossSpawned stays false, so the next tick tries again.
     */
    private static void spawnBosses(ServerLevel level, DungeonInstance dungeon, int readyPlayers) {
        int count = dungeon.bossVariant == BossVariant.MULTI_BOSS ? (dungeon.rank.score >= PortalRank.S.score ? 3 : 2) : 1;
        if (gateType(dungeon) == DungeonGateType.BOSS && count < 2) {
            count = 2;
        }
        if (gateType(dungeon) == DungeonGateType.S_STAR_SPECIAL && count < 3) {
            count = 3;
        }
        double bossPower = dungeon.bossVariant == BossVariant.SINGLE_EMPOWERED ? 2.0D + RANDOM.nextDouble() : 1.2D;
        int spawnedBosses = 0;
        BlockPos bossCenter = DungeonBuilder.bossRoom(dungeon);
        for (int i = 0; i < count; i++) {
            MobSpawn bossChoice = bossMonster(level, dungeon);

            if (bossChoice == null || bossChoice.mob == null) continue;
            Mob boss = bossChoice.mob;

            BlockPos pos = safeBossSpawn(level, dungeon, bossCenter.offset(RANDOM.nextInt(9) - 4, 0, RANDOM.nextInt(9) - 4));
            ensureDungeonSpawnPad(level, dungeon, pos);
            boss.teleportTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            boss.setYRot(RANDOM.nextFloat() * 360.0F);
            scaleMob(boss, dungeon.rank, readyPlayers, true, bossPower * gateType(dungeon).bossPowerMultiplier,
                    bossChoice.healthMultiplier,
                    bossChoice.damageMultiplier);
            equipDungeonMob(boss);
            markDungeonMobPersistent(boss);
            rememberSpawnChunk(dungeon, boss);
            dungeon.spawnedEntities.add(boss.getUUID());
            dungeon.bossEntities.add(boss.getUUID());
            if (level.addFreshEntity(boss)) {
                spawnedBosses++;
            } else {
                dungeon.spawnedEntities.remove(boss.getUUID());
                dungeon.bossEntities.remove(boss.getUUID());
            }
        }

        if (spawnedBosses <= 0) {
            broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.boss_spawn_failed").withStyle(ChatFormatting.RED));
            return;
        }

        // With the lock option on, the boss gate opens together with the spawn and players are
        // told.
        if (SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared) {
            DungeonBuilder.setBossGate(level, dungeon, false);
            broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.boss_room_open").withStyle(ChatFormatting.GOLD));
        }

        dungeon.bossSpawned = true;
        dungeon.remainingMonsters = spawnedBosses;

        announceBoss(level, dungeon);
        broadcastToDungeon(level.getServer(), dungeon, Component.translatable("solomining.msg.boss_appeared", bossVariantText(dungeon.bossVariant)).withStyle(ChatFormatting.RED));
        // The message depends on whether the darkness intro played before the spawn.
        if (dungeon.bossIntroPlayed) {
            broadcastSystem(level.getServer(), dungeon, "solomining.system.boss_arrived.title", "solomining.system.boss_arrived.message", ChatFormatting.RED);
        } else {
            broadcastSystem(level.getServer(), dungeon, "solomining.system.boss_gate_unlocked.title", "solomining.system.boss_gate_unlocked.message", ChatFormatting.RED);
        }
        DungeonHud.update(level.getServer(), dungeon);
        level.playSound(null, dungeon.dungeonPos.toBlockPos(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0F, 1.0F);
        markDirty();
    }

    /**
     * Sends a title with the first living boss's type name and a themed subtitle to players
     * inside: 10 ticks fade-in, 50 ticks shown, 20 ticks fade-out.
     */
    private static void announceBoss(ServerLevel level, DungeonInstance dungeon) {
        if (!SoloMiningConfig.INSTANCE.bossTitle) {
            return;
        }

        LivingEntity boss = primaryBoss(level, dungeon);
        if (boss == null) {
            return;
        }

        Component name = boss.getType().getDescription().copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        Component subtitle = Component.translatable("solomining.boss.subtitle", DungeonBuilder.theme(dungeon).display()).withStyle(ChatFormatting.GRAY);

        for (ServerPlayer player : playersInside(level.getServer(), dungeon)) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(name));
        }
    }

    /**
     * Marks the run completed, clears leftover mobs and tickets, places and fills the reward
     * chest, places the exit portal and finishes the HUD. lastBossPos falls back to the block
     * above the chest. Every online participant gets the clear messages, but advancements,
     * progress and 50 + 50 × rank score experience go only to those inside, which is 200 at score
     * 3.
     */
    private static void completeDungeon(MinecraftServer server, DungeonInstance dungeon) {
        if (gateType(dungeon) == DungeonGateType.RED && SoloMiningConfig.INSTANCE.redGateLocksExit) {
            broadcastToDungeon(server, dungeon, Component.translatable("solomining.msg.red_gate_opened").withStyle(ChatFormatting.GOLD));
        }
        dungeon.phase = DungeonPhase.COMPLETED;
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        clearRemainingDungeonEntities(level, dungeon);
        DungeonChunkTickets.release(level, dungeon);
        BlockPos rewardPos = DungeonBuilder.rewardChestPos(dungeon);
        DungeonBuilder.clearRewardChestSpace(level, dungeon);
        level.setBlock(rewardPos, Blocks.CHEST.defaultBlockState(), 3);
        DungeonBuilder.clearRewardChestSpace(level, dungeon);
        fillRewardChest(level, rewardPos, dungeon);
        DungeonBuilder.placeRewardExitPortal(level, dungeon);
        DungeonHud.complete(server, dungeon);

        if (dungeon.lastBossPos == null) {
            dungeon.lastBossPos = PosData.of(rewardPos.above());
        }

        boolean allSecrets = RunFeats.allSecretsFound(level, dungeon);
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            Msg.send(player, Component.translatable("solomining.msg.boss_defeated").withStyle(ChatFormatting.GREEN));
            sendSystemClear(player, dungeon);
            if (!isInsideInstance(player, dungeon)) continue;

            SoloMiningAdvancements.grant(player, SoloMiningAdvancements.FIRST_CLEAR);
            SoloMiningAdvancements.grantForRank(player, dungeon.rank.score);
            int points = HunterProgress.recordClear(player, dungeon, RunFeats.flawless(dungeon, player));
            RunAssist.summary(player, dungeon, level, points);
            RunFeats.award(player, dungeon, allSecrets);
            player.giveExperiencePoints(50 + (dungeon.rank.score * 50));
        }
        markDirty();
    }

    /**
     * Drives boss abilities when skills are enabled and participants are online. The phase follows
     * the lowest boss health fraction. The first call only schedules the first cast at half a
     * cooldown, at least 40 ticks. Later calls pick an ability and either telegraph it for the
     * configured ticks or cast it at once.
     */
    private static void tickBossSkills(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> players) {
        if (!SoloMiningConfig.INSTANCE.enableBossSkills || players.isEmpty()) return;

        long now = level.getGameTime();
        LivingEntity boss = primaryBoss(level, dungeon);
        BossPhase phase = BossPhase.fromHealthFraction(bossHealthFraction(level, dungeon));
        maybeEscalateBossPhase(level, dungeon, boss, phase);

        // While an ability is pending, nothing else happens until its time comes; it is then cast
        // with this tick's phase and boss. A stored name that no longer resolves is dropped.
        if (dungeon.pendingBossAbility != null) {
            if (now < dungeon.pendingBossAbilityGameTime) return;
            BossAbility pending = BossAbility.byName(dungeon.pendingBossAbility);
            dungeon.pendingBossAbility = null;
            dungeon.pendingBossAbilityGameTime = 0L;
            if (pending != null) {
                castBossAbility(level, dungeon, players, pending, phase, boss);
            }
            markDirty();
            return;
        }

        long cooldown = bossAbilityCooldown(dungeon, phase);
        // Zero means not yet scheduled, as after startDungeon resets it.
        if (dungeon.nextBossSkillGameTime <= 0L) {
            dungeon.nextBossSkillGameTime = now + Math.max(40L, cooldown / 2L);
            markDirty();
            return;
        }
        if (now < dungeon.nextBossSkillGameTime) return;

        Identifier bossKey = boss == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        // Only the mod's own entity types pass their path as the boss id; other bosses pass null.
        String bossId = bossKey != null && bossKey.getNamespace().equals("solomining")
                ? bossKey.getPath()
                : null;
        BossAbility ability = BossAbility.pick(DungeonBuilder.theme(dungeon), phase, dungeon.lastBossAbility, RANDOM, bossId);
        if (ability == null) return;

        dungeon.nextBossSkillGameTime = now + cooldown;
        int telegraph = Math.max(0, SoloMiningConfig.INSTANCE.bossAbilityTelegraphTicks);
        if (telegraph > 0) {
            dungeon.pendingBossAbility = ability.name();
            dungeon.pendingBossAbilityGameTime = now + telegraph;
            ability.telegraph(level, dungeon, players, boss);
        } else {
            castBossAbility(level, dungeon, players, ability, phase, boss);
        }
        markDirty();
    }

    /**
     * Targets a random player from the list, then records the ability as the last one cast.
     */
    private static void castBossAbility(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> players,
                                        BossAbility ability, BossPhase phase, LivingEntity boss) {
        if (players.isEmpty()) return;
        ServerPlayer target = players.get(RANDOM.nextInt(players.size()));
        ability.cast(new BossAbility.Ctx(level, dungeon, players, target, target.blockPosition(), boss,
                Math.max(1, players.size()), phase, RANDOM));
        dungeon.lastBossAbility = ability.name();
        dungeon.bossSkillCasts++;
        DungeonHud.update(level.getServer(), dungeon);
    }

    /**
     * Base cooldown = configured seconds × 20, minus 8 ticks per rank score, at least 80; then
     * scaled by the phase factor, at least 40. Example: 10 s at score 5 gives 200 - 40 = 160, and
     * a factor of 0.75 gives 120.
     */
    private static long bossAbilityCooldown(DungeonInstance dungeon, BossPhase phase) {
        long base = Math.max(80L, SoloMiningConfig.INSTANCE.bossSkillCooldownSeconds * 20L - (Math.max(0, dungeon.rank.score) * 8L));
        return Math.max(40L, Math.round(base * phase.cooldownMultiplier));
    }

    /**
     * First living tracked boss, or null when none is alive or loaded.
     */
    private static LivingEntity primaryBoss(ServerLevel level, DungeonInstance dungeon) {
        for (UUID entityId : dungeon.bossEntities) {
            if (level.getEntity(entityId) instanceof LivingEntity living && living.isAlive()) {
                return living;
            }
        }
        return null;
    }

    /**
     * Lowest health fraction among living bosses, or 1.0 when none qualify, so a multi-boss fight
     * escalates as soon as any one boss is low. Bosses with zero max health are skipped to avoid
     * dividing by zero.
     */
    private static double bossHealthFraction(ServerLevel level, DungeonInstance dungeon) {
        double lowest = 1.0D;
        for (UUID entityId : dungeon.bossEntities) {
            if (level.getEntity(entityId) instanceof LivingEntity living && living.isAlive() && !(living.getMaxHealth() <= 0.0F)) {
                lowest = Math.min(lowest, living.getHealth() / living.getMaxHealth());
            }
        }
        return lowest;
    }

    /**
     * Stores every phase change, but a change back to NORMAL or to a lower phase only updates the
     * name. A stronger phase gives the boss Strength and Speed for 600 ticks (level II in the
     * desperate phase) with particles and a sound, plus an announcement if enabled.
     */
    private static void maybeEscalateBossPhase(ServerLevel level, DungeonInstance dungeon, LivingEntity boss, BossPhase phase) {
        if (phase.name().equals(dungeon.bossPhase)) return;
        BossPhase previous = BossPhase.byName(dungeon.bossPhase);
        dungeon.bossPhase = phase.name();
        markDirty();

        if (phase == BossPhase.NORMAL) return;
        if (previous != null && !phase.atLeast(previous)) return;

        if (boss != null) {
            int amplifier = phase == BossPhase.DESPERATE ? 1 : 0;
            boss.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 600, amplifier));
            boss.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, amplifier));
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, boss.getX(), boss.getY() + 1.5D, boss.getZ(),
                    40, 1.5D, 1.0D, 1.5D, 0.02D);
            level.playSound(null, boss.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 1.4F, 0.7F);
        }

        if (SoloMiningConfig.INSTANCE.announceBossPhases) {
            broadcastSystem(level.getServer(), dungeon, phase.title(), phase.message(), phase.color);
        }
        // Brings the next skill forward to at most 40 ticks away; it never delays it.
        dungeon.nextBossSkillGameTime = Math.min(dungeon.nextBossSkillGameTime, level.getGameTime() + 40L);
    }

    /**
     * Base count (at least 1) plus one per extra player, +1 from S, +2 from S_PLUS and +2 more
     * from S_STAR, capped at 10. Example: base 2, three players and rank S_PLUS give 2 + 2 + 1 + 2
     * = 7.
     */
    static int bossSkillMinionCount(DungeonInstance dungeon, int readyPlayers) {
        int count = Math.max(1, SoloMiningConfig.INSTANCE.bossSkillMinionBaseCount) + Math.max(0, readyPlayers - 1);
        if (dungeon.rank.score >= PortalRank.S.score) count++;
        if (dungeon.rank.score >= PortalRank.S_PLUS.score) count += 2;
        if (dungeon.rank.score >= PortalRank.S_STAR.score) count += 2;
        return Math.min(10, count);
    }

    /**
     * Paints a round patch of radius r. For cells with dx² + dz² ≤ r² that pass
     * canPlaceBossHazard, the backing and the given floor are set below feet level. With
     * placeHazardInAir, the hazard block goes at feet level inside the diamond |dx| + |dz| ≤ r,
     * and with a 50% chance in the disc's outer corners. Example for r = 3: (2, 2) is inside the
     * disc (8 ≤ 9) but outside the diamond, so it is a coin flip.
     */
    static void placeBossHazardPatch(ServerLevel level, DungeonInstance dungeon, BlockPos center, int radius,
                                     BlockState floorState, BlockState hazardState, boolean placeHazardInAir) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                BlockPos feet = center.offset(dx, 0, dz);
                if (!canPlaceBossHazard(level, feet)) continue;
                level.setBlock(feet.below(2), backingForBossSkill(theme), 3);
                level.setBlock(feet.below(), floorState, 3);
                if (placeHazardInAir && (Math.abs(dx) + Math.abs(dz) <= radius || RANDOM.nextBoolean())) {
                    level.setBlock(feet, hazardState, 3);
                }
            }
        }
    }

    /**
     * Replaces the floor on a diamond band where |dx| + |dz| is r or r + 1, two cells wide,
     * without placing any hazard blocks.
     */
    static void placeBossHazardRing(ServerLevel level, DungeonInstance dungeon, BlockPos center, int radius,
                                    BlockState floorState) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int dist = Math.abs(dx) + Math.abs(dz);
                if (dist < radius || dist > radius + 1) continue;
                BlockPos feet = center.offset(dx, 0, dz);
                if (!canPlaceBossHazard(level, feet)) continue;
                level.setBlock(feet.below(2), backingForBossSkill(theme), 3);
                level.setBlock(feet.below(), floorState, 3);
            }
        }
    }

    private static BlockState backingForBossSkill(DungeonTheme theme) {
        return theme.palette().backing();
    }

    /**
     * Feet must be air, powder snow or cobweb, and the block below must be neither air nor
     * barrier, so open drops and barrier cells are skipped.
     */
    private static boolean canPlaceBossHazard(ServerLevel level, BlockPos feet) {
        BlockState current = level.getBlockState(feet);
        BlockState below = level.getBlockState(feet.below());
        if (below.isAir() || below.is(Blocks.BARRIER)) return false;
        return current.isAir() || current.is(Blocks.POWDER_SNOW) || current.is(Blocks.COBWEB);
    }

    /**
     * Summons minions from the regular monster choice near the center, moved by -4..+4, scaled
     * like normal mobs, tracked in spawnedEntities and shown with the emerge effect. Particles
     * mark the spot when at least one appeared.
     */
    static void summonBossSkillMinions(ServerLevel level, DungeonInstance dungeon, int readyPlayers, BlockPos center, int count) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            MobSpawn spawnChoice = randomMonster(level, dungeon);
            if (spawnChoice == null || spawnChoice.mob == null) continue;
            Mob mob = spawnChoice.mob;
            BlockPos spawn = safeGroupSpawn(level, dungeon, center.offset(RANDOM.nextInt(9) - 4, 0,
                    RANDOM.nextInt(9) - 4));
            ensureDungeonSpawnPad(level, dungeon, spawn);
            mob.teleportTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
            mob.setYRot(RANDOM.nextFloat() * 360.0F);
            scaleMob(mob, dungeon.rank, readyPlayers, false, 1.15D,
                    spawnChoice.healthMultiplier * normalHealthGateMultiplier(dungeon),
                    spawnChoice.damageMultiplier * normalDamageGateMultiplier(dungeon));
            equipDungeonMob(mob);
            markDungeonMobPersistent(mob);
            rememberSpawnChunk(dungeon, mob);
            dungeon.spawnedEntities.add(mob.getUUID());
            if (level.addFreshEntity(mob)) {
                CreatureFx.emerge(level, mob);
                spawned++;
            } else {
                dungeon.spawnedEntities.remove(mob.getUUID());
            }
        }
        if (spawned > 0) {
            level.sendParticles(ParticleTypes.ENCHANT, center.getX() + 0.5D, center.getY() + 1.0D,
                    center.getZ() + 0.5D, 28, 3.0D, 1.0D, 3.0D, 0.04D);
        }
    }

    /**
     * Variant for one fixed entity type, moved by -3..+3, with no custom factors and no equipment
     * step.
     */
    static void summonBossSkillMinionsOf(ServerLevel level, DungeonInstance dungeon, int readyPlayers,
                                         BlockPos center, int count, EntityType<? extends Mob> type) {
        for (int i = 0; i < count; i++) {
            Mob mob = type.create(level, EntitySpawnReason.TRIGGERED);
            if (mob == null) continue;
            BlockPos spawn = safeGroupSpawn(level, dungeon, center.offset(RANDOM.nextInt(7) - 3, 0,
                    RANDOM.nextInt(7) - 3));
            ensureDungeonSpawnPad(level, dungeon, spawn);
            mob.teleportTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
            mob.setYRot(RANDOM.nextFloat() * 360.0F);
            scaleMob(mob, dungeon.rank, readyPlayers, false, 1.0D,
                    normalHealthGateMultiplier(dungeon), normalDamageGateMultiplier(dungeon));
            markDungeonMobPersistent(mob);
            rememberSpawnChunk(dungeon, mob);
            dungeon.spawnedEntities.add(mob.getUUID());
            if (level.addFreshEntity(mob)) {
                CreatureFx.emerge(level, mob);
            } else {
                dungeon.spawnedEntities.remove(mob.getUUID());
            }
        }
    }

    /**
     * Creates a mini-boss-style mob at pos but does not add it to the world or track it; the
     * caller must do that. Scale is reset to 1.0, overriding the 1.5 that miniBossMonster gives
     * elite creatures. Health and damage use the mini boss config factors without gate factors.
     * Returns null when no mob can be created.
     */
    static Mob createCaveGuardian(ServerLevel level, DungeonInstance dungeon, BlockPos pos) {
        MobSpawn choice = miniBossMonster(level, dungeon);
        if (choice == null || choice.mob == null) return null;
        Mob mob = choice.mob;
        AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
        if (scale != null) scale.setBaseValue(1.0D);
        mob.teleportTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        scaleMob(mob, dungeon.rank, Math.max(1, onlineParticipants(level.getServer(), dungeon).size()),
                false, 1.0D,
                SoloMiningConfig.INSTANCE.miniBossHealthMultiplier * choice.healthMultiplier,
                SoloMiningConfig.INSTANCE.miniBossDamageMultiplier * choice.damageMultiplier);
        equipDungeonMob(mob);
        markDungeonMobPersistent(mob);
        return mob;
    }

    /**
     * Creates an untracked regular monster at pos with the caller's extra health and damage
     * factors; adding and tracking are left to the caller.
     */
    static Mob createSecretMonster(ServerLevel level, DungeonInstance dungeon, BlockPos pos,
                                   double healthMultiplier, double damageMultiplier) {
        MobSpawn choice = randomMonster(level, dungeon);
        if (choice == null || choice.mob == null) return null;
        Mob mob = choice.mob;
        mob.teleportTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        scaleMob(mob, dungeon.rank, Math.max(1, onlineParticipants(level.getServer(), dungeon).size()),
                false, 1.0D, healthMultiplier * choice.healthMultiplier, damageMultiplier * choice.damageMultiplier);
        equipDungeonMob(mob);
        markDungeonMobPersistent(mob);
        return mob;
    }

    /**
     * Discards every tracked mob that is still alive, plus the secret loot mobs, then clears the
     * three tracking lists.
     */
    private static void clearRemainingDungeonEntities(ServerLevel level, DungeonInstance dungeon) {
        for (UUID entityId : new ArrayList<>(dungeon.spawnedEntities)) {
            Entity entity = level.getEntity(entityId);
            if (entity != null && entity.isAlive()) {
                entity.discard();
            }
        }

        DungeonSecrets.discardLootMobs(level, dungeon);
        dungeon.spawnedEntities.clear();
        dungeon.miniBossEntities.clear();
        dungeon.bossEntities.clear();
    }

    /**
     * Choice order: a custom mob from CustomDungeonMobs with its own factors; otherwise, with gate
     * creatures on, the configured share of picks (0.3 means 30%) comes from the theme's native
     * creatures for the rank; otherwise a random type from the theme pool. The returned mob may be
     * null, and callers skip that case.
     */
    private static MobSpawn randomMonster(ServerLevel level, DungeonInstance dungeon) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        Optional<CustomDungeonMobs.SpawnChoice> custom =
                CustomDungeonMobs.createNormal(level, theme, dungeon.rank, RANDOM);
        if (custom.isPresent()) {
            CustomDungeonMobs.SpawnChoice choice = custom.get();
            return new MobSpawn(choice.mob, choice.healthMultiplier, choice.damageMultiplier);
        }

        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (config.gateCreatures && RANDOM.nextDouble() < config.gateCreatureShare) {
            List<EntityType<? extends Mob>> natives = ModEntities.creaturesFor(theme, dungeon.rank);
            Mob creature = natives.get(RANDOM.nextInt(natives.size())).create(level, EntitySpawnReason.TRIGGERED);
            if (creature != null) {
                return new MobSpawn(creature, 1.0D, 1.0D);
            }
        }

        List<EntityType<? extends Mob>> pool = theme.spawns().pool();
        Mob mob = pool.get(RANDOM.nextInt(pool.size())).create(level, EntitySpawnReason.TRIGGERED);
        return new MobSpawn(mob, 1.0D, 1.0D);
    }

    /**
     * With elite creatures on, a random native of the theme at 1.5× scale. Otherwise the theme's
     * high mini boss from rank S, or the low one below it. The mob may be null.
     */
    private static MobSpawn miniBossMonster(ServerLevel level, DungeonInstance dungeon) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        if (SoloMiningConfig.INSTANCE.eliteCreatures) {
            List<EntityType<? extends Mob>> natives = ModEntities.nativesOf(theme);
            Mob elite = natives.get(RANDOM.nextInt(natives.size())).create(level, EntitySpawnReason.TRIGGERED);
            if (elite != null) {
                AttributeInstance scale = elite.getAttribute(Attributes.SCALE);
                if (scale != null) {
                    scale.setBaseValue(1.5D);
                }
                return new MobSpawn(elite, 1.0D, 1.0D);
            }
        }

        EntityType<? extends Mob> type = dungeon.rank.score >= PortalRank.S.score
                ? theme.spawns().miniBossHigh()
                : theme.spawns().miniBossLow();
        return new MobSpawn(type.create(level, EntitySpawnReason.TRIGGERED), 1.0D, 1.0D);
    }

    /**
     * A custom boss first. Then, with gate bosses on, the theme ruler picked from the instance id,
     * the same index applyTestChoices aims for. Otherwise the theme's default boss type.
     */
    private static MobSpawn bossMonster(ServerLevel level, DungeonInstance dungeon) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        Optional<CustomDungeonMobs.SpawnChoice> custom =
                CustomDungeonMobs.createBoss(level, theme, dungeon.rank, RANDOM);
        if (custom.isPresent()) {
            CustomDungeonMobs.SpawnChoice choice = custom.get();
            return new MobSpawn(choice.mob, choice.healthMultiplier, choice.damageMultiplier);
        }

        if (SoloMiningConfig.INSTANCE.gateBosses) {
            List<EntityType<GateBoss>> rulers = ModEntities.bossesOf(theme);
            int pick = (int) Math.floorMod(
                    dungeon.id.getLeastSignificantBits() >>> 7, (long) rulers.size());
            Mob own = rulers.get(pick).create(level, EntitySpawnReason.TRIGGERED);
            if (own != null) {
                return new MobSpawn(own, 1.0D, 1.0D);
            }
        }

        Mob mob = theme.spawns().boss().create(level, EntitySpawnReason.TRIGGERED);
        return new MobSpawn(mob, 1.0D, 1.0D);
    }

    /**
     * Sets max health and attack damage from rank factors. Damage starts at the rank factor plus a
     * party bonus per extra player; S_PLUS and S_STAR add fixed amounts to both; the companions
     * integration adds its bonuses. Global multipliers (at least 0.05) follow, then boss factors
     * for bosses, then the extra factors. Max health becomes the mob's own max health × factor and
     * the mob is healed to full; attack becomes 3 × damage, at least 2.5. Example: a 20-health mob
     * at factor 1.5 gets 30, and damage 1.15 gives attack 3.45.
     */
    private static void scaleMob(Mob mob, PortalRank rank, int readyPlayers, boolean boss, double bossMultiplier,
                                 double healthExtraMultiplier, double damageExtraMultiplier) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        double damage = rank.damageMultiplier;
        damage += Math.max(0, readyPlayers - 1) * config.partyDamageBonusPerReadyPlayer;

        double health = rank.healthMultiplier;
        if (rank.score >= PortalRank.S_PLUS.score) {
            damage += 0.85D;
            health += 1.90D;
        }
        if (rank.score >= PortalRank.S_STAR.score) {
            damage += 1.35D;
            health += 3.10D;
        }

        if (LoyalCompanionsCompat.isLoaded() && config.loyalCompanionsIntegration) {
            damage += config.loyalCompanionMonsterDamageBonus;
            health += config.loyalCompanionMonsterHealthBonus;
        }

        damage *= Math.max(0.05D, config.globalMonsterDamageMultiplier);
        health *= Math.max(0.05D, config.globalMonsterHealthMultiplier);

        boolean worldBossEntity = boss && WorldBossesCompat.isWorldBossEntity(mob);
        if (boss) {
            if (worldBossEntity) {
                // World-Boss-Monster: eigener Dungeon-Multiplikator, der Boss-Faktor wirkt nur abgeschwächt (Wurzel).
                double softenedVariant = Math.max(0.75D, Math.sqrt(Math.max(0.75D, bossMultiplier)));
                // Example: a boss factor of 2.5 is softened to √2.5 ≈ 1.58, while 0.5 is raised to
                // 0.75 before the root and ends at √0.75 ≈ 0.87.
                damage *= Math.max(0.05D, config.worldBossDungeonBossDamageMultiplier) * softenedVariant;
                health *= Math.max(0.05D, config.worldBossDungeonBossHealthMultiplier) * softenedVariant;
            } else {
                damage *= Math.max(0.05D, config.dungeonBossDamageMultiplier) * bossMultiplier;
                health *= Math.max(0.05D, config.dungeonBossHealthMultiplier) * bossMultiplier;
            }
        }

        health *= Math.max(0.05D, healthExtraMultiplier);
        damage *= Math.max(0.05D, damageExtraMultiplier);

        double baseHealth = Math.max(1.0D, mob.getMaxHealth());
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(baseHealth * health);
        mob.setHealth(mob.getMaxHealth());

        // Mobs without an attack damage attribute only get the health change.
        if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(2.5D, 3.0D * damage));
        }
    }

    /**
     * Throttles the warning to one per cooldown per player, at least 1 second (20 ticks).
     */
    private static void maybeSendArmorLockMessage(MinecraftServer server, ServerPlayer player) {
        long now = server.getTickCount();
        long next = NEXT_ARMOR_LOCK_MESSAGE_TICK.getOrDefault(player.getUUID(), 0L);
        if (now < next) {
            return;
        }

        NEXT_ARMOR_LOCK_MESSAGE_TICK.put(
                player.getUUID(),
                now + Math.max(1, SoloMiningConfig.INSTANCE.armorLockMessageCooldownSeconds) * 20L
        );

        Msg.warn(player, Component.translatable("solomining.msg.armor_locked"));
    }

    /**
     * Every running tick, each living tracked mob has its fire cleared and gets a random online
     * participant as target. With nobody online, only the fire is cleared.
     */
    private static void retargetDungeonMobs(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> players) {
        for (UUID entityId : dungeon.spawnedEntities) {
            Entity entity = level.getEntity(entityId);
            if (entity instanceof Mob mob && mob.isAlive()) {
                keepDungeonMobFromBurning(mob);
                if (players.isEmpty()) {
                    continue;
                }

                ServerPlayer target = players.get(RANDOM.nextInt(players.size()));
                mob.setTarget(target);
            }
        }
    }

    /**
     * Skeletons and strays get a bow. Types that burn in sunlight get a carved pumpkin helmet with
     * zero drop chance. Fire is then cleared.
     */
    private static void equipDungeonMob(Mob mob) {
        if (mob.getType() == EntityTypes.SKELETON || mob.getType() == EntityTypes.STRAY) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }

        // Ein Kürbis auf dem Kopf schützt vor Sonnenbrand; er wird beim Tod nicht fallen gelassen.
        if (burnsInSunlight(mob)) {
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            setEquipmentDropChanceZero(mob, EquipmentSlot.HEAD);
        }
        keepDungeonMobFromBurning(mob);
    }

    private static boolean burnsInSunlight(Mob mob) {
        EntityType<?> type = mob.getType();
        return type == EntityTypes.ZOMBIE
                || type == EntityTypes.SKELETON
                || type == EntityTypes.STRAY
                || type == EntityTypes.DROWNED;
    }

    private static void keepDungeonMobFromBurning(Entity entity) {
        // Aufruf per Reflexion; fehlt eine Methode, wird sie stillschweigend übersprungen.
        try {
            entity.getClass().getMethod("clearFire").invoke(entity);
        } catch (Throwable ignored) {
        }
        try {
            entity.getClass().getMethod("setRemainingFireTicks", int.class).invoke(entity, 0);
        } catch (Throwable ignored) {
        }
    }

    private static void setEquipmentDropChanceZero(Mob mob, EquipmentSlot slot) {
        try {
            mob.getClass().getMethod("setDropChance", EquipmentSlot.class, float.class).invoke(mob, slot, 0.0F);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets clear weather for 6000 ticks with no rain and no thunder through setWeatherParameters;
     * the call is reflective, so a missing method is ignored.
     */
    private static void keepWeatherClear(ServerLevel level) {
        if (level == null || !SoloMiningConfig.INSTANCE.keepDungeonWeatherClear) {
            return;
        }

        try {
            level.getClass().getMethod("setWeatherParameters", int.class, int.class, boolean.class, boolean.class)
                    .invoke(level, 6000, 0, false, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills the mini boss chest in a fixed order: key fragments, essence stones and coins scaled
     * by rank (rank at least 1), a dungeon core from rank A, theme progression loot, "elite"
     * config loot, and the configured extra rolls while free slots remain. Example at score 3: 2
     * fragments, 9 stones, 16 coins.
     */
    private static void fillMiniBossRewardChest(ServerLevel level, BlockPos rewardPos, DungeonInstance dungeon) {
        if (!(level.getBlockEntity(rewardPos) instanceof ChestBlockEntity chest)) {
            return;
        }

        int rank = Math.max(1, dungeon.rank.score);
        int[] slot = {0};
        addRewardStack(chest, slot, new ItemStack(ModItems.GATE_KEY_FRAGMENT, 1 + Math.max(0, rank / 2)));
        addRewardStack(chest, slot, new ItemStack(ModItems.ESSENCE_STONE, 3 + (rank * 2)));
        addRewardStack(chest, slot, new ItemStack(ModItems.HUNTER_COIN, 4 + (rank * 4)));
        if (rank >= PortalRank.A.score) {
            addRewardStack(chest, slot, new ItemStack(ModItems.DUNGEON_CORE, 1));
        }
        addThemeProgressionLoot(chest, slot, dungeon, rank);

        for (ItemStack extra : LootConfig.roll(level, dungeon, "elite")) {
            addRewardStack(chest, slot, extra);
        }
        for (int i = 0; i < SoloMiningConfig.INSTANCE.miniBossExtraLootRolls && slot[0] < chest.getContainerSize(); i++) {
            addBonusRewardRoll(chest, slot, dungeon, rank);
        }
    }

    /**
     * Fills the boss chest: base stacks scaled by rank, rank-gated extras, theme loot, a dungeon
     * core from S, gate-type loot, "boss" config loot (twice for jackpots) and, with enhanced
     * loot, bonus rolls. Every stack goes through addRewardStack, so this order decides what is
     * lost once the chest is full.
     */
    private static void fillRewardChest(ServerLevel level, BlockPos rewardPos, DungeonInstance dungeon) {
        if (!(level.getBlockEntity(rewardPos) instanceof ChestBlockEntity chest)) {
            return;
        }

        int rank = dungeon.rank.score;
        int[] slot = {0};
        addRewardStack(chest, slot, new ItemStack(ModItems.ESSENCE_STONE, 6 + rank * 5));
        addRewardStack(chest, slot, new ItemStack(ModItems.MANA_CRYSTAL, 3 + rank * 3));
        addRewardStack(chest, slot, new ItemStack(ModItems.HUNTER_COIN, 8 + rank * 6));
        addRewardStack(chest, slot, new ItemStack(Items.EXPERIENCE_BOTTLE, 6 + rank * 4));

        // Fragments are guaranteed from rank C and otherwise depend on the configured chance. The
        // count is rank / 2 plus 0 or 1, at least 1.
        if (rank >= PortalRank.C.score || RANDOM.nextDouble() < SoloMiningConfig.INSTANCE.gateFragmentDropChance) {
            addRewardStack(chest, slot, new ItemStack(ModItems.GATE_FRAGMENT, Math.max(1, rank / 2 + RANDOM.nextInt(2))));
        }
        if (rank >= PortalRank.B.score) {
            addRewardStack(chest, slot, new ItemStack(Items.GOLD_INGOT, 4 + rank * 2));
        }
        if (rank >= PortalRank.A.score) {
            addRewardStack(chest, slot, new ItemStack(Items.DIAMOND, 1 + rank));
        }
        if (rank >= PortalRank.S.score) {
            addRewardStack(chest, slot, new ItemStack(Items.NETHERITE_SCRAP, Math.max(1, rank - 4)));
        }
        if (rank >= PortalRank.S_PLUS.score) {
            addRewardStack(chest, slot, new ItemStack(Items.ECHO_SHARD, 2 + RANDOM.nextInt(3)));
        }
        if (rank >= PortalRank.S_PLUS.score && RANDOM.nextDouble() < SoloMiningConfig.INSTANCE.bossCoreDropChanceSPlus) {
            addRewardStack(chest, slot, new ItemStack(ModItems.BOSS_CORE, 1));
        }
        if (rank >= PortalRank.S_STAR.score) {
            addRewardStack(chest, slot, new ItemStack(Items.NETHER_STAR, 1));
            addRewardStack(chest, slot, new ItemStack(ModItems.BOSS_CORE, 1));
        }

        addThemeRewardLoot(chest, slot, dungeon, rank);
        addThemeProgressionLoot(chest, slot, dungeon, rank);

        if (rank >= PortalRank.S.score) {
            addRewardStack(chest, slot, new ItemStack(ModItems.DUNGEON_CORE, 1));
        }
        addGateTypeRewardLoot(chest, slot, dungeon, rank);

        for (ItemStack extra : LootConfig.roll(level, dungeon, "boss")) {
            addRewardStack(chest, slot, extra);
        }
        if (dungeon.jackpot) {
            for (ItemStack extra : LootConfig.roll(level, dungeon, "boss")) {
                addRewardStack(chest, slot, extra);
            }
        }

        if (SoloMiningConfig.INSTANCE.enhancedRewardLoot) {
            // Rolls = max(1, rank × per-rank) plus the gate bonus, then ×1.5 for gold rush, ×2 for
            // jackpots, and the treasure or special gate multipliers. Example: rank 3 with 2 per
            // rank gives 6, gold rush makes it 9, and a jackpot 18.
            int rolls = Math.max(1, rank * Math.max(1, SoloMiningConfig.INSTANCE.bonusLootRollsPerRank))
                    + gateType(dungeon).bonusLootRolls;
            if (GateAffix.has(dungeon, GateAffix.GOLD_RUSH)) rolls = (int) Math.round(rolls * 1.5D);
            if (dungeon.jackpot) rolls *= 2;
            if (gateType(dungeon) == DungeonGateType.TREASURE) {
                rolls = (int) Math.round(rolls * SoloMiningConfig.INSTANCE.treasureGateLootMultiplier);
            }
            if (gateType(dungeon) == DungeonGateType.S_STAR_SPECIAL) {
                rolls = (int) Math.round(rolls * SoloMiningConfig.INSTANCE.specialGateLootMultiplier);
            }
            for (int i = 0; i < rolls && slot[0] < chest.getContainerSize(); i++) {
                addBonusRewardRoll(chest, slot, dungeon, rank);
            }
        }
    }

    /**
     * Extra loot by gate type; normal and any other types add nothing.
     */
    private static void addGateTypeRewardLoot(ChestBlockEntity chest, int[] slot, DungeonInstance dungeon, int rank) {
        switch (gateType(dungeon)) {
            case TREASURE -> {
                addRewardStack(chest, slot, new ItemStack(ModItems.HUNTER_COIN, 8 + rank * 3));
                addRewardStack(chest, slot, new ItemStack(ModItems.GATE_FRAGMENT, 1 + Math.max(1, rank / 2)));
                if (rank >= PortalRank.A.score) {
                    addRewardStack(chest, slot, new ItemStack(Items.DIAMOND, 1 + RANDOM.nextInt(2)));
                }
            }
            case BOSS -> {
                if (rank >= PortalRank.S_PLUS.score) {
                    addRewardStack(chest, slot, new ItemStack(ModItems.BOSS_CORE, 1));
                }
                if (rank >= PortalRank.S.score) {
                    addRewardStack(chest, slot, new ItemStack(ModItems.DUNGEON_CORE, 1));
                }
            }
            case ELITE -> addRewardStack(chest, slot, new ItemStack(ModItems.GATE_KEY_FRAGMENT, 1 + Math.max(0, rank / 3)));
            case RED -> {
                addRewardStack(chest, slot, new ItemStack(ModItems.GATE_KEY_FRAGMENT, 1 + Math.max(1, rank / 2)));
                if (rank >= PortalRank.S.score) {
                    addRewardStack(chest, slot, new ItemStack(ModItems.DUNGEON_CORE, 1));
                }
            }
            case S_STAR_SPECIAL -> {
                addRewardStack(chest, slot, new ItemStack(ModItems.BOSS_CORE, 1));
                addRewardStack(chest, slot, new ItemStack(ModItems.DUNGEON_CORE, 1));
                addRewardStack(chest, slot, new ItemStack(ModItems.GATE_KEY_FRAGMENT, 3));
                addRewardStack(chest, slot, new ItemStack(Items.NETHER_STAR, 1));
            }
            default -> {
            }
        }
    }

    /**
     * Count = base + rank / divisor, with the divisor at least 1. Example: base 2, divisor 3 and
     * rank 5 give 3.
     */
    private static void addThemeProgressionLoot(ChestBlockEntity chest, int[] slot, DungeonInstance dungeon, int rank) {
        DungeonTheme.Loot loot = DungeonBuilder.theme(dungeon).loot();
        int count = loot.progressionBase() + Math.max(0, rank / Math.max(1, loot.progressionRankDivisor()));
        addRewardStack(chest, slot, new ItemStack(loot.progression(), count));
    }

    /**
     * One stack per bulk line, sized base + perRank × rank.
     */
    private static void addThemeRewardLoot(ChestBlockEntity chest, int[] slot, DungeonInstance dungeon, int rank) {
        for (DungeonTheme.LootLine line : DungeonBuilder.theme(dungeon).loot().bulk()) {
            addRewardStack(chest, slot, new ItemStack(line.item(), line.base() + line.perRank() * rank));
        }
    }

    /**
     * One weighted roll out of 100: 0-23 essence stones, 24-43 mana crystals, 44-61 coins, 62-73
     * emeralds, 74-83 redstone, 84-91 diamonds, otherwise netherite scrap. The last three need the
     * listed rank; a roll whose branch is rank-locked falls through to later branches and ends at
     * theme bulk loot.
     */
    private static void addBonusRewardRoll(ChestBlockEntity chest, int[] slot, DungeonInstance dungeon, int rank) {
        int roll = RANDOM.nextInt(100);
        if (roll < 24) {
            addRewardStack(chest, slot, new ItemStack(ModItems.ESSENCE_STONE, 1 + RANDOM.nextInt(2 + Math.max(1, rank))));
        } else if (roll < 44) {
            addRewardStack(chest, slot, new ItemStack(ModItems.MANA_CRYSTAL, 1 + RANDOM.nextInt(1 + Math.max(1, rank / 2))));
        } else if (roll < 62) {
            addRewardStack(chest, slot, new ItemStack(ModItems.HUNTER_COIN, 2 + RANDOM.nextInt(4 + rank)));
        } else if (roll < 74) {
            addRewardStack(chest, slot, new ItemStack(Items.EMERALD, 1 + RANDOM.nextInt(2 + rank)));
        } else if (roll < 84 && rank >= PortalRank.B.score) {
            addRewardStack(chest, slot, new ItemStack(Items.REDSTONE, 4 + RANDOM.nextInt(8)));
        } else if (roll < 92 && rank >= PortalRank.A.score) {
            addRewardStack(chest, slot, new ItemStack(Items.DIAMOND, 1 + RANDOM.nextInt(2)));
        } else if (rank >= PortalRank.S.score) {
            addRewardStack(chest, slot, new ItemStack(Items.NETHERITE_SCRAP, 1));
        } else {
            addThemeRewardLoot(chest, slot, dungeon, rank);
        }
    }

    /**
     * Puts the stack in the next empty slot at or after the cursor and moves the cursor past it.
     * Stacks larger than the item's max stack size are cut, so 70 of an item that stacks to 64
     * become 64. With a full chest the stack is silently dropped; empty stacks are ignored.
     */
    private static void addRewardStack(ChestBlockEntity chest, int[] slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        while (slot[0] < chest.getContainerSize() && !chest.getItem(slot[0]).isEmpty()) {
            slot[0]++;
        }

        if (slot[0] >= chest.getContainerSize()) {
            return;
        }

        int max = Math.max(1, stack.getMaxStackSize());
        stack.setCount(Math.min(stack.getCount(), max));
        chest.setItem(slot[0]++, stack);
    }

    /**
     * Re-acquired on every running tick, matching the release in tickRunning when nobody is
     * inside.
     */
    private static void keepDungeonChunksLoaded(ServerLevel level, DungeonInstance dungeon) {
        DungeonChunkTickets.acquire(level, dungeon);
    }

    /**
     * Once every 20 game ticks, sends 24 theme particles spread 18 blocks around a point 3 blocks
     * above the arena anchor.
     */
    private static void spawnAmbientThemeParticles(ServerLevel level, DungeonInstance dungeon) {
        if (dungeon.dungeonPos == null || level.getGameTime() % 20L != 0L) return;
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        BlockPos center = dungeon.dungeonPos.toBlockPos();
        level.sendParticles(theme.ambientParticle, center.getX() + 0.5D, center.getY() + 3.0D, center.getZ() + 0.5D,
                24, 18.0D, 2.0D, 18.0D, 0.01D);
    }

    private static BlockPos randomArenaPos(BlockPos center, int radius) {
        return center.offset(RANDOM.nextInt(radius * 2 + 1) - radius, 0, RANDOM.nextInt(radius * 2 + 1) - radius);
    }

    /**
     * Two panels at the start of a run: the quest, which mentions the elite when a mini boss is
     * required, and the objective with gate type, rank, theme and monster target. Skipped when
     * system messages are off.
     */
    private static void sendSystemQuestStart(ServerPlayer player, DungeonInstance dungeon) {
        if (!SoloMiningConfig.INSTANCE.enableSoloLevelingSystemMessages) return;
        Msg.custom(player,
                Component.translatable("solomining.system.quest.title", gateType(dungeon).display())
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.translatable(dungeon.miniBossRequired
                                ? "solomining.system.quest.message_elite"
                                : "solomining.system.quest.message")
                        .withStyle(ChatFormatting.GRAY),
                Msg.KIND_SYSTEM);

        Msg.custom(player,
                Component.translatable("solomining.system.objective.title")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("solomining.system.objective.message",
                                gateType(dungeon).display().copy().withStyle(ChatFormatting.BOLD),
                                Component.translatable("solomining.hud.rank", dungeon.rank.displayName()).withStyle(dungeon.rank.formatting, ChatFormatting.BOLD),
                                DungeonBuilder.theme(dungeon).display(),
                                dungeon.targetMonsterCount)
                        .withStyle(ChatFormatting.WHITE),
                Msg.KIND_INFO);
    }

    private static void sendSystemClear(ServerPlayer player, DungeonInstance dungeon) {
        if (!SoloMiningConfig.INSTANCE.enableSoloLevelingSystemMessages) return;
        Msg.custom(player,
                Component.translatable("solomining.system.clear.title")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                Component.translatable("solomining.system.clear.message")
                        .withStyle(ChatFormatting.GRAY),
                Msg.KIND_SUCCESS);
    }

    /**
     * Sends a styled title and text to every online participant, only when system messages are
     * enabled.
     */
    static void broadcastSystem(MinecraftServer server, DungeonInstance dungeon, Component title, Component text, ChatFormatting color) {
        if (!SoloMiningConfig.INSTANCE.enableSoloLevelingSystemMessages) return;
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            Msg.custom(player,
                    title.copy().withStyle(color, ChatFormatting.BOLD),
                    text.copy().withStyle(ChatFormatting.GRAY),
                    Msg.KIND_SYSTEM);
        }
    }

    static void broadcastSystem(MinecraftServer server, DungeonInstance dungeon, String titleKey, String textKey, ChatFormatting color) {
        broadcastSystem(server,
                dungeon,
                Component.translatable(titleKey),
                Component.translatable(textKey),
                color);
    }

    /**
     * Gate type that tolerates null, defaulting to NORMAL.
     */
    private static DungeonGateType gateType(DungeonInstance dungeon) {
        return dungeon == null || dungeon.gateType == null ? DungeonGateType.NORMAL : dungeon.gateType;
    }

    /**
     * Gate-type factor for normal mobs; red gates multiply in their configured factor.
     */
    private static double normalHealthGateMultiplier(DungeonInstance dungeon) {
        double value = gateType(dungeon).normalHealthMultiplier;
        if (gateType(dungeon) == DungeonGateType.RED) value *= SoloMiningConfig.INSTANCE.redGateMonsterHealthMultiplier;
        return value;
    }

    private static double normalDamageGateMultiplier(DungeonInstance dungeon) {
        double value = gateType(dungeon).normalDamageMultiplier;
        if (gateType(dungeon) == DungeonGateType.RED) value *= SoloMiningConfig.INSTANCE.redGateMonsterDamageMultiplier;
        return value;
    }

    /**
     * Mini boss factors build on the normal ones: elite gates apply ×1.25 health and ×1.18 damage,
     * red gates ×1.15 and ×1.12. Example: a red normal health factor of 1.5 becomes 1.725.
     */
    private static double miniBossHealthGateMultiplier(DungeonInstance dungeon) {
        double value = normalHealthGateMultiplier(dungeon);
        if (gateType(dungeon) == DungeonGateType.ELITE) value *= 1.25D;
        if (gateType(dungeon) == DungeonGateType.RED) value *= 1.15D;
        return value;
    }

    private static double miniBossDamageGateMultiplier(DungeonInstance dungeon) {
        double value = normalDamageGateMultiplier(dungeon);
        if (gateType(dungeon) == DungeonGateType.ELITE) value *= 1.18D;
        if (gateType(dungeon) == DungeonGateType.RED) value *= 1.12D;
        return value;
    }

    /**
     * Inclusive range; an empty or inverted range returns min. Example: 2..4 yields 2, 3 or 4.
     */
    private static int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }

        return min + RANDOM.nextInt((max - min) + 1);
    }

    /**
     * Ready players who are online; offline ones are skipped.
     */
    private static List<ServerPlayer> onlineReadyPlayers(MinecraftServer server, DungeonInstance dungeon) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID id : dungeon.readyPlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                result.add(player);
            }
        }

        return result;
    }

    /**
     * Participants who are online, in list order.
     */
    private static List<ServerPlayer> onlineParticipants(MinecraftServer server, DungeonInstance dungeon) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                result.add(player);
            }
        }

        return result;
    }

    private static void broadcastToDungeon(MinecraftServer server, DungeonInstance dungeon, Component message) {
        for (ServerPlayer player : onlineParticipants(server, dungeon)) {
            Msg.send(player, message);
        }
    }

    private static Component bossVariantText(BossVariant variant) {
        return Component.translatable(variant == BossVariant.MULTI_BOSS
                ? "solomining.boss_variant.multi"
                : "solomining.boss_variant.empowered");
    }

    /**
     * Writes the state at most every 200 ticks (10 s at 20 ticks per second) and only when dirty,
     * so many markDirty calls in a row lead to a single save.
     */
    private static void maybeSave(MinecraftServer server) {
        if (!dirty) {
            return;
        }

        long tick = server.getTickCount();
        if (tick - lastSaveTick < 200L) {
            return;
        }

        StateStorage.save(server, state);
        dirty = false;
        lastSaveTick = tick;
    }

    /**
     * Pairs a created mob, which may be null, with the health and damage factors of its source;
     * vanilla and mod choices use 1.0.
     */
    private static final class MobSpawn {
        private final Mob mob;
        private final double healthMultiplier;
        private final double damageMultiplier;

        private MobSpawn(Mob mob, double healthMultiplier, double damageMultiplier) {
            this.mob = mob;
            this.healthMultiplier = healthMultiplier;
            this.damageMultiplier = damageMultiplier;
        }
    }
}
