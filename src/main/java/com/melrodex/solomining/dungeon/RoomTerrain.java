/*
 * Decorates a dungeon room with a random set of distinct terrain features, such as mounds, lakes,
 * pillars and stalactites, using the shared config and one Random. apply draws features without
 * replacement and dispatches each one to a private builder. Every builder works relative to
 * room.center, treating its y as the first layer above the floor (floor blocks are written at
 * surface.below()). Cells are guarded by buildable or by a matching bounds check, so placements
 * stay within LANE_BUFFER of the room edge. Features run one after another, so a later feature
 * overwrites an earlier one where they overlap.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Adds randomly chosen terrain features to a room's body. Feature origins are
 * picked inside the room's inner bounds and off its connector lanes.
 */
final class RoomTerrain {
    /**
     * Margin in blocks kept from the room's half-extents, also passed as padding to
     * isConnectorLane.
     */
    private static final int LANE_BUFFER = 2;
    /**
     * Peak mound height at the centre: with distance 0 the height formula gives round(1.0 × 3) =
     * 3.
     */
    private static final int MAX_MOUND_HEIGHT = 3;

    private enum Feature {
        MOUNDS,
        CAVE_POCKET,
        HIDEOUT,
        STREAM,
        LAKE,
        PILLARS,
        RUBBLE,
        GROWTH,
        ROUGH_FLOOR,
        JAGGED_CEILING
    }

    private RoomTerrain() {
    }

    static void apply(ServerLevel level, DungeonBuilder.RoomSpec room, DungeonTheme theme,
                      Random random, boolean bossRoom) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (!config.enableRoomTerrainFeatures) {
            return;
        }
        // Negative config counts clamp to zero, and boss rooms get one extra; e.g. a config value
        // of 2 gives 3 features in a boss room, and 0 still gives one.
        int target = Math.max(0, config.roomTerrainFeaturesPerRoom) + (bossRoom ? 1 : 0);
        if (target <= 0) {
            return;
        }

