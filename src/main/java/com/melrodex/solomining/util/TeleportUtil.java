/*
 * Moves players to saved positions, choosing a standable landing spot on return and never sending
 * anyone into the dungeon level. teleportToReturnPoint resolves the saved level, rejects dungeon
 * or unknown levels and lands the player where safeLanding points. safeLanding probes vertically,
 * then in square rings, then falls back to the heightmap, judging each cell with canStand and
 * isFreeSpace. The teleport overloads jump to block centres and change level only across
 * dimensions. toOverworldSpawn prefers the player's respawn point over the overworld spawn.
 */
package com.melrodex.solomining.util;

import com.melrodex.solomining.block.PortalPlaneBlock;
import com.melrodex.solomining.dungeon.PosData;
import com.melrodex.solomining.dungeon.ReturnPoint;
import com.melrodex.solomining.world.DungeonLevels;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class TeleportUtil {

    private TeleportUtil() { }

    public static void teleport(ServerPlayer player, PosData pos) {
        // Plain coordinate jump within the player's current level; rotation is kept.
        player.teleportTo(pos.centerX(), pos.centerY(), pos.centerZ());
    }

    /** Wie weit nach oben/unten, horizontal, wir nach einem stehbaren Stück suchen. */
    private static final int LANDING_VERTICAL_RANGE = 4;
    /**
     * Together the ranges cover up to 4 blocks up and down within a 7 by 7 column area around the
     * target.
     */
    private static final int LANDING_HORIZONTAL_RANGE = 3;

    /**
     * Bringt den Spieler zum Rückkehrpunkt, auf eine sichere Landeposition in dessen Nähe.
     * Liefert false, wenn kein gültiger Punkt oder Level vorhanden ist.
     */
    public static boolean teleportToReturnPoint(ServerPlayer player, ReturnPoint point) {
        // A missing server, point or position ends the call before any level lookup.
        MinecraftServer server = player.level().getServer();
        if (server == null || point == null || point.pos == null) {
            return false;
        }
        net.minecraft.server.level.ServerLevel level = com.melrodex.solomining.world.DungeonLevels.byId(server, point.levelId);
        if (level == null || com.melrodex.solomining.world.DungeonLevels.isDungeonLevel(level)) {
            // Nie in den Dungeon zurueckspringen; unbekannte Level ebenfalls ablehnen.
            return false;
        }

        BlockPos stand = safeLanding(level, point.pos.toBlockPos());
        // Velocity is zeroed and the rotation comes from the saved point; the feet sit 0.05 above
        // the landing block's bottom.
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(
            level,
            new net.minecraft.world.phys.Vec3(stand.getX() + 0.5D, stand.getY() + 0.05D, stand.getZ() + 0.5D),
            net.minecraft.world.phys.Vec3.ZERO,
            point.yRot, point.xRot,
            net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        // Clears fall distance gathered before the jump, so it is not applied on landing.
        player.resetFallDistance();
        return true;
    }

    /**
     * Liefert einen Block, in dem ein Spieler stehen kann (er selbst und der darüber
     * frei, fester Boden darunter) — ausgehend vom gewünschten Punkt.
     *
     * Erst senkrecht (abwechselnd höher und tiefer), dann ringweise seitlich.
     * "Frei" sind nur Blöcke ohne Kollision, ohne Flüssigkeit und ohne Portal-Ebene.
     *
     * Findet sich kein Platz, liefert die Methode die Oberfläche der Spalte
     * (MOTION_BLOCKING_NO_LEAVES).
     */
    public static BlockPos safeLanding(net.minecraft.server.level.ServerLevel level, BlockPos wanted) {
        // Senkrecht: pro Schritt erst höher, dann tiefer prüfen.
        for (int up = 0; up <= LANDING_VERTICAL_RANGE; up++) {
            BlockPos candidate = wanted.above(up);
            if (canStand(level, candidate)) {
                return candidate;
            }
            BlockPos down = wanted.below(up);
            // The order is wanted, +1, -1, +2, -2 and so on up to 4; the up > 0 guard avoids
            // testing the wanted block twice.
            if (up > 0 && canStand(level, down)) {
                return down;
            }
        }
        // Seitlich, ringweise nach außen — so landen wir möglichst nahe am Zielpunkt.
        for (int radius = 1; radius <= LANDING_HORIZONTAL_RANGE; radius++) {
            // Each ring is scanned from its north-west corner (-r, -r) along x, then z, so ties
            // within a ring go to cells visited first.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Inner cells were covered by smaller radii, so only the ring's border is
                    // visited: 8 cells at radius 1, 16 at 2 and 24 at 3.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy = 0; dy <= LANDING_VERTICAL_RANGE; dy++) {
                        BlockPos above = wanted.offset(dx, dy, dz);
                        if (canStand(level, above)) {
                            return above;
                        }
                        BlockPos below = wanted.offset(dx, -dy, dz);
                        if (dy > 0 && canStand(level, below)) {
                            return below;
                        }
                    }
                }
            }
        }

        // Nichts stehbar nah dran — wenigstens die Oberfläche dieser Spalte.
        BlockPos surface = level.getHeightmapPos(
            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wanted);
        // If the heightmap position itself is not standable, the block above it is returned
        // without a further check.
        return canStand(level, surface) ? surface : surface.above();
    }

    /** Frei in diesem Block UND Kopffreiheit darüber UND fester, nicht-flüssiger Boden darunter. */
    private static boolean canStand(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Both feet and head must be inside build height before any block state is read.
        if (level.isOutsideBuildHeight(pos) || level.isOutsideBuildHeight(pos.above())) {
            return false;
        }
        BlockState feet = level.getBlockState(pos);
        if (!isFreeSpace(feet)) {
            return false;
        }
        if (!isFreeSpace(level.getBlockState(pos.above()))) {
            return false;
        }
        BlockState ground = level.getBlockState(pos.below());
        // The ground must be solid and hold no fluid, so for example a waterlogged block is
        // rejected.
        return ground.isSolid() && ground.getFluidState().isEmpty();
    }

    /**
     * Ein Block, den man betreten darf: nicht fest, ohne Flüssigkeit und keine
     * Portal-Ebene.
     */
    private static boolean isFreeSpace(BlockState state) {
        // Portal-Ebenen sind nicht fest, sollen aber nie als Landeplatz dienen.
        if (state.getBlock() instanceof com.melrodex.solomining.block.PortalPlaneBlock) {
            return false;
        }
        // Air or tall grass qualifies; water, lava and solid blocks do not.
        return !state.isSolid() && state.getFluidState().isEmpty();
    }

    public static void teleport(ServerPlayer player, net.minecraft.server.level.ServerLevel targetLevel, PosData pos) {
        // dimensionsübergreifend: Level-Wechsel statt bloßem Koordinatensprung
        boolean crossingDimension = targetLevel != null && !player.level().dimension().equals(targetLevel.dimension());
        if (crossingDimension) {
            // The player keeps their current yaw and pitch across the dimension change.
            player.teleport(new net.minecraft.world.level.portal.TeleportTransition(
                targetLevel,
                new net.minecraft.world.phys.Vec3(pos.centerX(), pos.centerY(), pos.centerZ()),
                net.minecraft.world.phys.Vec3.ZERO,
                player.getYRot(), player.getXRot(),
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        } else {
            teleport(player, pos);
        }
    }

    /**
     * Schickt den Spieler zu seinem Respawn-Punkt — aber NIE in den Dungeon.
     * Liegt dieser im Dungeon oder fehlt er, geht es zum Welt-Spawn der Overworld.
     */
    public static void toOverworldSpawn(ServerPlayer player) {
        TeleportTransition spawn = player.findRespawnPositionAndUseSpawnBlock(
            false, TeleportTransition.DO_NOTHING);

        // A null result, a missing level or a dungeon target all fall through to the overworld
        // world spawn.
        if (spawn != null && spawn.newLevel() != null
            && !spawn.newLevel().dimension().equals(com.melrodex.solomining.world.DungeonLevels.DUNGEON_KEY)) {
            player.teleport(spawn);
            return;
        }
        toWorldSpawn(player);
    }

    /** Welt-Spawn der Overworld, auf der Oberfläche laut Heightmap. */
    private static void toWorldSpawn(ServerPlayer player) {
        ServerLevel overworld = player.level().getServer().overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        // Unlike safeLanding, the heightmap position is used directly with no standability check.
        BlockPos safe = overworld.getHeightmapPos(
            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(
            overworld,
            new net.minecraft.world.phys.Vec3(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D),
            net.minecraft.world.phys.Vec3.ZERO,
            player.getYRot(), player.getXRot(),
            net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
    }

}
