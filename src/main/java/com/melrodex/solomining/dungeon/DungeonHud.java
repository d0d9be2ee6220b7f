/*
 * Shows each dungeon's progress to its participants in one of two ways, chosen from config on
 * every call: a vanilla server boss bar, or a custom payload sent over the mod's network channel.
 * update builds the title, theme, status, timer and progress lines from DungeonInstance state,
 * adds the health of the weakest living boss, and hands the result to broadcast. broadcast sends
 * it only to participants who are online and inside this instance. Two static maps hold the shared
 * state: one boss bar per dungeon id, and the last payload sent to each player, so unchanged
 * payloads are not resent. removePlayer, removeDungeon, forget and clearAll tear that state down.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.network.DungeonHudPayload;
import com.melrodex.solomining.network.SoloMiningNetwork;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

public final class DungeonHud {

    /**
     * Keyed by dungeon id. Entries are created lazily by updateBossBar and completeBossBar, and
     * are removed only by removeDungeon and clearAll.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    /**
     * Keyed by player UUID and read by send for deduplication. An entry is written only after a
     * send succeeds, so a failed send is retried on the next update.
     */
    private static final Map<UUID, DungeonHudPayload> LAST_SENT = new HashMap<>();

    private DungeonHud() {
    }

    public static void update(MinecraftServer server, DungeonInstance dungeon) {
        if (server == null || dungeon == null || dungeon.id == null) {
            return;
        }
        // With the HUD disabled, both display modes are cleared: the payload HUD is hidden for
        // participants and the boss bar is detached and dropped.
        if (!SoloMiningConfig.INSTANCE.enableDungeonHud) {
            broadcast(server, dungeon, DungeonHudPayload.hidden());
            removeDungeon(dungeon);
            return;
        }
        // Boss-bar mode returns here, so no payload is built or broadcast in that mode.
        if (SoloMiningConfig.INSTANCE.useDungeonBossBar) {
            updateBossBar(server, dungeon);
            return;
        }
        // A red gate always gets the dark red accent, and every other gate takes its rank colour.
        // The last three fields start as an empty boss name, -1 health and white; only withBoss
        // replaces them.
        DungeonHudPayload payload = new DungeonHudPayload(
                true,
                titleLine(dungeon),
                themeLine(dungeon),
                statusLine(dungeon),
                timerLine(dungeon),
                progressFor(dungeon),
                gateType(dungeon) == DungeonGateType.RED ? 0xFFAA0000 : accentFor(dungeon.rank),
                Component.empty(),
                -1.0F,
                0xFFFFFFFF
        );
        payload = withBoss(server, dungeon, payload);
        broadcast(server, dungeon, payload);
    }

    /**
     * Picks the living boss with the lowest health fraction. The starting lowest value of 2.0 lets
     * any real fraction win. For example, bosses at 30/100 and 50/200 give 0.30 and 0.25, so the
     * second is chosen. Bosses that are missing from the dungeon level or dead are skipped.
     */
    private static DungeonHudPayload withBoss(MinecraftServer server, DungeonInstance dungeon,
                                              DungeonHudPayload payload) {
        if (!dungeon.bossSpawned || dungeon.bossEntities == null || dungeon.bossEntities.isEmpty()) {
            return payload;
        }
        ServerLevel level = DungeonLevels.dungeonLevel(server);
        LivingEntity weakest = null;
        float lowest = 2.0F;
        for (UUID id : dungeon.bossEntities) {
            if (level.getEntity(id) instanceof LivingEntity boss && boss.isAlive()) {
                // The max(1, maxHealth) keeps this from dividing by zero when a boss reports zero
                // max health.
                float fraction = boss.getHealth() / Math.max(1.0F, boss.getMaxHealth());
                if (fraction < lowest) {
                    lowest = fraction;
                    weakest = boss;
                }
            }
        }
        // When no tracked boss is alive or loaded, the payload goes out unchanged with no boss
        // line.
        if (weakest == null) {
            return payload;
        }
        // Clamps to [0,1] and rounds to two decimals, for example 0.2567 → 0.26. Small health
        // changes then often give an equal payload, which send skips.
        float health = Math.round(Math.max(0.0F, Math.min(1.0F, lowest)) * 100.0F) / 100.0F;
        return new DungeonHudPayload(payload.visible(), payload.title(), payload.line1(),
                payload.line2(), payload.line3(), payload.progress(), payload.accent(),
                weakest.getType().getDescription(), health,
                areaColor(DungeonBuilder.theme(dungeon)));
    }

    /**
     * Opaque ARGB colour per theme, used for the boss line. The switch has no default, so adding a
     * theme constant will not compile until it gets a case here.
     */
    static int areaColor(DungeonTheme theme) {
        return switch (theme) {
            case DEEP_CAVE -> 0xFFB07BE0;
            case ICE_WASTELAND -> 0xFF7FD4FF;
            case SAND_TEMPLE -> 0xFFE8C060;
            case VOLCANIC_DEPTHS -> 0xFFFF6A20;
            case OVERGROWN_RUIN -> 0xFF7DC048;
            case ABYSSAL_VOID -> 0xFFC060FF;
        };
    }

    /**
     * Unlike update, this does nothing at all when the HUD is disabled. Progress is full, the
     * accent is green, and the timer line shows total run time rather than time left.
     */
    public static void complete(MinecraftServer server, DungeonInstance dungeon) {
        if (server == null || dungeon == null || !SoloMiningConfig.INSTANCE.enableDungeonHud) {
            return;
        }
        if (SoloMiningConfig.INSTANCE.useDungeonBossBar) {
            completeBossBar(server, dungeon);
            return;
        }
        DungeonHudPayload payload = new DungeonHudPayload(
                true,
                Component.translatable("solomining.hud.cleared"),
                Component.translatable("solomining.hud.rank_gate",
                        dungeon.rank.display(), gateType(dungeon).display()),
                Component.translatable("solomining.hud.reward_ready"),
                SoloMiningConfig.INSTANCE.showDungeonTimer
                        ? Component.translatable("solomining.hud.time_total", clock(dungeon.runTicks))
                        : Component.empty(),
                1.0F,
                0xFF55FF55,
                Component.empty(),
                -1.0F,
                0xFFFFFFFF
        );
        broadcast(server, dungeon, payload);
    }

    /**
     * Detaches the player from this dungeon's bar and hides the payload HUD. The hide goes through
     * send's deduplication, so nothing is sent if the player's last payload was already hidden.
     */
    public static void removePlayer(DungeonInstance dungeon, ServerPlayer player) {
        if (dungeon == null || player == null || dungeon.id == null) {
            return;
        }
        ServerBossEvent bar = BARS.get(dungeon.id);
        if (bar != null) {
            bar.removePlayer(player);
        }
        send(player, DungeonHudPayload.hidden());
    }

    /**
     * Drops and detaches this dungeon's boss bar. It leaves LAST_SENT untouched, so players'
     * deduplication entries survive.
     */
    public static void removeDungeon(DungeonInstance dungeon) {
        if (dungeon == null || dungeon.id == null) {
            return;
        }
        ServerBossEvent bar = BARS.remove(dungeon.id);
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }

    /**
     * After this, the player's next payload is always sent, even if it equals the one sent before.
     */
    public static void forget(ServerPlayer player) {
        if (player != null) {
            LAST_SENT.remove(player.getUUID());
        }
    }

    /**
     * Detaches every bar before clearing the map, so no player keeps a bar that is no longer
     * tracked.
     */
    public static void clearAll() {
        for (ServerBossEvent bar : BARS.values()) {
            bar.removeAllPlayers();
        }
        BARS.clear();
        LAST_SENT.clear();
    }

    /**
     * Offline participants are skipped. Participants outside any dungeon level get the hidden
     * payload. Those in a dungeon level but not inside this instance get nothing from this call,
     * so another instance sharing the level is not overwritten by this one.
     */
    private static void broadcast(MinecraftServer server, DungeonInstance dungeon, DungeonHudPayload payload) {
        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            boolean inGate = player.level() instanceof ServerLevel level
                    && DungeonLevels.isDungeonLevel(level);
            if (!inGate) {
                send(player, DungeonHudPayload.hidden());
                continue;
            }
            if (DungeonManager.isInsideInstance(player, dungeon)) {
                send(player, payload);
            }
        }
    }

    /**
     * Deduplication uses DungeonHudPayload.equals against the last payload that reached this
     * player. Any Throwable from the network send is swallowed, and the cache is then left as it
     * was.
     */
    private static void send(ServerPlayer player, DungeonHudPayload payload) {
        DungeonHudPayload previous = LAST_SENT.get(player.getUUID());
        if (payload.equals(previous)) {
            return;
        }
        try {
            SoloMiningNetwork.sendTo(player, payload);
            LAST_SENT.put(player.getUUID(), payload);
        } catch (Throwable ignored) {
        }
    }

    private static Component titleLine(DungeonInstance dungeon) {
        return Component.translatable("solomining.hud.title", dungeon.rank.display(), gateType(dungeon).display());
    }

    /**
     * Priority order: boss fight, then boss intro, then a live elite, then a required but not yet
     * defeated elite, then plain monsters. This matches hudName. In the boss and elite phases
     * remainingMonsters is shown as the boss or elite count, with 1 choosing the singular key.
     */
    private static Component statusLine(DungeonInstance dungeon) {
        int remaining = Math.max(0, dungeon.remainingMonsters);
        if (dungeon.bossSpawned) {
            return remaining == 1
                    ? Component.translatable("solomining.hud.boss_alive")
                    : Component.translatable("solomining.hud.bosses_left", remaining);
        }
        if (isBossIntroRunning(dungeon)) {
            return Component.translatable("solomining.hud.boss_awakening");
        }
        if (dungeon.miniBossSpawned && !dungeon.miniBossDefeated) {
            return remaining == 1
                    ? Component.translatable("solomining.hud.elite_alive")
                    : Component.translatable("solomining.hud.elites_left", remaining);
        }
        if (dungeon.miniBossRequired && !dungeon.miniBossDefeated) {
            return Component.translatable("solomining.hud.monsters_left_elite", remaining);
        }
        return Component.translatable("solomining.hud.monsters_left", remaining);
    }

    /**
     * A limit of zero or less shows elapsed time instead of a countdown. For example, limit 12000
     * and runTicks 9000 leave 3000 ticks, which shows as 2:30. The countdown clamps at zero once
     * over time.
     */
    private static Component timerLine(DungeonInstance dungeon) {
        if (!SoloMiningConfig.INSTANCE.showDungeonTimer) {
            return Component.empty();
        }
        long limit = DungeonManager.timeLimitTicks(dungeon);
        if (limit <= 0L) {
            return Component.translatable("solomining.hud.time_elapsed", clock(dungeon.runTicks));
        }
        return Component.translatable("solomining.hud.time_left",
                clock(Math.max(0L, limit - dungeon.runTicks)));
    }

    /**
     * Uses 20 ticks per second. Hours appear only when non-zero: 75600 ticks → 3780 s → "1:03:00",
     * and 1500 ticks → "1:15". Negative input shows "0:00".
     */
    private static String clock(long ticks) {
        long totalSeconds = Math.max(0L, ticks) / 20L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The landscape name comes from the theme and valley seed. Affixes are appended after a dark
     * grey separator only when there is at least one.
     */
    private static Component themeLine(DungeonInstance dungeon) {
        Component theme = Landscape.of(DungeonBuilder.theme(dungeon), DungeonBuilder.valleySeed(dungeon)).display();
        if (dungeon.affixes == null || dungeon.affixes.isEmpty()) {
            return theme;
        }
        return Component.empty()
                .append(theme)
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(GateAffix.list(dungeon));
    }

    /**
     * Turns the rank's legacy formatting into opaque ARGB by OR-ing in full alpha. A formatting
     * code with no colour gives null and falls back to white.
     */
    private static int accentFor(PortalRank rank) {
        TextColor color = TextColor.fromLegacyFormat(rank.formatting);
        return color == null ? 0xFFFFFFFF : 0xFF000000 | color.getValue();
    }

    /**
     * The dungeon id doubles as the boss bar's id. Name, colour and progress are set on every call
     * because the constructor values only apply when the bar is created. addPlayer runs every
     * update, unlike broadcast it does not check where the player is, and participants later
     * dropped from the list stay attached until removePlayer or removeDungeon.
     */
    private static void updateBossBar(MinecraftServer server, DungeonInstance dungeon) {
        ServerBossEvent bar = BARS.computeIfAbsent(dungeon.id,
                id -> new ServerBossEvent(
                        id,
                        hudName(dungeon),
                        colorFor(dungeon.rank),
                        BossEvent.BossBarOverlay.PROGRESS
                )
        );
        bar.setName(hudName(dungeon));
        bar.setColor(colorFor(dungeon.rank));
        bar.setProgress(progressFor(dungeon));
        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                bar.addPlayer(player);
            }
        }
    }

    /**
     * Reuses the running bar if there is one, turning it green and full. If the dungeon never had
     * a bar, it creates one already in the cleared state.
     */
    private static void completeBossBar(MinecraftServer server, DungeonInstance dungeon) {
        ServerBossEvent bar = BARS.computeIfAbsent(dungeon.id,
                id -> new ServerBossEvent(
                        id,
                        clearedName(dungeon),
                        BossEvent.BossBarColor.GREEN,
                        BossEvent.BossBarOverlay.PROGRESS
                )
        );
        bar.setName(clearedName(dungeon));
        bar.setColor(BossEvent.BossBarColor.GREEN);
        bar.setProgress(1.0F);
        for (UUID id : dungeon.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                bar.addPlayer(player);
            }
        }
    }

    /**
     * Counts as running whenever an intro end time has been set and the boss has not spawned; the
     * current game time is never compared.
     */
    private static boolean isBossIntroRunning(DungeonInstance dungeon) {
        return !dungeon.bossSpawned && dungeon.bossIntroEndGameTime > 0L;
    }

    /**
     * The phase order mirrors statusLine. When no boss or elite phase applies, the config flag
     * picks between the sealed and clear labels.
     */
    private static Component hudName(DungeonInstance dungeon) {
        Component phase;
        Component countLabel;
        if (dungeon.bossSpawned) {
            phase = Component.translatable("solomining.bossbar.phase.boss");
            countLabel = Component.translatable("solomining.bossbar.count.bosses");
        } else if (isBossIntroRunning(dungeon)) {
            phase = Component.translatable("solomining.bossbar.phase.awakening");
            countLabel = Component.translatable("solomining.bossbar.count.monsters");
        } else if (dungeon.miniBossSpawned && !dungeon.miniBossDefeated) {
            phase = Component.translatable("solomining.bossbar.phase.elite");
            countLabel = Component.translatable("solomining.bossbar.count.elites");
        } else if (dungeon.miniBossRequired && !dungeon.miniBossDefeated) {
            phase = Component.translatable("solomining.bossbar.phase.elite_gate");
            countLabel = Component.translatable("solomining.bossbar.count.monsters");
        } else {
            phase = Component.translatable(SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared
                    ? "solomining.bossbar.phase.sealed"
                    : "solomining.bossbar.phase.clear");
            countLabel = Component.translatable("solomining.bossbar.count.monsters");
        }
        // Appended parts inherit the dark aqua bold style of this prefix unless they set their
        // own, which matters for the theme display. The phase colour is red during the boss fight,
        // light purple while an elite is alive, and gold otherwise.
        return Component.literal("SYSTEM // ")
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD)
                .append(Component.translatable("solomining.hud.rank", dungeon.rank.displayName())
                        .withStyle(dungeon.rank.formatting, ChatFormatting.BOLD))
                .append(Component.literal(" "))
                .append(gateType(dungeon).display().copy().withStyle(ChatFormatting.BOLD))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(DungeonBuilder.theme(dungeon).display())
                .append(Component.literal(" | ").withStyle(ChatFormatting.WHITE))
                .append(countLabel.copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(": " + Math.max(0, dungeon.remainingMonsters)).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(phase.copy().withStyle(
                        dungeon.bossSpawned
                                ? ChatFormatting.RED
                                : dungeon.miniBossSpawned && !dungeon.miniBossDefeated
                                ? ChatFormatting.LIGHT_PURPLE
                                : ChatFormatting.GOLD));
    }

    private static Component clearedName(DungeonInstance dungeon) {
        return Component.literal("SYSTEM // ")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .append(Component.translatable("solomining.hud.cleared")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("solomining.hud.rank", dungeon.rank.displayName())
                        .withStyle(dungeon.rank.formatting, ChatFormatting.BOLD))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(gateType(dungeon).display().copy().withStyle(ChatFormatting.BOLD))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("solomining.hud.reward_ready").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Boss bars only offer a few colours, so several ranks share one. The switch is exhaustive
     * with no default, so every new rank needs a case here.
     */
    private static BossEvent.BossBarColor colorFor(PortalRank rank) {
        return switch (rank) {
            case E, D -> BossEvent.BossBarColor.GREEN;
            case C -> BossEvent.BossBarColor.BLUE;
            case B -> BossEvent.BossBarColor.PURPLE;
            case A -> BossEvent.BossBarColor.YELLOW;
            case S, S_PLUS -> BossEvent.BossBarColor.RED;
            case S_STAR -> BossEvent.BossBarColor.PURPLE;
        };
    }

    /**
     * A missing dungeon or gate type is treated as NORMAL.
     */
    private static DungeonGateType gateType(DungeonInstance dungeon) {
        return dungeon == null || dungeon.gateType == null ? DungeonGateType.NORMAL : dungeon.gateType;
    }

    /**
     * The fraction left, so the bar drains as kills happen. For example, 10 of 40 target monsters
     * remaining gives 0.25, and 1 of 2 bosses remaining gives 0.5. Each denominator is at least 1,
     * and clamp caps the result when the remaining count exceeds it.
     */
    private static float progressFor(DungeonInstance dungeon) {
        if (dungeon.phase == DungeonPhase.COMPLETED) {
            return 1.0F;
        }
        if (dungeon.bossSpawned) {
            int bosses = Math.max(1, dungeon.bossEntities == null ? 1 : dungeon.bossEntities.size());
            return clamp((float) Math.max(0, dungeon.remainingMonsters) / (float) bosses);
        }
        if (dungeon.miniBossSpawned && !dungeon.miniBossDefeated) {
            int elites = Math.max(1, dungeon.miniBossEntities == null ? 1 : dungeon.miniBossEntities.size());
            return clamp((float) Math.max(0, dungeon.remainingMonsters) / (float) elites);
        }
        int total = Math.max(1, dungeon.targetMonsterCount);
        return clamp((float) Math.max(0, dungeon.remainingMonsters) / (float) total);
    }

    private static float clamp(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }
        if (value > 1.0F) {
            return 1.0F;
        }
        return value;
    }
}
