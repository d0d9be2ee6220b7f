/*
 * Carves a bounded terrain basin around rectangular zones and straight passes, then decorates it,
 * in two resumable phases. Build gives each column a height from its distance to the network: flat
 * near it, easing up to a noisy ridge further out, and climbing to a border height outside the
 * network's bounds. It writes each strip of columns, clears everything above, and finish adds a
 * barrier ring and returns a Valley that wraps the computed arrays. Flora reads that Valley, digs
 * ponds on its first step, then sweeps columns placing features, trees, pillars, boulders, cairns
 * and plants. All noise is hashed from the seed, so one seed always reproduces the same shapes.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Carves a valley of rolling terrain around a network of zones and passes,
 * fills the mountains with banded rock strata and decorates the floor with
 * flora, ponds and features.
 */
public final class ValleyTerrain {

    /** Block-update flags: send to clients, skip neighbour shape updates. */
    static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /**
     * Carving starts this many layers below groundY (floorBottom), and clearAbove always scans at
     * least this many layers above its start.
     */
    private static final int BEDROCK_DEPTH = 6;
    private static final int AIR_CLEARANCE = 6;

    private ValleyTerrain() {
    }

    /** One clearing: a rectangle around a centre, as integer block coordinates. */
    public record Zone(int centerX, int centerZ, int halfX, int halfZ) {
        /**
         * Distance to an axis-aligned rectangle spanning centre minus half to centre plus half on
         * each axis; each of dx and dz is the gap outside that span, or 0 inside it. Example:
         * centre 10, half 4 spans 6..14, so x 17 gives dx 3, and with z inside the span the result
         * is 3.
         */
        double distanceTo(int x, int z) {
            double dx = Math.max(Math.max(centerX - halfX - x, x - (centerX + halfX)), 0);
            double dz = Math.max(Math.max(centerZ - halfZ - z, z - (centerZ + halfZ)), 0);
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    /** One pass between clearings. */
    public record Pass(int x1, int z1, int x2, int z2, double halfWidth) {
        double distanceTo(int x, int z) {
            double vx = x2 - x1;
            double vz = z2 - z1;
            double lengthSq = vx * vx + vz * vz;
            // Projects the column onto the segment and clamps t to 0..1, so beyond either end the
            // distance is measured to that endpoint, giving round caps. A zero-length pass uses t
            // 0, the distance to its single point.
            double t = lengthSq <= 0 ? 0 : ((x - x1) * vx + (z - z1) * vz) / lengthSq;
            t = Math.max(0, Math.min(1, t));
            double px = x1 + t * vx;
            double pz = z1 + t * vz;
            double dx = x - px;
            double dz = z - pz;
            // Subtracting the half width and clamping at 0 makes every column within the pass's
            // width count as on it. Example: pass (0,0) to (10,0), half width 2, column (5,5): t
            // is 0.5, the nearest point is (5,0), 5 minus 2 gives 3; column (15,0) clamps to
            // (10,0) and also gives 3.
            return Math.max(0, Math.sqrt(dx * dx + dz * dz) - halfWidth);
        }
    }

    /**
     * The carved valley, as the surface heightmap the decoration pass reads
     * afterwards. Columns outside it hold {@link Integer#MIN_VALUE}.
     */
    public record Valley(int minX, int minZ, int width, int depth,
                         int groundY, int roughness, int[] heights,
                         boolean[] lanes, boolean[] cores) {
        /**
         * Flattens with x as the outer stride of depth, the same layout computeStrip writes,
         * because minX and minZ here are the Build's outer corner. Columns outside the rectangle
         * give -1, which every accessor treats as absent.
         */
        private int index(int x, int z) {
            int ix = x - minX;
            int iz = z - minZ;
            if (ix < 0 || iz < 0 || ix >= width || iz >= depth) return -1;
            return ix * depth + iz;
        }

        /** The surface height, or {@link Integer#MIN_VALUE} outside the valley. */
        public int heightAt(int x, int z) {
            int index = index(x, z);
            return index < 0 ? Integer.MIN_VALUE : heights[index];
        }

        /** Overwrites the stored surface height of a column inside the valley. */
        void setHeightAt(int x, int z, int y) {
            int index = index(x, z);
            // Columns outside the valley are ignored without error. The array is the one the Build
            // filled, so writes here change what the Build holds too.
            if (index >= 0) heights[index] = y;
        }

        /** Whether the column lies within the flat land around the network. */
        public boolean laneAt(int x, int z) {
            int index = index(x, z);
            return index >= 0 && lanes[index];
        }

        /** Whether the column lies on a zone or a pass itself. */
        public boolean coreAt(int x, int z) {
            int index = index(x, z);
            return index >= 0 && cores[index];
        }
    }

    /**
     * Carves the whole valley in one synchronous pass. The incremental form
     * is {@link #begin} followed by {@link Build#step}.
     */
    public static Valley build(ServerLevel level,
                               DungeonTheme theme,
                               long seed,
                               List<Zone> zones,
                               List<Pass> passes,
                               int baseY) {
        // A null Build, from an empty zone list, makes the whole result null; callers must handle
        // that.
        Build build = begin(theme, seed, zones, passes, baseY);
        if (build == null) return null;
        // With an unlimited budget the first step carves every strip and returns true, so the loop
        // body never runs.
        while (!build.step(level, Integer.MAX_VALUE)) {
            // stepping to completion is the whole job here
        }
        return build.finish(level);
    }

    /** Prepares an incremental carve to be stepped, or null for an empty network. */
    public static Build begin(DungeonTheme theme, long seed,
                              List<Zone> zones, List<Pass> passes, int baseY) {
        // Passes alone are not enough: with no zones nothing is carved, even if passes are given.
        if (zones.isEmpty()) {
            return null;
        }
        return new Build(theme, seed, zones, passes, baseY);
    }

    /** The carve, broken into column strips that can be stepped across ticks. */
    public static final class Build {
        private final DungeonTheme theme;
        private final long seed;
        private final List<Zone> zones;
        private final List<Pass> passes;
        private final SoloMiningConfig config;
        /**
         * One below baseY; the level the flat land sits at, and the reference for walkability,
         * peaks, ponds and the border.
         */
        private final int groundY;
        private final int margin;
        private final int borderHeight;
        private final int ridgeHeight;
        private final int roughness;
        private final int flatRadius;
        private final int slopeLength;
        /**
         * minX..maxZ bound the network itself; outerMinX..outerMaxZ widen that box by margin on
         * every side and are what gets carved and stored.
         */
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final int outerMinX;
        private final int outerMaxX;
        private final int outerMinZ;
        private final int outerMaxZ;
        private final int width;
        private final int depth;
        private final int floorBottom;
        /**
         * heights, lanes and cores share one layout of width times depth, indexed (x - outerMinX)
         * * depth + (z - outerMinZ), and are handed unchanged to the Valley that finish returns.
         */
        private final int[] heights;
        private final boolean[] lanes;
        private final boolean[] cores;
        private final BlockState air;
        private final BlockState backing;
        private final Landscape landscape;
        /**
         * Which strips have had their heights computed. Strips are filled one
         * ahead of the carve so the slope check can read the next strip.
         */
        private final boolean[] computed;
        private final BlockState groundTop;
        private final BlockState groundPatch;
        private final BlockState groundSoil;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        /**
         * The next strip step will carve; it only moves upward from outerMinX, which
         * buildColumnStrip relies on when it reads the west neighbour's heights.
         */
        private int nextX;
        /**
         * Null until protect is called; while null, clearAbove applies no limit.
         */
        private BlockPos protectedCenter;
        private int protectedRadius;

        private Build(DungeonTheme theme, long seed, List<Zone> zones, List<Pass> passes, int baseY) {
            this.theme = theme;
            this.seed = seed;
            this.zones = zones;
            this.passes = passes;
            // The config is read once here; later config changes do not affect a Build already
            // begun.
            this.config = SoloMiningConfig.INSTANCE;
            this.groundY = baseY - 1;
            // Each setting is clamped to a floor: margin at least 12, border height 8, ridge
            // height 2, slope length 4, and roughness and flat radius at least 0.
            this.margin = Math.max(12, config.valleyMargin);
            this.borderHeight = Math.max(8, config.valleyBorderHeight);
            this.ridgeHeight = Math.max(2, config.valleyRidgeHeight);
            this.roughness = Math.max(0, config.valleyGroundRoughness);
            this.flatRadius = Math.max(0, config.valleyFlatRadius);
            this.slopeLength = Math.max(4, config.valleySlopeLength);

            // Bounding box of the network. Example: one zone centred at (0,0) with halves (5,3)
            // gives x -5..5 and z -3..3; with margin 12 the outer box is x -17..17, so width is
            // 35.
            int lowX = Integer.MAX_VALUE;
            int highX = Integer.MIN_VALUE;
            int lowZ = Integer.MAX_VALUE;
            int highZ = Integer.MIN_VALUE;
            for (Zone zone : zones) {
                lowX = Math.min(lowX, zone.centerX() - zone.halfX());
                highX = Math.max(highX, zone.centerX() + zone.halfX());
                lowZ = Math.min(lowZ, zone.centerZ() - zone.halfZ());
                highZ = Math.max(highZ, zone.centerZ() + zone.halfZ());
            }
            // Passes add only their endpoints, not their half width, so a pass's sides can reach
            // past minX..maxX into the margin, where the border rise begins.
            for (Pass pass : passes) {
                lowX = Math.min(lowX, Math.min(pass.x1(), pass.x2()));
                highX = Math.max(highX, Math.max(pass.x1(), pass.x2()));
                lowZ = Math.min(lowZ, Math.min(pass.z1(), pass.z2()));
                highZ = Math.max(highZ, Math.max(pass.z1(), pass.z2()));
            }
            this.minX = lowX;
            this.maxX = highX;
            this.minZ = lowZ;
            this.maxZ = highZ;
            this.outerMinX = minX - margin;
            this.outerMaxX = maxX + margin;
            this.outerMinZ = minZ - margin;
            this.outerMaxZ = maxZ + margin;

            air = Blocks.AIR.defaultBlockState();
            backing = theme.palette().backing();

            // Natural ground takes the landscape's ground (or the theme's);
            // otherwise the theme's floor and palette are used.
            landscape = Landscape.of(theme, seed);
            // With natural ground, the landscape's ground is used if it has one, otherwise the
            // theme's ground; without it, the theme's floor, floor accent and backing are used.
            boolean natural = config.valleyNaturalGround;
            DungeonTheme.Ground ground = landscape.groundOr(theme.ground());
            groundTop = natural ? ground.surface() : theme.floor;
            groundPatch = natural ? ground.patch() : theme.palette().floorAccent();
            groundSoil = natural ? ground.soil() : backing;

            floorBottom = groundY - BEDROCK_DEPTH;
            width = outerMaxX - outerMinX + 1;
            depth = outerMaxZ - outerMinZ + 1;
            heights = new int[width * depth];
            lanes = new boolean[width * depth];
            cores = new boolean[width * depth];
            // One flag per strip; computeStrip sets it so each strip's heights are computed
            // exactly once, even though each strip is requested twice.
            computed = new boolean[width];
            nextX = outerMinX;
        }

        /** How many column strips the valley comprises. */
        public int totalColumns() {
            return width;
        }

        /** How many columns the carved area covers. */
        public long totalArea() {
            return (long) width * depth;
        }

        /** How many strips remain for {@link #step} — the progress to report. */
        public int remainingColumns() {
            // Clamped so it reads 0 rather than negative once nextX has passed outerMaxX.
            return Math.max(0, outerMaxX - nextX + 1);
        }

        /** Loads the column's chunk and clears the column from the floor bottom upward. */
        public void clearOldColumn(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int z) {
            // Shifting by 4 turns block coordinates into chunk coordinates, loading the column's
            // chunk before its blocks are read or cleared.
            level.getChunk(x >> 4, z >> 4);
            clearAbove(level, cursor, x, z, floorBottom);
        }

        /** {@code minX, maxX, minZ, maxZ} of the carved area — what the sweep must cover. */
        public int[] bounds() {
            // The order of the returned array is minX, maxX, minZ, maxZ of the outer box.
            return new int[] { outerMinX, outerMaxX, outerMinZ, outerMaxZ };
        }

        /** Keeps clearing below the lobby within a square of the given radius. */
        public void protect(BlockPos lobby, int radius) {
            // Takes effect only for clearing done after this call; the square is inclusive, so
            // radius 3 covers a 7 by 7 area around the lobby.
            protectedCenter = lobby;
            protectedRadius = radius;
        }

        private void clearAbove(ServerLevel level, BlockPos.MutableBlockPos cursor,
                                int x, int z, int from) {
            // The WORLD_SURFACE heightmap minus one gives the highest block to clear. It is raised
            // to at least from + 5, so the six layers from the start upward are always scanned
            // even where the heightmap reports lower. Example: from 70 and heightmap top 65 give
            // top 75.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            top = Math.max(top, from + AIR_CLEARANCE - 1);
            // Inside the protected square, stop eight blocks below its centre.
            if (protectedCenter != null
                    && Math.abs(x - protectedCenter.getX()) <= protectedRadius
                    && Math.abs(z - protectedCenter.getZ()) <= protectedRadius) {
                // This can put top below from, in which case nothing in the column is cleared.
                top = Math.min(top, protectedCenter.getY() - 8);
            }
            for (int y = from; y <= top; y++) {
                cursor.set(x, y, z);
                // Only blocks that are not already air are set, which avoids block updates for
                // empty space.
                if (!level.getBlockState(cursor).isAir()) {
                    level.setBlock(cursor, air, FLAGS);
                }
            }
        }

        /**
         * Carves up to {@code maxColumns} strips, at least one. Returns true
         * once every strip is done.
         */
        public boolean step(ServerLevel level, int maxColumns) {
            // A budget of zero or less still carves one strip, so every call makes progress.
            int budget = Math.max(1, maxColumns);
            // The post-decrement makes a budget of 2 carve exactly two strips before the check
            // fails.
            while (nextX <= outerMaxX && budget-- > 0) {
                buildColumnStrip(level, nextX);
                nextX++;
            }
            return nextX > outerMaxX;
        }

        /** Computes one strip's heights and lane flags — cheap, no block reads. */
        private void computeStrip(int x) {
            // Requests beyond the outer box are ignored; that happens for x + 1 on the last strip.
            // The flag stops a strip computed in advance from being computed again.
            if (x < outerMinX || x > outerMaxX || computed[x - outerMinX]) {
                return;
            }
            computed[x - outerMinX] = true;
            for (int z = outerMinZ; z <= outerMaxZ; z++) {
                // Heights, lanes and cores come only from distance and seeded noise, never from
                // the world, so this step reads no blocks.
                double distance = distanceToNetwork(x, z, zones, passes);
                int index = (x - outerMinX) * depth + (z - outerMinZ);
                heights[index] = surfaceHeight(
                        distance, x, z, seed, groundY, ridgeHeight, roughness,
                        borderHeight, margin, flatRadius, slopeLength,
                        minX, maxX, minZ, maxZ);
                // Lanes are columns within the flat radius; cores are columns on a zone or within
                // a pass's width.
                lanes[index] = distance <= flatRadius;
                cores[index] = distance <= 0;
            }
        }

        /**
         * Outside the outer box the fallback, the column's own surface, is returned, so an edge
         * column sees a step of zero on that side.
         */
        private int heightOr(int x, int z, int fallback) {
            if (x < outerMinX || x > outerMaxX || z < outerMinZ || z > outerMaxZ) {
                return fallback;
            }
            return heights[(x - outerMinX) * depth + (z - outerMinZ)];
        }

        private void buildColumnStrip(ServerLevel level, int x) {
            // This strip and the next — enough for this strip's slope check
            // and for the next strip to look back at this one's heights.
            computeStrip(x);
            // Without this, the east neighbour would still hold the array's default 0 and every
            // column would look extremely steep. The west neighbour was computed by the previous
            // strip, because strips run in increasing x.
            computeStrip(x + 1);
            for (int z = outerMinZ; z <= outerMaxZ; z++) {
                int index = (x - outerMinX) * depth + (z - outerMinZ);
                int surface = heights[index];
                // Flat-land noise stays within plus or minus roughness of groundY, so flat columns
                // are walkable and raised columns get mountain blocks. Example: groundY 63 and
                // roughness 2 make 65 walkable and 66 mountain.
                boolean walkable = surface <= groundY + roughness;

                // The steepest step to the four neighbours decides how a
                // mountain column is dressed.
                int north = heightOr(x, z - 1, surface);
                int south = heightOr(x, z + 1, surface);
                int west = heightOr(x - 1, z, surface);
                int east = heightOr(x + 1, z, surface);
                // The largest absolute difference to the four neighbours; 0 on a level column.
                int slope = Math.max(Math.max(Math.abs(surface - north), Math.abs(surface - south)),
                        Math.max(Math.abs(surface - west), Math.abs(surface - east)));

                // Every layer from floorBottom to the surface is written whatever was there, so
                // earlier blocks in that range never survive.
                for (int y = floorBottom; y <= surface; y++) {
                    BlockState state;
                    if (walkable) {
                        if (y == surface) {
                            state = surfaceBlockFor(x, z, seed, groundTop, groundPatch);
                        } else {
                            // Two layers of soil under the surface, backing below.
                            state = y >= surface - 2 ? groundSoil : backing;
                        }
                    } else {
                        state = mountainBlock(x, y, z, surface, slope);
                    }
                    cursor.set(x, y, z);
                    level.setBlock(cursor, state, FLAGS);
                }
                // Removes anything above the new surface, including old terrain taller than the
                // carve.
                clearAbove(level, cursor, x, z, surface + 1);
            }
        }

        /** A block of the mountains: dressing on top of a slope, rock under it. */
        private BlockState mountainBlock(int x, int y, int z, int surface, int slope) {
            // Everything below groundY - 2 is backing, so strata and cover only appear from
            // groundY - 2 upward.
            if (y < groundY - 2) {
                return backing;
            }
            boolean gentle = slope <= 1;

            if (y == surface) {
                // High surfaces that are not too steep take the peak block.
                double peakLine = groundY + ridgeHeight * 0.8 + noise(x, z, seed, 97, 16) * 3.0;
                if (surface >= peakLine && slope <= 3) {
                    return landscape.peak;
                }
                // Cover on gentle slopes, or on slightly steeper ones when the
                // cover is not a falling block.
                if (gentle || slope <= 2 && !(landscape.cover.top().getBlock() instanceof FallingBlock)) {
                    return landscape.cover.top();
                }
            } else if (gentle && y >= surface - 2) {
                return landscape.cover.soil();
            }

            return stratum(x, y, z);
        }

        /**
         * The rock at a depth: repeating bands from the landscape's strata,
         * warped by noise so they do not lie flat and level.
         */
        private BlockState stratum(int x, int y, int z) {
            List<BlockState> strata = landscape.strata;
            // The wobble shifts band boundaries by up to about 4.2 blocks, varying smoothly across
            // columns.
            double wobble = noise(x, z, seed, 83, 24) * 3.0 + noise(x, z, seed, 89, 7) * 1.2;
            // Thickness varies from 0.55 to 1.45 times STRATUM_HEIGHT, about 1.65 to 4.35 blocks.
            double thickness = STRATUM_HEIGHT * (1.0 + noise(x, z, seed, 61, 40) * 0.45);
            // The y-dependent offsets give a small per-layer jitter so band edges are ragged
            // rather than smooth.
            double fringe = noise(x + y * 7, z - y * 5, seed, 71, 3) * 0.2;
            // Example: y 70, wobble 1.5, thickness 3 and fringe 0 give floor(71.5 / 3) = 23.
            int band = (int) Math.floor((y + wobble) / thickness + fringe);
            // Now and then shift a band up by one.
            if (noise(x + y * 11, z + y * 13, seed, 73, 7) > 0.78) {
                band++;
            }
            // floorMod keeps negative band numbers in range, cycling through the strata; with 4
            // strata, band 23 selects index 3. An empty strata list would throw
            // ArithmeticException here.
            return strata.get(Math.floorMod(band, strata.size()));
        }

        /**
         * Does not check that every strip was stepped; strips not carved yet keep heights of 0 in
         * the returned Valley.
         */
        public Valley finish(ServerLevel level) {
            // The barrier goes up after the carve is complete.
            buildInvisibleBorder(level, config, groundY, borderHeight, margin,
                    minX, maxX, minZ, maxZ);
            return new Valley(outerMinX, outerMinZ, width, depth, groundY, roughness, heights, lanes, cores);
        }
    }

    /**
     * Rings the network with barrier blocks, inset from the outer margin,
     * filling only air.
     */
    private static void buildInvisibleBorder(ServerLevel level, SoloMiningConfig config, int groundY,
                                             int borderHeight, int margin, int minX, int maxX, int minZ, int maxZ) {
        // With barriers disabled in the config, nothing is placed.
        if (!config.valleyInvisibleBarrier) {
            return;
        }
        // The inset is kept between 2 and margin - 2; since margin is at least 12, the upper limit
        // is at least 10. Example: margin 12 and a configured inset of 20 give 10; a configured 0
        // gives 2.
        int inset = Math.max(2, Math.min(margin - 2, config.valleyBarrierInset));
        int wallMinX = minX - inset;
        int wallMaxX = maxX + inset;
        int wallMinZ = minZ - inset;
        int wallMaxZ = maxZ + inset;
        // The wall runs from three layers below groundY to at least two layers above the full
        // border height.
        int bottom = groundY - 3;
        int top = groundY + borderHeight + Math.max(2, config.valleyBarrierExtraHeight);
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Rows along z include the corners; the x loop below starts at wallMinZ + 1 and stops
        // before wallMaxZ so the corners are not visited twice.
        for (int x = wallMinX; x <= wallMaxX; x++) {
            barrierColumn(level, cursor, barrier, x, wallMinZ, bottom, top);
            barrierColumn(level, cursor, barrier, x, wallMaxZ, bottom, top);
        }
        for (int z = wallMinZ + 1; z < wallMaxZ; z++) {
            barrierColumn(level, cursor, barrier, wallMinX, z, bottom, top);
            barrierColumn(level, cursor, barrier, wallMaxX, z, bottom, top);
        }
    }

    private static void barrierColumn(ServerLevel level, BlockPos.MutableBlockPos cursor, BlockState barrier,
                                      int x, int z, int bottom, int top) {
        for (int y = bottom; y <= top; y++) {
            cursor.set(x, y, z);
            // Only air is replaced, so terrain inside the wall stays, and the barrier fills the
            // open space above it.
            if (level.getBlockState(cursor).isAir()) {
                level.setBlock(cursor, barrier, FLAGS);
            }
        }
    }

    /** Distance from a column to the nearest zone or pass; zero inside one. */
    static double distanceToNetwork(int x, int z, List<Zone> zones, List<Pass> passes) {
        // Stops as soon as a zone or pass contains the column. With no zones and no passes the
        // result is Double.MAX_VALUE.
        double best = Double.MAX_VALUE;
        for (Zone zone : zones) {
            best = Math.min(best, zone.distanceTo(x, z));
            if (best <= 0) return 0;
        }
        for (Pass pass : passes) {
            best = Math.min(best, pass.distanceTo(x, z));
            if (best <= 0) return 0;
        }
        return best;
    }

    /** The surface height for one column, from its distance to the network. */
    static int surfaceHeight(double distance, int x, int z, long seed, int groundY,
                                     int ridgeHeight, int roughness, int borderHeight, int margin,
                                     int flatRadius, int slopeLength,
                                     int minX, int maxX, int minZ, int maxZ) {
        double height = groundY;
        double flat = flatRadius;
        // Slope length is floored at 4 again here, since this method can be called without the
        // Build's clamping.
        double slope = Math.max(4.0, slopeLength);

        if (distance <= flat) {
            // Flat land: only a little roughness noise.
            height += noise(x, z, seed, 11) * roughness;
        } else {
            // The warp moves the ramp's start by up to 3.5 blocks so the valley edge is wavy; the
            // fade below uses the unwarped distance.
            double warped = distance + noise(x, z, seed, 41, 12) * 3.5;
            // Example: flat radius 4, slope 10, distance 9 and no warp give t 0.5; the smoothstep
            // leaves eased at 0.5, so a ridge shape of 20 adds 10.
            double t = Math.max(0, Math.min(1, (warped - flat) / slope));
            // The ramp rises out of the flat land towards the ridge.
            double eased = t * t * (3 - 2 * t);
            height += ridgeShape(x, z, seed, ridgeHeight) * eased;
            // Detail fades in over the first blocks of the slope.
            double fade = Math.min(1, (distance - flat) / 5.0);
            // Over the first five blocks past the flat radius the detail fades in with the same
            // smoothstep; from distance flat + 5 it is at full strength.
            height += slopeDetail(x, z, seed) * (fade * fade * (3 - 2 * fade));
        }

        // Beyond the network's bounds, rise towards the border height.
        int overshoot = 0;
        // Overshoot is the larger distance outside the network's box on either axis.
        if (x < minX) overshoot = Math.max(overshoot, minX - x);
        if (x > maxX) overshoot = Math.max(overshoot, x - maxX);
        if (z < minZ) overshoot = Math.max(overshoot, minZ - z);
        if (z > maxZ) overshoot = Math.max(overshoot, z - maxZ);
        if (overshoot > 0) {
            // Squared growth keeps the rise gentle near the network. Example: margin 12, overshoot
            // 6 and border height 16 give 16 * 0.25 = 4; at the outer edge the full border height
            // is reached, give or take 3 of noise.
            double t = Math.min(1, overshoot / (double) margin);
            double border = borderHeight * t * t;
            // Math.max only ever raises the ground here, so a high ridge in the margin stays.
            height = Math.max(height, groundY + border + noise(x, z, seed, 37) * 3);
        }
        return (int) Math.round(height);
    }

    /** Decorates a carved valley in one synchronous pass. */
    public static void decorate(ServerLevel level, DungeonTheme theme, long seed, Valley valley) {
        Flora job = beginFlora(theme, seed, valley);
        if (job == null) {
            return;
        }
        // The first step digs ponds and returns false; the second step, unlimited, decorates every
        // column and returns true.
        while (!job.step(level, Integer.MAX_VALUE)) {
            // stepping to completion is the whole job here
        }
    }

    /**
     * Prepares the resumable decoration, or null when there is no valley,
     * flora is disabled or the configured density is zero.
     */
    static Flora beginFlora(DungeonTheme theme, long seed, Valley valley) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (valley == null || !config.valleyFlora) {
            return null;
        }
        // Density is clamped to 0..4 and multiplies every placement chance below.
        double density = Math.max(0, Math.min(4, config.valleyFloraDensity));
        if (density <= 0) {
            return null;
        }
        return new Flora(theme, seed, valley, density);
    }

