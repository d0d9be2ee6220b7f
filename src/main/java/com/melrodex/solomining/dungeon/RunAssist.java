/*
 * Once a second, while only a few ordinary monsters of a dungeon remain and neither the boss nor
 * an unfinished mini-boss fight is running, makes those monsters glow and sends every player
 * inside an overlay hint toward the closest one. tick decides whether to act and gathers the
 * living monsters. pointer turns one player and monster pair into an arrow, a height mark and a
 * distance. summary prints the end-of-run chat report.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Laufhelfer: Hervorhebung und Richtungsanzeige für die letzten Monster — reiner Komfort. */
final class RunAssist {
    /**
     * Eight arrows running clockwise from straight ahead, one for each 45-degree sector; pointer
     * indexes this array with an octant from 0 to 7.
     */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private RunAssist() {
    }

    /**
     * Hebt die letzten normalen Monster hervor (Boss und Mini-Boss nicht einbezogen) und zeigt
     * jedem Spieler im Dungeon die Richtung des nächsten — kein echtes Pfadfinden, reine Navigation.
     */
    static void tick(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> inside, int aliveNormals) {
        // Acts only on game ticks divisible by 20, so the work below runs once per second.
        if (level.getGameTime() % 20 != 0) {
            return;
        }
        // Nicht während des Boss-Kampfs oder eines noch laufenden Mini-Boss-Kampfs.
        if (aliveNormals <= 0 || inside.isEmpty() || dungeon.bossSpawned
                || (dungeon.miniBossSpawned && !dungeon.miniBossDefeated)) {
            return;
        }
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        // Both thresholds are compared with the caller's count, not with the list built below.
        // With a threshold of 5, glowing starts once 5 or fewer normal monsters are alive.
        boolean glow = aliveNormals <= cfg.highlightRemainingMonsters;
        boolean point = aliveNormals <= cfg.remainingMonsterPointer;
        if (!glow && !point) {
            return;
        }
        List<LivingEntity> alive = new ArrayList<>();
        // The living non-boss monsters are rebuilt from the spawned UUIDs on every run. UUIDs
        // whose entity is unloaded, dead or not a living entity are skipped.
        for (UUID id : dungeon.spawnedEntities) {
            if (dungeon.bossEntities.contains(id) || dungeon.miniBossEntities.contains(id)) {
                continue;
            }
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity le && le.isAlive()) {
                alive.add(le);
            }
        }
        if (alive.isEmpty()) {
            return;
        }
        if (glow) {
            for (LivingEntity le : alive) {
                // A 40-tick glow refreshed every 20 ticks leaves no gap between refreshes. It
                // fades about a second after the refreshes stop. The two false arguments turn off
                // the ambient flag and the particles.
                le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
            }
        }
        if (point) {
            for (ServerPlayer p : inside) {
                LivingEntity nearest = null;
                // Squared distance is enough to find the minimum and saves a square root per
                // monster.
                double best = Double.MAX_VALUE;
                for (LivingEntity le : alive) {
                    double d = le.distanceToSqr(p);
                    if (d < best) {
                        best = d;
                        nearest = le;
                    }
                }
                if (nearest != null) {
                    // nearest can only be null when alive is empty, and that case already returned
                    // above, so every player inside gets a message.
                    p.sendOverlayMessage(pointer(p, nearest, aliveNormals));
                }
            }
        }
    }

    /** Richtungspfeil relativ zum Blick des Spielers + Höhenhinweis + Entfernung. */
    private static Component pointer(ServerPlayer p, LivingEntity target, int remaining) {
        double dx = target.getX() - p.getX();
        double dz = target.getZ() - p.getZ();
        double dy = target.getY() - p.getY();
        // The bearing uses the same convention as the player's yaw: a target straight toward +Z
        // gives 0 degrees, and one straight toward -X gives 90.
        float bearingToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float relative = Mth.wrapDegrees(bearingToTarget - p.getYRot());
        // Example: a relative angle of 100 gives 100/45 = 2.22, which rounds to 2, giving →. A
        // relative angle of -170 gives -3.78, which rounds to -4, and floorMod maps that to 4,
        // giving ↓.
        int octant = Math.floorMod(Math.round(relative / 45.0f), 8);
        String arrow = ARROWS[octant];
        // The height mark appears only when the target is more than 4 blocks above or below. The
        // distance is horizontal only: dx 3 and dz 4 give 5.
        String height = dy > 4.0 ? " ▲" : dy < -4.0 ? " ▼" : "";
        int distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        return Component.translatable("solomining.msg.nearest_monster",
                arrow + height, distance, remaining).withStyle(ChatFormatting.YELLOW);
    }

    /** Lauf-Zusammenfassung an den Spieler: Rang, Gate-Typ, Zeit, Monster, Tode, Geheimnisse, Punkte. */
    static void summary(ServerPlayer anchor, DungeonInstance dungeon, ServerLevel level, int xp) {
        if (!SoloMiningConfig.INSTANCE.runSummary) {
            return;
        }
        // Whole seconds, clamped at zero. For example, 2530 ticks become 126 seconds, shown as
        // 2:06.
        long secs = Math.max(0, dungeon.runTicks / 20L);
        // secretCount returns {found, total}, which become the first two numbers of line2.
        int[] secrets = RunFeats.secretCount(level, dungeon);
        anchor.sendSystemMessage(Component.translatable("solomining.summary.title",
                dungeon.rank.display(),
                dungeon.gateType == null ? DungeonGateType.NORMAL.display() : dungeon.gateType.display())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        anchor.sendSystemMessage(Component.translatable("solomining.summary.line1",
                String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60),
                dungeon.targetMonsterCount, dungeon.deaths).withStyle(ChatFormatting.GRAY));
        anchor.sendSystemMessage(Component.translatable("solomining.summary.line2",
                secrets[0], secrets[1], xp).withStyle(ChatFormatting.GRAY));
    }
}