        // Each feature is used at most once per room.
        List<Feature> choices = new ArrayList<>(List.of(Feature.values()));
        // Removing the drawn entry keeps features distinct; a target above ten stops once all ten
        // are used.
        for (int i = 0; i < target && !choices.isEmpty(); i++) {
            Feature feature = choices.remove(random.nextInt(choices.size()));
            switch (feature) {
                case MOUNDS -> mounds(level, room, theme, random);
                case CAVE_POCKET -> cavePocket(level, room, theme, random);
                case HIDEOUT -> hideout(level, room, theme, random);
                case STREAM -> stream(level, room, theme, random);
                case LAKE -> lake(level, room, theme, random);
                case PILLARS -> pillars(level, room, theme, random);
                case RUBBLE -> rubble(level, room, theme, random);
                case GROWTH -> growth(level, room, theme, random);
                case ROUGH_FLOOR -> roughFloor(level, room, theme, random);
                case JAGGED_CEILING -> jaggedCeiling(level, room, theme, random);
            }
        }
    }

    private static void mounds(ServerLevel level, DungeonBuilder.RoomSpec room,
                               DungeonTheme theme, Random random) {
        // Two to four mounds, each with a radius of 3 to 6.
        int count = 2 + random.nextInt(3);
        for (int i = 0; i < count; i++) {
            BlockPos center = scatterPoint(room, random);
            if (center == null) {
                continue;
            }
            int radius = 3 + random.nextInt(4);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    if (distance > radius) {
                        continue;
                    }
                    BlockPos surface = center.offset(dx, 0, dz);
                    if (!buildable(room, surface)) {
                        continue;
                    }
                    // Height falls off linearly toward the rim; e.g. radius 4: distance 0 gives 3,
                    // distance 2 gives round(0.556 × 3) = 2, distance 4 gives round(0.333) = 0, so
                    // rim cells add nothing.
                    int height = (int) Math.round((1.0D - distance / (radius + 0.5D)) * MAX_MOUND_HEIGHT);
                    for (int dy = 0; dy < height; dy++) {
                        BlockPos pos = surface.offset(0, dy, 0);
                        // Only air is filled, so mounds grow around existing blocks instead of
                        // replacing them.
                        if (level.getBlockState(pos).isAir()) {
                            level.setBlock(pos, hillBlock(theme, random), 3);
                        }
                    }
                }
            }
        }
    }

    private static void cavePocket(ServerLevel level, DungeonBuilder.RoomSpec room,
                                   DungeonTheme theme, Random random) {
        BlockPos center = scatterPoint(room, random);
        if (center == null) {
            return;
        }
        int radius = 4 + random.nextInt(3);
        // Interior height is 6 or 7, capped at room.height - 2; rooms shorter than 6 give less
        // than 4 and are skipped.
        int interior = Math.min(room.height - 2, 6 + random.nextInt(2));
        if (interior < 4) {
            return;
        }

        // Rock dome.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > radius) {
                    continue;
                }
                BlockPos surface = center.offset(dx, 0, dz);
                if (!buildable(room, surface)) {
                    continue;
                }
                // Unlike mounds, this overwrites whatever is there; e.g. radius 5, interior 6: the
                // centre column is 6 high, and at distance 5 it is round(0.107 × 6) = 1.
                int height = (int) Math.round((1.0D - distance / (radius + 0.6D)) * interior);
                for (int dy = 0; dy < height; dy++) {
                    level.setBlock(surface.offset(0, dy, 0), theme.terrain().rock(), 3);
                }
            }
        }

        // Hollow interior.
        int clearRadius = radius - 2;
        if (clearRadius < 1) {
            return;
        }
        for (int dx = -clearRadius; dx <= clearRadius; dx++) {
            for (int dz = -clearRadius; dz <= clearRadius; dz++) {
                if (Math.sqrt(dx * dx + dz * dz) > clearRadius) {
                    continue;
                }
                BlockPos pos = center.offset(dx, 0, dz);
                if (!buildable(room, pos)) {
                    continue;
                }
                for (int dy = 0; dy < 3; dy++) {
                    level.setBlock(pos.offset(0, dy, 0), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Three-wide entrance tunnel in a random direction.
        int direction = random.nextInt(4);
        for (int step = clearRadius; step <= radius + 1; step++) {
            for (int lane = -1; lane <= 1; lane++) {
                int dx = direction == 0 ? step : direction == 1 ? -step : lane;
                int dz = direction == 2 ? step : direction == 3 ? -step : lane;
                BlockPos pos = center.offset(dx, 0, dz);
                if (!buildable(room, pos)) {
                    continue;
                }
                for (int dy = 0; dy < 3; dy++) {
                    level.setBlock(pos.offset(0, dy, 0), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // Height 2 is the top cleared layer, so the light sits inside the hollow.
        level.setBlock(center.offset(0, 2, 0), theme.light, 3);
    }

    private static void hideout(ServerLevel level, DungeonBuilder.RoomSpec room,
                                DungeonTheme theme, Random random) {
        int count = 1 + random.nextInt(2);
        for (int i = 0; i < count; i++) {
            BlockPos center = scatterPoint(room, random);
            if (center == null) {
                continue;
            }
            int extent = 2;
            int height = 4;
            // Checking two opposite corners of the 5×5 footprint skips hideouts that would poke
            // outside the usable area, though lane cells inside it are still skipped one by one.
            if (!buildable(room, center.offset(extent, 0, extent))
                    || !buildable(room, center.offset(-extent, 0, -extent))) {
                continue;
            }
            for (int dx = -extent; dx <= extent; dx++) {
                for (int dz = -extent; dz <= extent; dz++) {
                    boolean wall = Math.abs(dx) == extent || Math.abs(dz) == extent;
                    BlockPos floor = center.offset(dx, 0, dz);
                    if (!buildable(room, floor)) {
                        continue;
                    }
                    for (int dy = 0; dy < height; dy++) {
                        BlockPos pos = floor.offset(0, dy, 0);
                        boolean cap = dy == height - 1;
                        // Perimeter cells get wall for dy 0–2, every cell at dy 3 gets trim as a
                        // roof, and the interior is cleared to air.
                        level.setBlock(pos, wall || cap ? (cap ? theme.trim : theme.wall)
                                : Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            // Two-high doorway on a random side, ore block on the opposite wall.
            int doorDirection = random.nextInt(4);
            // Maps to a wall cell on one side; the negated offsets below put the ore block on the
            // opposite wall at floor level, and the light at height 2 in the middle.
            int dx = doorDirection == 0 ? extent : doorDirection == 1 ? -extent : 0;
            int dz = doorDirection == 2 ? extent : doorDirection == 3 ? -extent : 0;
            level.setBlock(center.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(center.offset(dx, 1, dz), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(center.offset(0, height - 2, 0), theme.light, 3);
            level.setBlock(center.offset(-dx, 0, -dz), theme.terrain().oreA(), 3);
        }
    }

    private static void stream(ServerLevel level, DungeonBuilder.RoomSpec room,
                               DungeonTheme theme, Random random) {
        boolean xAxis = random.nextBoolean();
        // span is the usable half-length along the stream's axis, and sway is the cross-axis room
        // left for meandering; narrow rooms are skipped.
        int span = (xAxis ? room.halfX : room.halfZ) - LANE_BUFFER;
        int sway = (xAxis ? room.halfZ : room.halfX) - 4;
        if (span < 4 || sway < 2) {
            return;
        }
        double phase = random.nextDouble() * Math.PI * 2.0D;
        int width = 1 + random.nextInt(3);
        for (int t = -span; t <= span; t++) {
            // A sine with period 2π / 0.28 ≈ 22 blocks and amplitude min(4, sway); e.g. with phase
            // 0, t = 0 gives a centre offset of 0.
            int center = (int) Math.round(Math.sin(t * 0.28D + phase) * Math.min(4, sway));
            // Offsets -width..width span 2·width + 1 cells; the two outer ones become bank,
            // leaving 2·width - 1 liquid cells (one for width 1).
            for (int offset = -width; offset <= width; offset++) {
                int dx = xAxis ? t : center + offset;
                int dz = xAxis ? center + offset : t;
                // A bounds check is used here instead of buildable, because lane cells must still
                // be visited to lay bank across them.
                if (Math.abs(dx) > room.halfX - LANE_BUFFER || Math.abs(dz) > room.halfZ - LANE_BUFFER) {
                    continue;
                }
                BlockPos surface = room.center.offset(dx, 0, dz);
                BlockPos floor = surface.below();
                // Where the stream crosses a connector lane the bed becomes bank instead of
                // liquid, and the surface cell is not cleared.
                if (DungeonBuilder.isConnectorLane(room, surface, LANE_BUFFER)) {
                    level.setBlock(floor, theme.terrain().bank(), 3);
                } else if (Math.abs(offset) == width) {
                    level.setBlock(floor, theme.terrain().bank(), 3);
                } else {
                    level.setBlock(surface, Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(floor, theme.terrain().liquid(), 3);
                }
            }
        }
    }

    private static void lake(ServerLevel level, DungeonBuilder.RoomSpec room,
                             DungeonTheme theme, Random random) {
        BlockPos center = scatterPoint(room, random);
        if (center == null) {
            return;
        }
        int radius = 5 + random.nextInt(4);
        double phase = random.nextDouble() * Math.PI;
        for (int dx = -radius - 1; dx <= radius + 1; dx++) {
            for (int dz = -radius - 1; dz <= radius + 1; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                // The shoreline radius wobbles by ±1.2 in three lobes; e.g. radius 5 with sin = 1
                // gives an edge of 6.2, so distances up to 5.7 become liquid and those beyond it
                // become bank.
                double edge = radius + Math.sin(Math.atan2(dz, dx) * 3.0D + phase) * 1.2D;
                if (distance > edge + 1.0D) {
                    continue;
                }
                BlockPos surface = center.offset(dx, 0, dz);
                if (!buildable(room, surface)) {
                    continue;
                }
                if (distance > edge - 0.5D) {
                    level.setBlock(surface.below(), theme.terrain().bank(), 3);
                } else {
                    level.setBlock(surface, Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(surface.below(), theme.terrain().liquid(), 3);
                }
            }
        }
    }

    private static void pillars(ServerLevel level, DungeonBuilder.RoomSpec room,
                                DungeonTheme theme, Random random) {
        int count = 4 + random.nextInt(5);
        for (int i = 0; i < count; i++) {
            BlockPos center = scatterPoint(room, random);
            if (center == null) {
                continue;
            }
            // One pillar in three is 3×3; the rest are single columns.
            int girth = random.nextInt(3) == 0 ? 1 : 0;
            for (int dx = -girth; dx <= girth; dx++) {
                for (int dz = -girth; dz <= girth; dz++) {
                    BlockPos floor = center.offset(dx, 0, dz);
                    if (!buildable(room, floor)) {
                        continue;
                    }
                    // Columns run from the floor layer to room.height - 2, with trim at the bottom
                    // and top; e.g. height 8 gives dy 0–6, with trim at 0 and 6.
                    for (int dy = 0; dy < room.height - 1; dy++) {
                        boolean cap = dy == 0 || dy >= room.height - 2;
                        level.setBlock(floor.offset(0, dy, 0),
                                cap ? theme.trim : theme.wall, 3);
                    }
                }
            }
        }
    }

    private static void rubble(ServerLevel level, DungeonBuilder.RoomSpec room,
                               DungeonTheme theme, Random random) {
        int count = 8 + random.nextInt(9);
        for (int i = 0; i < count; i++) {
            BlockPos center = scatterPoint(room, random);
            if (center == null) {
                continue;
            }
            int radius = 1 + random.nextInt(3);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Diamond (Manhattan-distance) heaps of radius 1 to 3, placed only into air.
                    if (Math.abs(dx) + Math.abs(dz) > radius) {
                        continue;
                    }
                    BlockPos pos = center.offset(dx, 0, dz);
                    if (!buildable(room, pos) || !level.getBlockState(pos).isAir()) {
                        continue;
                    }
                    level.setBlock(pos, theme.terrain().rock(), 3);
                    // One heap centre in three gets a wall-accent block on top, if that cell is
                    // air.
                    if (dx == 0 && dz == 0 && random.nextInt(3) == 0
                            && level.getBlockState(pos.above()).isAir()) {
                        level.setBlock(pos.above(), theme.palette().wallAccent(), 3);
                    }
                }
            }
        }
    }

    private static void growth(ServerLevel level, DungeonBuilder.RoomSpec room,
                               DungeonTheme theme, Random random) {
        int patches = 8 + random.nextInt(8);
        for (int i = 0; i < patches; i++) {
            BlockPos center = scatterPoint(room, random);
            if (center == null) {
                continue;
            }
            int radius = 2 + random.nextInt(3);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Circular patches; each cell has a 3 in 4 chance to have the floor block
                    // beneath it swapped for floor accent.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    BlockPos pos = center.offset(dx, 0, dz);
                    if (buildable(room, pos) && random.nextInt(4) != 0) {
                        level.setBlock(pos.below(), theme.palette().floorAccent(), 3);
                    }
                }
            }
            // One patch in three also hangs an accent block at height - 2, but only in rooms at
            // least 7 tall.
            if (random.nextInt(3) == 0 && room.height - 2 >= 5) {
                BlockPos hanging = center.offset(0, room.height - 2, 0);
                if (level.getBlockState(hanging).isAir()) {
                    level.setBlock(hanging, theme.accent, 3);
                }
            }
        }
    }

    private static void roughFloor(ServerLevel level, DungeonBuilder.RoomSpec room,
                                   DungeonTheme theme, Random random) {
        // Random offsets shift the wave pattern so each room's bumps differ.
        int seedX = random.nextInt(1000);
        int seedZ = random.nextInt(1000);
        for (int dx = -room.halfX + LANE_BUFFER; dx <= room.halfX - LANE_BUFFER; dx++) {
            for (int dz = -room.halfZ + LANE_BUFFER; dz <= room.halfZ - LANE_BUFFER; dz++) {
                BlockPos pos = room.center.offset(dx, 0, dz);
                if (!buildable(room, pos)) {
                    continue;
                }
                // The sum ranges from -2 to 2; cells above 0.9 get a one-high floor bump, and only
                // where the cell is air.
                double wave = Math.sin((dx + seedX) * 0.4D) + Math.cos((dz + seedZ) * 0.35D);
                if (wave > 0.9D && level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, theme.floor, 3);
                }
            }
        }
    }

    private static void jaggedCeiling(ServerLevel level, DungeonBuilder.RoomSpec room,
                                      DungeonTheme theme, Random random) {
        // The ceiling layer is height - 2 above the centre; rooms of height 7 or less are skipped.
        int ceiling = room.height - 2;
        if (ceiling <= 5) {
            return;
        }
        int stalactites = 10 + random.nextInt(12);
        for (int i = 0; i < stalactites; i++) {
            BlockPos center = scatterPoint(room, random);
            if (center == null) {
                continue;
            }
            // Length runs from 1 to ceiling - 5; e.g. height 12 gives ceiling 10 and lengths 1–5,
            // so the lowest tip stays at y + 6.
            int length = 1 + random.nextInt(Math.max(1, ceiling - 5));
            // Girth 0 is a single column; girth 1 is a plus shape, because of the Manhattan test
            // below.
            int girth = random.nextInt(2);
            for (int dx = -girth; dx <= girth; dx++) {
                for (int dz = -girth; dz <= girth; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) > girth) {
                        continue;
                    }
                    for (int dy = 0; dy < length; dy++) {
                        BlockPos pos = center.offset(dx, ceiling - dy, dz);
                        // Keep at least five blocks of headroom above the floor.
                        if (pos.getY() - room.center.getY() >= 5) {
                            level.setBlock(pos, theme.terrain().rock(), 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Up to 32 random tries; returns null when all of them land on lanes, and every caller skips
     * that point; e.g. halfX 10 gives nextInt(16) - 8, so dx lies in -8..7.
     */
    private static BlockPos scatterPoint(DungeonBuilder.RoomSpec room, Random random) {
        for (int i = 0; i < 32; i++) {
            int dx = random.nextInt(Math.max(1, room.halfX * 2 - LANE_BUFFER * 2)) - room.halfX + LANE_BUFFER;
            int dz = random.nextInt(Math.max(1, room.halfZ * 2 - LANE_BUFFER * 2)) - room.halfZ + LANE_BUFFER;
            BlockPos pos = room.center.offset(dx, 0, dz);
            if (buildable(room, pos)) {
                return pos;
            }
        }
        return null;
    }

    private static boolean buildable(DungeonBuilder.RoomSpec room, BlockPos pos) {
        int dx = pos.getX() - room.center.getX();
        int dz = pos.getZ() - room.center.getZ();
        // Bounds are inclusive, so cells exactly LANE_BUFFER from the edge count as buildable.
        return Math.abs(dx) <= room.halfX - LANE_BUFFER
                && Math.abs(dz) <= room.halfZ - LANE_BUFFER
                && !DungeonBuilder.isConnectorLane(room, pos, LANE_BUFFER);
    }

    private static BlockState hillBlock(DungeonTheme theme, Random random) {
        // One block in three is rock; the rest are the theme floor.
        return random.nextInt(3) == 0 ? theme.terrain().rock() : theme.floor;
    }
}