    /** The resumable decoration sweep. */
    static final class Flora {
        private final DungeonTheme.Flora flora;
        private final double density;
        private final BlockState liquid;
        private final BlockState rock;
        private final BlockState light;
        private final Random random;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private final Landscape landscape;
        /** The landscape's plants, or the theme flora's. */
        private final List<BlockState> plants;
        /** Features resolved once per decoration — see {@link #placeVegetation}. */
        private final Map<String, Feature> features = new HashMap<>();
        private final Valley valley;
        private final long seed;
        /**
         * Counts only landscape features that were actually placed; trees, plants and the other
         * decorations are not counted.
         */
        private int placedFeatures;
        private boolean pondsDone;
        /**
         * The next column to decorate; it moves only forward from the valley's minimum x.
         */
        private int x;

        Flora(DungeonTheme theme, long seed, Valley valley, double density) {
            this.flora = theme.flora();
            this.density = density;
            this.liquid = theme.terrain().liquid();
            this.rock = theme.terrain().rock();
            this.light = theme.palette().light();
            // Seeded from the valley seed, so the same seed and valley replay the same draws as
            // long as the sweep order and the checks that draw stay the same.
            this.random = new Random(seed ^ 0x5ca77e4dL);
            this.landscape = Landscape.of(theme, seed);
            // A landscape that has plants replaces the theme flora's plants entirely.
            this.plants = landscape.plants() != null ? landscape.plants() : flora.plants();
            this.valley = valley;
            this.seed = seed;
            this.x = valley.minX();
        }

