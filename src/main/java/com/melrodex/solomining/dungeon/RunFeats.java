/*
 * Records who took part in the boss fight and who was damaged during it, and evaluates a dungeon's
 * secrets, so that advancements can be granted at the end of a run. trackBossFight fills the
 * fighter and hit lists that flawless reads. award combines that result with the rank, the run
 * time, the death mode and a secrets flag supplied by allSecretsFound. secretCount applies the
 * same secret rules but returns counts for the run summary.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.progress.SoloMiningAdvancements;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Kampfleistungen und Geheimnis-Stand für die Erfolge (siehe {@link SoloMiningAdvancements}): im
 * Boss-Kampf wird mitgeschrieben, wer dabei war und wen ein Treffer erreicht hat.
 */
final class RunFeats {
    private RunFeats() {
    }

    /**
     * Merkt alle 5 Ticks die Position lebender Bosse und trägt jeden Spieler im Dungeon als
     * Kämpfer ein, bei aktuellem Schaden auch als getroffen.
     */
    static void trackBossFight(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> inside) {
        // The boss position is sampled every 5 game ticks. When several bosses are alive, the one
        // iterated last overwrites lastBossPos.
        if (level.getGameTime() % 5L == 0L) {
            for (UUID bid : dungeon.bossEntities) {
                Entity be = level.getEntity(bid);
                if (be instanceof LivingEntity le && le.isAlive()) {
                    dungeon.lastBossPos = PosData.of(le.blockPosition());
                }
            }
        }
        for (ServerPlayer p : inside) {
            UUID id = p.getUUID();
            // The contains checks keep each UUID once per list. Everyone inside during any call is
            // recorded as a fighter.
            if (!dungeon.bossFighters.contains(id)) {
                dungeon.bossFighters.add(id);
            }
            // A hurtTime above zero during any call marks the player as hit, whatever dealt the
            // damage.
            if (p.hurtTime > 0 && !dungeon.bossHitPlayers.contains(id)) {
                dungeon.bossHitPlayers.add(id);
            }
        }
    }

    /** Beim Boss-Kampf dabei gewesen und nie getroffen worden. */
    static boolean flawless(DungeonInstance dungeon, ServerPlayer p) {
        // A player that trackBossFight never recorded is never flawless, even without any hits.
        return dungeon.bossFighters.contains(p.getUUID())
                && !dungeon.bossHitPlayers.contains(p.getUUID());
    }

    /**
     * Vergibt die Abschluss-Erfolge: makellos, Speedrunner (ab Rang S innerhalb von
     * {@link SoloMiningConfig#speedrunAdvancementMinutes}), alle Geheimnisse und Hardcore.
     */
    static void award(ServerPlayer p, DungeonInstance dungeon, boolean allSecrets) {
        if (flawless(dungeon, p)) {
            SoloMiningAdvancements.grant(p, SoloMiningAdvancements.UNTOUCHABLE);
        }
        // A null rank scores 0 and therefore never reaches S.
        int score = dungeon.rank == null ? 0 : dungeon.rank.score;
        // Minutes are converted to ticks: 10 minutes gives 10 × 60 × 20 = 12000. A negative
        // setting clamps to 0, and because runTicks must be above 0, the speedrun grant can then
        // never happen.
        long limitTicks = Math.max(0, SoloMiningConfig.INSTANCE.speedrunAdvancementMinutes) * 60L * 20L;
        if (score >= PortalRank.S.score && dungeon.runTicks > 0L && dungeon.runTicks <= limitTicks) {
            SoloMiningAdvancements.grant(p, SoloMiningAdvancements.SPEEDRUNNER);
        }
        if (allSecrets) {
            SoloMiningAdvancements.grant(p, SoloMiningAdvancements.SECRET_HUNTER);
        }
        if (DungeonManager.deathModeOf(dungeon) == DeathMode.HARDCORE) {
            SoloMiningAdvancements.grant(p, SoloMiningAdvancements.HARDCORE_SURVIVOR);
        }
    }

    /** True, wenn alle Geheimnisse (inkl. Dieb) gefunden sind und es mindestens zwei gibt. */
    static boolean allSecretsFound(ServerLevel level, DungeonInstance dungeon) {
        int total = 0;
        for (var s : dungeon.secrets) {
            boolean found;
            // Each known kind has its own found test. Kinds other than VAULT, CAVE and DIG are
            // skipped and not counted.
            if ("VAULT".equals(s.kind)) {
                found = s.opened;
            } else if ("CAVE".equals(s.kind)) {
                found = s.discovered;
            } else if ("DIG".equals(s.kind)) {
                // A DIG secret counts as found once no suspicious sand or gravel is left around
                // it. Without a position it stays unfound.
                found = s.pos != null && !hasSuspiciousBlock(level, s.pos.toBlockPos());
            } else {
                continue;
            }
            total++;
            // Returns false at the first unfound secret without checking the rest.
            if (!found) {
                return false;
            }
        }
        // A thiefZone of zero or more means a thief exists, and the thief counts as one more
        // secret.
        if (dungeon.thiefZone >= 0) {
            total++;
            if (!dungeon.thiefCaught) {
                return false;
            }
        }
        // Fewer than two counted secrets gives false even when all of them are found, for example
        // one opened vault and no thief.
        return total >= 2;
    }

    /** {gefunden, gesamt} über alle Geheimnisarten inkl. Dieb. */
    static int[] secretCount(ServerLevel level, DungeonInstance dungeon) {
        int total = 0;
        int found = 0;
        for (var s : dungeon.secrets) {
            // Uses the same rules as allSecretsFound but counts every secret instead of stopping
            // at the first miss. ok is always assigned before it is read, because other kinds
            // continue.
            boolean ok;
            if ("VAULT".equals(s.kind)) {
                ok = s.opened;
            } else if ("CAVE".equals(s.kind)) {
                ok = s.discovered;
            } else if ("DIG".equals(s.kind)) {
                ok = s.pos != null && !hasSuspiciousBlock(level, s.pos.toBlockPos());
            } else {
                continue;
            }
            total++;
            if (ok) {
                found++;
            }
        }
        if (dungeon.thiefZone >= 0) {
            total++;
            if (dungeon.thiefCaught) {
                found++;
            }
        }
        return new int[]{found, total};
    }

    /** Grab-Geheimnis: „gefunden", sobald im kleinen Umkreis keine verdächtigen Blöcke mehr liegen. */
    private static boolean hasSuspiciousBlock(ServerLevel level, BlockPos center) {
        // Scans a 7 × 4 × 7 box around the position, with x and z from -3 to +3 and y from -2 to
        // +1, which is 196 blocks. It stops at the first match.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-3, -2, -3), center.offset(3, 1, 3))) {
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.SUSPICIOUS_SAND)
                    || s.is(Blocks.SUSPICIOUS_GRAVEL)) {
                return true;
            }
        }
        return false;
    }
}