        /** Ponds on the first step, then up to {@code columns} columns per step. */
        boolean step(ServerLevel level, int columns) {
            // Ponds are dug before any column is decorated. Stored heights are not updated by
            // digging, but the air and solid checks in decorateColumn look at the real blocks.
            if (!pondsDone) {
                digPonds(level, valley, seed, liquid, flora.pondChance());
                pondsDone = true;
                // Returning false here makes ponds a step of their own, however large the column
                // budget.
                return false;
            }
            // A budget of zero or less decorates nothing, unlike Build.step, which always carves
            // at least one strip.
            for (int done = 0; done < columns && x < valley.minX() + valley.width(); done++) {
                for (int z = valley.minZ(); z < valley.minZ() + valley.depth(); z++) {
                    decorateColumn(level, valley, x, z);
                }
                x++;
            }
            if (x < valley.minX() + valley.width()) {
                return false;
            }
            SoloMiningMod.LOGGER.info("Solo Mining: Landschaft {} — {} Bäume und Merkmale gesetzt.",
                    landscape, placedFeatures);
            return true;
        }

        private void decorateColumn(ServerLevel level, Valley valley, int x, int z) {
            int surface = valley.heightAt(x, z);
            // Columns outside the valley have no height and are skipped.
            if (surface == Integer.MIN_VALUE) return;

            boolean lane = valley.laneAt(x, z);
            boolean core = valley.coreAt(x, z);
            // A valley-edge column reports Integer.MAX_VALUE and so is skipped too, as is anything
            // with a step larger than 2.
            int rise = neighbourRise(valley, x, z);
            if (rise > 2) return;

            // Patches, not uniform scatter: vegetation gathers in stands with
            // bare ground between.
            double patch = (noise(x, z, seed, 61, 10) + 1) / 2;
            double plantChance = flora.plantChance() * density
                    * (lane ? 0.75 : 1.0)
                    * (0.2 + 2.4 * patch * patch);

            // Landscape vegetation takes the place of the theme's own trees.
            boolean field = !lane && !landscape.vegetation.isEmpty()
                    && rise <= 1 && random.nextDouble() < landscape.density() * density;
            // Trees only appear when the landscape has no vegetation, so field and tree never both
            // apply.
            boolean tree = !field && landscape.vegetation.isEmpty()
                    && !lane && flora.log() != null
                    && rise <= 1 && random.nextDouble() < flora.treeChance() * density;
            boolean pillar = !lane && flora.pillar() != null
                    && rise <= 0 && random.nextDouble() < flora.pillarChance() * density;
            boolean boulder = !core && rise <= 1
                    && random.nextDouble() < BOULDER_CHANCE * density;
            boolean lightCairn = !core && rise <= 1
                    && random.nextDouble() < LIGHT_CHANCE * density;
            boolean tallPlant = !flora.tallPlants().isEmpty()
                    && random.nextDouble() < flora.tallPlantChance() * density
                    * (0.2 + 2.4 * patch * patch);
            boolean plant = !plants.isEmpty()
                    && random.nextDouble() < plantChance;
            // When nothing was chosen, the column is left without reading any block.
            if (!(field || tree || pillar || boulder || lightCairn || tallPlant || plant)) {
                return;
            }

            // Decoration needs air directly above a solid surface block, which rules out columns
            // altered after the carve, such as pond columns.
            cursor.set(x, surface + 1, z);
            if (!level.getBlockState(cursor).isAir()) {
                return;
            }
            cursor.set(x, surface, z);
            if (!level.getBlockState(cursor).isSolid()) {
                return;
            }
            cursor.set(x, surface + 1, z);
            // The chain gives a fixed priority: the first chosen kind is placed and the rest are
            // dropped for this column.
            if (field) {
                Landscape.Veg veg = landscape.pickVegetation(random);
                if (veg != null && placeVegetation(level, valley, features, veg, random, x, surface, z)) {
                    placedFeatures++;
                }
            } else if (tree) {
                placeTree(level, cursor, random, x, surface, z, flora.log(), flora.leaves());
            } else if (pillar) {
                placePillar(level, cursor, random, x, surface, z, flora.pillar(), flora.pillarMaxHeight());
            } else if (boulder) {
                placeBoulder(level, cursor, random, x, surface, z, rock);
            } else if (lightCairn) {
                placeLightCairn(level, cursor, x, surface, z, rock, light);
            } else if (tallPlant) {
                BlockState base = flora.tallPlants().get(random.nextInt(flora.tallPlants().size()));
                // Both plant kinds are placed only where the block at the cursor, one above the
                // surface, can hold them.
                if (base.canSurvive(level, cursor)) {
                    placeTallPlant(level, cursor, x, surface, z, base);
                }
            } else {
                BlockState plantState = plants.get(random.nextInt(plants.size()));
                if (plantState.canSurvive(level, cursor)) {
                    level.setBlock(cursor, plantState, FLAGS);
                }
            }
        }
    }

    /**
     * Places a landscape feature on a column, unless a clearing or the edge
     * of the valley lies within its reach. The ground block is restored when
     * placement fails.
     */
    private static boolean placeVegetation(ServerLevel level,
                                           Valley valley,
                                           Map<String, Feature> features,
                                           Landscape.Veg veg,
                                           Random random,
                                           int x, int surface, int z) {
        // Probes the eight points at the feature's reach in the cardinal and diagonal directions.
        // Example: radius 3 checks (x±3, z), (x, z±3) and (x±3, z±3); one core column or one
        // column outside the valley cancels placement. Points between the probes are not checked.
        int reach = Math.max(1, veg.radius());
        for (int[] offset : RING) {
            if (valley.coreAt(x + offset[0] * reach, z + offset[1] * reach)) {
                return false;
            }
            if (valley.heightAt(x + offset[0] * reach, z + offset[1] * reach) == Integer.MIN_VALUE) {
                return false;
            }
        }
        // The cache is keyed by the feature name while the registry lookup uses the id.
        // HashMap.computeIfAbsent records no entry for a null result, so a missing feature is
        // looked up again each time.
        var feature = features.computeIfAbsent(veg.feature(),
                name -> level.registryAccess().lookupOrThrow(Registries.FEATURE).getValue(veg.id()));
        if (feature == null) {
            return false;
        }

        // The feature may bring its own base block to grow from.
        BlockPos ground = new BlockPos(x, surface, z);
        // The original ground is saved so it can be restored if placement fails or leaves dirt.
        BlockState before = level.getBlockState(ground);
        if (veg.base() != null) {
            level.setBlock(ground, veg.base(), FLAGS);
        }
        // The feature's RandomSource is seeded from the decoration's own Random, so its shape also
        // follows the valley seed. It grows from the block above the surface.
        boolean placed = feature.place(level, level.getChunkSource().getGenerator(),
                RandomSource.create(random.nextLong()), ground.above());
        if (!placed) {
            level.setBlock(ground, before, FLAGS);
            return false;
        }
        // Without a base of its own, dirt the feature left under itself is
        // turned back into the original ground.
        if (veg.base() == null && level.getBlockState(ground).is(Blocks.DIRT)
                && !before.is(Blocks.DIRT)) {
            level.setBlock(ground, before, FLAGS);
        }
        return true;
    }

    /**
     * Cardinal then diagonal unit offsets, scaled by the feature's reach.
     */
    private static final int[][] RING = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private static void placeTallPlant(ServerLevel level, BlockPos.MutableBlockPos cursor,
                                       int x, int surface, int z, BlockState base) {
        cursor.set(x, surface + 2, z);
        // Both halves need room: if the second block above the surface is not air, nothing is
        // placed. The lower block was already found to be air.
        if (!level.getBlockState(cursor).isAir()) {
            return;
        }
        level.setBlock(cursor, base.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), FLAGS);
        cursor.set(x, surface + 1, z);
        level.setBlock(cursor, base.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER), FLAGS);
    }

    private static void placeBoulder(ServerLevel level, BlockPos.MutableBlockPos cursor, Random random,
                                     int x, int surface, int z, BlockState block) {
        // Radius 0 or 1. Radius 0 gives one column, 1 or 2 high; radius 1 gives a diamond of five
        // columns, where the centre is 1 or 2 high and each arm 0 or 1 high.
        int radius = random.nextInt(2);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int taper = Math.abs(dx) + Math.abs(dz);
                if (taper <= radius) {
                    // Each column's height is drawn separately, so a boulder's shape varies from
                    // column to column.
                    int height = 1 + random.nextInt(2) - taper;
                    for (int y = 1; y <= height; y++) {
                        cursor.set(x + dx, surface + y, z + dz);
                        if (level.getBlockState(cursor).isAir()) {
                            level.setBlock(cursor, block, FLAGS);
                        }
                    }
                }
            }
        }
    }

    private static void placeLightCairn(ServerLevel level, BlockPos.MutableBlockPos cursor,
                                        int x, int surface, int z, BlockState stone, BlockState light) {
        // The light sits on a single stone, at the second and first blocks above the surface;
        // nothing is placed if the upper spot is not air.
        cursor.set(x, surface + 2, z);
        if (!level.getBlockState(cursor).isAir()) {
            return;
        }
        level.setBlock(cursor, light, FLAGS);
        cursor.set(x, surface + 1, z);
        level.setBlock(cursor, stone, FLAGS);
    }

    /** The largest height step to the four neighbours; the valley edge counts as infinitely steep. */
    private static int neighbourRise(Valley valley, int x, int z) {
        int surface = valley.heightAt(x, z);
        int rise = 0;
        for (int[] offset : NEIGHBOURS) {
            int neighbour = valley.heightAt(x + offset[0], z + offset[1]);
            // Returning at once lets callers treat edge columns as too steep with one comparison.
            if (neighbour == Integer.MIN_VALUE) {
                return Integer.MAX_VALUE;
            }
            rise = Math.max(rise, Math.abs(neighbour - surface));
        }
        return rise;
    }

    /**
     * At most one pond per region: a seeded roll decides whether the region
     * gets one, then seeded spots are tried with shrinking radii until a pond fits.
     */
    private static void digPonds(ServerLevel level, Valley valley, long seed, BlockState liquid, double chance) {
        // A chance of zero or less means no ponds.
        if (chance <= 0.0) {
            return;
        }
        int maxX = valley.minX() + valley.width() - 1;
        int maxZ = valley.minZ() + valley.depth() - 1;
        // floorDiv assigns negative coordinates to the right 48-block regions; every region
        // touching the valley gets a roll.
        for (int rx = Math.floorDiv(valley.minX(), POND_REGION); rx <= Math.floorDiv(maxX, POND_REGION); rx++) {
            for (int rz = Math.floorDiv(valley.minZ(), POND_REGION); rz <= Math.floorDiv(maxZ, POND_REGION); rz++) {
                // hash lies in -1..1, so this maps it to 0..1; with chance 0.3, roughly three
                // regions in ten are considered.
                if ((hash(rx, rz, seed, 91) + 1.0) / 2.0 >= chance) {
                    continue;
                }
                double sizeRoll = (hash(rx, rz, seed, 101) + 1.0) / 2.0;
                // sizeRoll is below 1, so the wanted radius is 3 to 8.
                int wanted = POND_MIN_RADIUS + (int) (sizeRoll * 6.0);
                boolean placed = false;
                for (int attempt = 0; attempt < POND_ATTEMPTS && !placed; attempt++) {
                    double px = (hash(rx, rz, seed, 97 + attempt * 13) + 1.0) / 2.0;
                    double pz = (hash(rx, rz, seed, 103 + attempt * 13) + 1.0) / 2.0;
                    // Offsets 0..46 keep each candidate centre inside its own region, though the
                    // pond can extend past it.
                    int centerX = rx * POND_REGION + (int) (px * 47.0);
                    int centerZ = rz * POND_REGION + (int) (pz * 47.0);
                    // Each spot tries the wanted radius, then smaller ones down to the minimum,
                    // before the next spot is tried; the first pond that fits ends the region.
                    for (int radius = wanted; radius >= POND_MIN_RADIUS && !placed; radius--) {
                        placed = digPond(level, valley, centerX, centerZ, radius, liquid);
                    }
                }
            }
        }
    }

    /**
     * Digs one round pond if its surroundings are inside the valley, off the
     * network, fairly level, low enough and open to the sky. Lava also stays
     * out of the flat land.
     */
    private static boolean digPond(ServerLevel level, Valley valley, int centerX, int centerZ, int radius,
                                   BlockState liquid) {
        boolean dangerous = liquid.getBlock() == Blocks.LAVA;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // The check disk is one block wider than the pond, so a rim of surrounding ground is also
        // tested.
        int checkRadius = radius + 1;
        for (int dx = -checkRadius; dx <= checkRadius; dx++) {
            for (int dz = -checkRadius; dz <= checkRadius; dz++) {
                // Keeps the disk round: points further than checkRadius from the centre are
                // skipped.
                if (dx * dx + dz * dz > checkRadius * checkRadius) continue;
                int x = centerX + dx;
                int z = centerZ + dz;
                if (valley.coreAt(x, z)) {
                    return false;
                }
                // Water may lie in flat land; lava may not.
                if (dangerous && valley.laneAt(x, z)) {
                    return false;
                }
                int height = valley.heightAt(x, z);
                if (height == Integer.MIN_VALUE) {
                    return false;
                }
                lowest = Math.min(lowest, height);
                highest = Math.max(highest, height);
            }
        }
        // The disk's surface may vary by at most 6 blocks, and its lowest point must be within 4
        // blocks of groundY.
        if (highest - lowest > POND_MAX_RELIEF) {
            return false;
        }
        if (lowest > valley.groundY() + 4) {
            return false;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -checkRadius; dx <= checkRadius; dx++) {
            for (int dz = -checkRadius; dz <= checkRadius; dz++) {
                if (dx * dx + dz * dz > checkRadius * checkRadius) continue;
                int x = centerX + dx;
                int z = centerZ + dz;
                // Checks the block above each stored surface; anything other than air cancels the
                // pond before any block is changed.
                cursor.set(x, valley.heightAt(x, z) + 1, z);
                if (!level.getBlockState(cursor).isAir()) {
                    return false;
                }
            }
        }
        // The water surface sits at the lowest surrounding ground; depth falls off towards the rim.
        int waterLevel = lowest;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > radius) continue;
                // Depth falls off linearly and is rounded. Example: radius 4 gives depth 3 at the
                // centre, 2 at distance 2, 1 at distance 3, and 0 at the rim, which is skipped.
                int depth = (int) Math.round(POND_DEPTH * (1.0 - distance / radius));
                if (depth <= 0) continue;
                int x = centerX + dx;
                int z = centerZ + dz;
                int surface = valley.heightAt(x, z);
                // Ground above the water level is removed so the liquid surface lies open, with
                // air above it.
                for (int y = waterLevel + 1; y <= surface; y++) {
                    cursor.set(x, y, z);
                    level.setBlock(cursor, Blocks.AIR.defaultBlockState(), FLAGS);
                }
                // Fills depth layers ending at the water level. The stored heights are left as
                // they were.
                for (int y = waterLevel - depth + 1; y <= waterLevel; y++) {
                    cursor.set(x, y, z);
                    level.setBlock(cursor, liquid, FLAGS);
                }
            }
        }
        return true;
    }

    private static void placeTree(ServerLevel level, BlockPos.MutableBlockPos cursor, Random random,
                                  int x, int surface, int z, BlockState log, BlockState leaves) {
        // The trunk is 4 to 6 logs; crownBase is the layer just below the top log.
        int trunk = 4 + random.nextInt(3);
        int crownBase = surface + trunk - 1;
        for (int dy = -2; dy <= 2; dy++) {
            int y = crownBase + dy;
            // Reduces to radius 2 for the lower three crown layers and 1 for the top two.
            int radius = dy <= -1 ? 2 : (dy == 0 ? 2 : (dy == 1 ? 1 : 1));
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // With radius 2, (±2,±1) is kept and the (±2,±2) corners are cut; with radius
                    // 1 the whole 3 by 3 square is kept.
                    if (dx * dx + dz * dz > radius * radius + 1) continue;
                    // The centre stays clear where the trunk passes; only the top layer gets a
                    // centre leaf, one above the top log.
                    if (dx == 0 && dz == 0 && dy <= 1) continue;
                    cursor.set(x + dx, y, z + dz);
                    if (level.getBlockState(cursor).isAir()) {
                        level.setBlock(cursor, leaves, FLAGS);
                    }
                }
            }
        }
        // Logs are set after the leaves without any air check, so the trunk replaces whatever
        // stands in its column.
        for (int i = 1; i <= trunk; i++) {
            cursor.set(x, surface + i, z);
            level.setBlock(cursor, log, FLAGS);
        }
    }

    private static void placePillar(ServerLevel level, BlockPos.MutableBlockPos cursor, Random random,
                                    int x, int surface, int z, BlockState block, int maxHeight) {
        // Height is 1 to maxHeight, with maxHeight below 1 treated as 1; building stops at the
        // first block that is not air.
        int height = 1 + random.nextInt(Math.max(1, maxHeight));
        for (int i = 1; i <= height; i++) {
            cursor.set(x, surface + i, z);
            if (!level.getBlockState(cursor).isAir()) {
                return;
            }
            level.setBlock(cursor, block, FLAGS);
        }
    }

    private static final int[][] NEIGHBOURS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Side of a pond region in blocks; the offsets of up to 46 in digPonds fit inside it.
     */
    private static final int POND_REGION = 48;
    private static final int POND_MIN_RADIUS = 3;
    private static final int POND_MAX_RADIUS = 8;
    private static final int POND_DEPTH = 3;
    private static final int POND_MAX_RELIEF = 6;
    private static final int POND_ATTEMPTS = 16;
    /**
     * Per-column chances before density scaling; density up to 4 can raise them fourfold.
     */
    private static final double BOULDER_CHANCE = 0.0022;
    private static final double LIGHT_CHANCE = 0.0006;

    /** How thick one layer of rock is, in blocks of height. */
    private static final int STRATUM_HEIGHT = 3;

    /** Low, broad forms carrying the summit; small bumps laid over them. */
    private static double ridgeShape(int x, int z, long seed, int ridgeHeight) {
        // The broad layer changes over 24-block cells and the medium layer over 8-block cells.
        // Together the result stays within 0.52 to 1.48 times ridgeHeight; a ridge height of 20
        // gives 10.4 to 29.6.
        double broad = noise(x, z, seed, 23, 24) * (ridgeHeight * 0.30);
        double medium = noise(x, z, seed, 29, 8) * (ridgeHeight * 0.18);
        return ridgeHeight + broad + medium;
    }

    private static double slopeDetail(int x, int z, long seed) {
        // Fine bumps within plus or minus 2.2 blocks, from cells of 4 and 2.
        return noise(x, z, seed, 43, 4) * 1.5 + noise(x, z, seed, 47, 2) * 0.7;
    }

    /** The patch block where the noise is high, otherwise the top block. */
    private static BlockState surfaceBlockFor(int x, int z, long seed,
                                              BlockState groundTop, BlockState groundPatch) {
        // Noise above 0.5 covers only part of the ground, so the patch block appears in scattered
        // spots.
        return noise(x, z, seed, 53, 6) > 0.5 ? groundPatch : groundTop;
    }

    /** Value noise in -1..1 at the default cell size of 8. */
    private static double noise(int x, int z, long seed, int salt) {
        return noise(x, z, seed, salt, 8);
    }

    /** Value noise in -1..1 at one scale. */
    static double noise(int x, int z, long seed, int salt, int cell) {
        // floorDiv keeps the position inside its cell in 0..1 even for negative coordinates.
        // Example: cell 8 and x -3 give gx -1 and fx (-3 + 8) / 8 = 0.625.
        int gx = Math.floorDiv(x, cell);
        int gz = Math.floorDiv(z, cell);
        double fx = (double) (x - gx * cell) / cell;
        double fz = (double) (z - gz * cell) / cell;
        // Smoothstep on each axis removes visible creases at cell edges; the bilinear blend of the
        // four corner hashes below stays within their -1..1 range.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);

        double v00 = hash(gx, gz, seed, salt);
        double v10 = hash(gx + 1, gz, seed, salt);
        double v01 = hash(gx, gz + 1, seed, salt);
        double v11 = hash(gx + 1, gz + 1, seed, salt);

        double top = v00 + (v10 - v00) * fx;
        double bottom = v01 + (v11 - v01) * fx;
        return top + (bottom - top) * fz;
    }

    /** Integer lattice hash mapped to -1..1. */
    private static double hash(int x, int z, long seed, int salt) {
        // The long literals make each product a long multiplication, so large coordinates do not
        // wrap as int. The salt keeps noise layers with different salts independent for one seed.
        long h = seed ^ (x * 341873128712L) ^ (z * 132897987541L) ^ (salt * 1013904223L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The top 53 bits form a double in 0..1 exclusive of 1, which maps to -1 up to but not
        // including 1.
        return ((h >>> 11) / (double) (1L << 53)) * 2 - 1;
    }

    /**
     * Converts routes into the passes the carve wants: each route is three
     * points as {@code [x1, z1, x2, z2, x3, z3]}, giving two straight passes.
     */
    public static List<Pass> passesFrom(List<int[]> routes, double halfWidth) {
        // Each route must hold at least six values or an ArrayIndexOutOfBoundsException is thrown;
        // the middle point is shared, so the two passes meet there, and all passes get the same
        // half width.
        List<Pass> result = new ArrayList<>();
        for (int[] route : routes) {
            result.add(new Pass(route[0], route[1], route[2], route[3], halfWidth));
            result.add(new Pass(route[2], route[3], route[4], route[5], halfWidth));
        }
        return result;
    }
}
