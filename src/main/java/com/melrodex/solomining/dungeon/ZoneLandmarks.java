/*
 * Builds small fixed structures at a point in a valley. poolFor lists the landmark kinds a theme
 * may use, and build sends one kind to its builder. Each builder reads column heights from
 * valley.heightAt and writes blocks above them through put, which only fills air or replaceable
 * cells, so later writes never overwrite earlier ones or solid terrain. A height of
 * Integer.MIN_VALUE means the column has no usable ground, and that column is skipped. Every
 * random choice comes from the caller's Random, drawn in a fixed order within each builder.
 */
package com.melrodex.solomining.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Small authored set-pieces placed in a valley. The builders are deliberately simple (a handful of
 * block writes each), and every column follows the terrain underneath it.
 */
final class ZoneLandmarks {
    /**
     * Never instantiated; every member is static.
     */
    private ZoneLandmarks() {}

    /** The set-piece kinds; the radius is how far they reach from the zone centre. */
    enum Landmark {
        ARCH(3, false),
        FALLEN_TREE(5, false),
        CRYSTALS(3, false),
        STONE_CIRCLE(5, true),
        CAMP(3, false),
        FOSSIL(5, true),
        STATUE(1, false),
        TOWER(2, false),
        SHRINE(2, false);

        /**
         * Reach from the centre, in blocks. For example, a fallen tree reaches 5 because its trunk
         * runs up to len = 5 cells each way.
         */
        final int radius;
        final boolean walkable;
        Landmark(int radius, boolean walkable) { this.radius = radius; this.walkable = walkable; }
    }

    /** The pool a theme draws from. */
    static List<Landmark> poolFor(DungeonTheme theme) {
        // List.of is immutable and remove would throw, so the values are copied into an ArrayList.
        // Each call returns a new list the caller may change.
        List<Landmark> pool = new ArrayList<>(List.of(Landmark.values()));
        // A theme with no authored trunk can't lie a fallen tree down.
        if (theme.flora().log() == null) pool.remove(Landmark.FALLEN_TREE);
        return pool;
    }

    /** Builds {@code landmark} centred at ({@code cx}, {@code cz}) — every column clamped to terrain. */
    static void build(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley, Random rng,
                      Landmark landmark, int cx, int cz) {
        // Palette and rock states are read once and passed only to the builders that use them.
        BlockState trim = theme.palette().trim();
        BlockState accent = theme.palette().accent();
        BlockState rock = theme.terrain().rock();
        // An arrow switch over every enum constant, so no default case is needed.
        switch (landmark) {
            case ARCH -> arch(level, valley, rng, cx, cz, trim, accent);
            case FALLEN_TREE -> fallenTree(level, theme, valley, rng, cx, cz);
            case CRYSTALS -> crystals(level, theme, valley, rng, cx, cz);
            case STONE_CIRCLE -> stoneCircle(level, valley, rng, cx, cz, rock, trim);
            case CAMP -> camp(level, theme, valley, rng, cx, cz);
            case FOSSIL -> fossil(level, valley, rng, cx, cz);
            case STATUE -> statue(level, valley, cx, cz, trim, accent);
            case TOWER -> tower(level, valley, rng, cx, cz, trim, accent);
            case SHRINE -> shrine(level, valley, cx, cz, trim, accent);
        }
    }

    /** A two-pillar stone arch spanning five blocks across, oriented along X or Z at random. */
    private static void arch(ServerLevel level, ValleyTerrain.Valley valley, Random rng,
                             int cx, int cz, BlockState trim, BlockState accent) {
        boolean alongX = rng.nextBoolean();
        // Highest ground in the 7x7 square around the centre. Every pillar rises to base + 4, so
        // the lintel at base + 5 stays level even on a slope.
        int base = maxGround(valley, cx, cz, 3);
        if (base == Integer.MIN_VALUE) return;
        // Two pillars at offset ±2 along the span, up to four blocks above the highest ground.
        for (int s = -2; s <= 2; s += 4) {
            int px = alongX ? cx + s : cx;
            int pz = alongX ? cz : cz + s;
            int ground = valley.heightAt(px, pz);
            if (ground == Integer.MIN_VALUE) continue;
            // Each pillar starts at its own ground. With base 64 and ground 62, it fills y 63 to
            // 68 and meets the lintel at 69.
            for (int y = ground + 1; y <= base + 4; y++) put(level, px, y, pz, trim);
        }
        // The lintel spans the gap, with an accent keystone at the apex.
        for (int s = -2; s <= 2; s++) {
            // Only the cells at s = ±1 can be dropped, each with a 1-in-3 chance. The ends over
            // the pillars and the keystone are always attempted.
            if (Math.abs(s) == 1 && rng.nextInt(3) == 0) continue; // a little wear on the shoulders
            int ix = alongX ? cx + s : cx;
            int iz = alongX ? cz : cz + s;
            put(level, ix, base + 5, iz, s == 0 ? accent : trim);
        }
    }

    /** A felled trunk lying on the ground with a little leaf litter. */
    private static void fallenTree(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                                   Random rng, int cx, int cz) {
        BlockState log = theme.flora().log();
        BlockState leaves = theme.flora().leaves();
        // build can be called with FALLEN_TREE even when poolFor would not offer it, so a theme
        // without a log is checked here again.
        if (log == null) return;
        boolean alongX = rng.nextBoolean();
        // The log is turned to lie along the chosen axis. A block without an AXIS property is used
        // as it is.
        BlockState lying = log.hasProperty(RotatedPillarBlock.AXIS)
                ? log.setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z) : log;
        // Leaves are marked persistent so they don't decay when no log is nearby. A null leaves
        // state stays null, and put ignores it.
        BlockState leaf = leaves == null ? null
                : (leaves.hasProperty(LeavesBlock.PERSISTENT) ? leaves.setValue(LeavesBlock.PERSISTENT, true) : leaves);
        // len is 4 or 5, so the trunk covers 9 or 11 cells.
        int len = 4 + rng.nextInt(2);
        for (int s = -len; s <= len; s++) {
            int x = alongX ? cx + s : cx;
            int z = alongX ? cz : cz + s;
            int ground = valley.heightAt(x, z);
            if (ground == Integer.MIN_VALUE) continue;
            put(level, x, ground + 1, z, lying);
            // s > len - 3 picks the last two cells at the crown end. For len 4 that is s = 3 and
            // 4, and each gets leaves with a 50% chance.
            if (leaf != null && s > len - 3 && rng.nextBoolean()) {
                // A spray of leaves near the crown end, away from the roots.
                put(level, x, ground + 2, z, leaf);
                // The second leaf sits one cell to the side of the trunk, across its axis.
                put(level, alongX ? x : x + 1, ground + 1, alongX ? z + 1 : z, leaf);
            }
        }
        // The torn-up root ball at one end.
        int rx = alongX ? cx - len : cx;
        int rz = alongX ? cz : cz - len;
        int ground = valley.heightAt(rx, rz);
        if (ground == Integer.MIN_VALUE) return;
        for (int y = ground + 1; y <= ground + 3; y++) put(level, rx, y, rz, Blocks.ROOTED_DIRT.defaultBlockState());
        // Two unrotated logs stick out on either side of the root ball at ground + 2.
        put(level, alongX ? rx : rx + 1, ground + 2, alongX ? rz + 1 : rz, log);
        put(level, alongX ? rx : rx - 1, ground + 2, alongX ? rz - 1 : rz, log);
    }

    /** A knot of themed spires — ice, blackstone and magma, sandstone, or amethyst by default. */
    private static void crystals(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                                 Random rng, int cx, int cz) {
        BlockState body;
        BlockState tip;
        // Themes other than the three listed get amethyst.
        switch (theme) {
            case ICE_WASTELAND -> { body = Blocks.PACKED_ICE.defaultBlockState(); tip = Blocks.BLUE_ICE.defaultBlockState(); }
            case VOLCANIC_DEPTHS -> { body = Blocks.BLACKSTONE.defaultBlockState(); tip = Blocks.MAGMA_BLOCK.defaultBlockState(); }
            case SAND_TEMPLE -> { body = Blocks.SMOOTH_SANDSTONE.defaultBlockState(); tip = Blocks.CHISELED_SANDSTONE.defaultBlockState(); }
            default -> { body = Blocks.AMETHYST_BLOCK.defaultBlockState(); tip = Blocks.AMETHYST_CLUSTER.defaultBlockState(); }
        }
        int spires = 3 + rng.nextInt(3);
        for (int i = 0; i < spires; i++) {
            // Offsets run from -2 to 2. Spires can land on the same column, and then put keeps the
            // first spire's blocks.
            int dx = rng.nextInt(5) - 2;
            int dz = rng.nextInt(5) - 2;
            int ground = valley.heightAt(cx + dx, cz + dz);
            if (ground == Integer.MIN_VALUE) continue;
            // height is 2 to 5. Body fills ground + 1 to ground + height - 1 and the tip sits at
            // ground + height, so height 2 gives one body block under the tip.
            int height = 2 + rng.nextInt(4);
            for (int y = ground + 1; y < ground + height; y++) put(level, cx + dx, y, cz + dz, body);
            put(level, cx + dx, ground + height, cz + dz, tip);
        }
    }

    /** A stone ring of standing monoliths around a candle-lit centre stone. */
    private static void stoneCircle(ServerLevel level, ValleyTerrain.Valley valley, Random rng,
                                    int cx, int cz, BlockState rock, BlockState trim) {
        // Six to eight stones, spread at equal angles.
        int stones = 6 + rng.nextInt(3);
        // A random phase from 0 to π turns the ring so it does not always start on the +X axis.
        double phase = rng.nextDouble() * Math.PI;
        for (int i = 0; i < stones; i++) {
            double angle = phase + (double) i * 2 * Math.PI / stones;
            // The radius is 4, rounded to the grid. At angle 0 the stone lands at (cx + 4, cz).
            int x = cx + (int) Math.round(Math.cos(angle) * 4);
            int z = cz + (int) Math.round(Math.sin(angle) * 4);
            int ground = valley.heightAt(x, z);
            if (ground == Integer.MIN_VALUE) continue;
            int height = 2 + rng.nextInt(2); // monoliths are 2-3 blocks tall
            for (int y = ground + 1; y <= ground + height; y++) put(level, x, y, z, rock);
        }
        int ground = valley.heightAt(cx, cz);
        if (ground != Integer.MIN_VALUE) {
            put(level, cx, ground + 1, cz, trim); // the centrepiece
            put(level, cx, ground + 2, cz, Blocks.CANDLE.defaultBlockState());
        }
    }

    /** A little abandoned camp: an unlit fire, two log benches, a barrel with a lantern, and a hay bale. */
    private static void camp(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                             Random rng, int cx, int cz) {
        BlockState log = theme.flora().log() != null ? theme.flora().log() : Blocks.SPRUCE_LOG.defaultBlockState();
        int ground = valley.heightAt(cx, cz);
        // Without ground at the centre, no part of the camp is built, not even the benches.
        if (ground == Integer.MIN_VALUE) return;
        put(level, cx, ground + 1, cz, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
        boolean alongX = rng.nextBoolean();
        // Bench logs lie along the bench's length axis.
        BlockState bench = log.hasProperty(RotatedPillarBlock.AXIS)
                ? log.setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z) : log;
        // Two benches face each other at offset ±2 across the axis, each two cells long at steps
        // -1 and 0, so they sit one cell off-centre.
        for (int s = -2; s <= 2; s += 4) {
            for (int step = -1; step <= 0; step++) {
                int x = alongX ? cx + step : cx + s;
                int z = alongX ? cz + s : cz + step;
                int g = valley.heightAt(x, z);
                if (g != Integer.MIN_VALUE) put(level, x, g + 1, z, bench);
            }
        }
        // A barrel with a lantern on one corner, a bale of hay on the opposite one.
        int tx = cx + (alongX ? 2 : -2), tz = cz + (alongX ? -2 : 2);
        int g = valley.heightAt(tx, tz);
        if (g != Integer.MIN_VALUE) {
            put(level, tx, g + 1, tz, Blocks.BARREL.defaultBlockState());
            put(level, tx, g + 2, tz, Blocks.LANTERN.defaultBlockState());
        }
        int hx = cx - (alongX ? 2 : -2), hz = cz - (alongX ? -2 : 2);
        g = valley.heightAt(hx, hz);
        if (g != Integer.MIN_VALUE) put(level, hx, g + 1, hz, Blocks.HAY_BLOCK.defaultBlockState());
    }

    /** A bone fossil: a spine of bone blocks with ribs and a skull at one end. */
    private static void fossil(ServerLevel level, ValleyTerrain.Valley valley, Random rng, int cx, int cz) {
        boolean alongX = rng.nextBoolean();
        BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();
        // The spine bone is turned along the fossil's axis.
        if (bone.hasProperty(RotatedPillarBlock.AXIS)) bone = bone.setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z);
        // Ribs keep the default axis.
        BlockState rib = Blocks.BONE_BLOCK.defaultBlockState();
        for (int s = -4; s <= 4; s++) {
            int x = alongX ? cx + s : cx;
            int z = alongX ? cz : cz + s;
            int ground = valley.heightAt(x, z);
            if (ground == Integer.MIN_VALUE) continue;
            // Unlike the other builders, the spine goes at ground level and bypasses put, so it
            // replaces the surface block and lies half-buried. Flag 18 sends the change to clients
            // without updating neighbour shapes.
            level.setBlock(new BlockPos(x, ground, z), bone, 18);
            // Ribs grow only at s = -2, 0 and 2.
            if (s % 2 == 0 && Math.abs(s) < 4) {
                // A rib springing from each side of the spine.
                for (int side = -1; side <= 1; side += 2) {
                    int rx = alongX ? x : x + side;
                    int rz = alongX ? z + side : z;
                    int g = valley.heightAt(rx, rz);
                    if (g != Integer.MIN_VALUE) {
                        put(level, rx, g + 1, rz, rib);
                        int tx = alongX ? x : x + side * 2;
                        int tz = alongX ? z + side * 2 : z;
                        int tg = valley.heightAt(tx, tz);
                        // A second rib cell two blocks out is added with a 50% chance, and only
                        // when the first rib's column had ground.
                        if (tg != Integer.MIN_VALUE && rng.nextBoolean()) put(level, tx, tg + 1, tz, rib);
                    }
                }
            }
        }
        // The skull just past the end of the spine.
        int skx = alongX ? cx + 5 : cx, skz = alongX ? cz : cz + 5;
        int sg = valley.heightAt(skx, skz);
        if (sg != Integer.MIN_VALUE) put(level, skx, sg + 1, skz, Blocks.SKELETON_SKULL.defaultBlockState());
    }

    /** An abandoned statue: a plinth, a body, outstretched arms and a chiseled head. */
    private static void statue(ServerLevel level, ValleyTerrain.Valley valley,
                               int cx, int cz, BlockState trim, BlockState accent) {
        // Every block uses the centre column's height. The arms at ground + 3 do not follow the
        // terrain under them.
        int ground = valley.heightAt(cx, cz);
        if (ground == Integer.MIN_VALUE) return;
        put(level, cx, ground + 1, cz, accent);                 // plinth
        put(level, cx, ground + 2, cz, trim);                   // pillar
        put(level, cx, ground + 3, cz, trim);
        put(level, cx, ground + 4, cz, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        put(level, cx + 1, ground + 3, cz, trim);               // stone arms reaching out
        put(level, cx - 1, ground + 3, cz, trim);
    }

    /** A ruined watchtower: a hollow 3x3 ring of walls with a doorway and a broken top. */
    private static void tower(ServerLevel level, ValleyTerrain.Valley valley, Random rng,
                              int cx, int cz, BlockState trim, BlockState accent) {
        int height = 4 + rng.nextInt(3);                 // 4-6 blocks up
        int door = rng.nextInt(4);                       // which ring cell gets the doorway
        // The eight cells around the centre, clockwise from a corner. Corners are at even indices
        // and edge midpoints at odd ones. The centre is never written, so the tower is hollow.
        int[][] ring = {{-1,-1},{0,-1},{1,-1},{1,0},{1,1},{0,1},{-1,1},{-1,0}};
        // Only odd indices, so the doorway always falls on the middle of a side, never a corner.
        int[] doorCells = {1, 3, 5, 7};
        for (int i = 0; i < ring.length; i++) {
            int x = cx + ring[i][0], z = cz + ring[i][1];
            int ground = valley.heightAt(x, z);
            if (ground == Integer.MIN_VALUE) continue;
            // Each cell's top drops by 0 to 2. With height 4, tops fall between ground + 2 and
            // ground + 4.
            int top = ground + height - rng.nextInt(3);  // ruined tops differ per cell
            for (int y = ground + 1; y <= top; y++) {
                // The doorway leaves ground + 1 and + 2 empty. If that cell's top is ground + 2,
                // its whole column stays open.
                if (i == doorCells[door] && y <= ground + 2) continue; // the doorway
                // About one block in six is accent.
                put(level, x, y, z, rng.nextInt(6) == 0 ? accent : trim);
            }
        }
    }

    /** A small roofless shrine: a raised dais, potted flowers on the corners and an offering in the middle. */
    private static void shrine(ServerLevel level, ValleyTerrain.Valley valley,
                               int cx, int cz, BlockState trim, BlockState accent) {
        // Highest ground in the 3x3 footprint, so the dais can be flat.
        int base = maxGround(valley, cx, cz, 1);
        if (base == Integer.MIN_VALUE) return;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int ground = valley.heightAt(cx + dx, cz + dz);
                if (ground == Integer.MIN_VALUE) continue;
                // A raised dais, and potted flowers only at the four corners.
                for (int y = ground + 1; y <= base + 1; y++) put(level, cx + dx, y, cz + dz, trim);
                if (Math.abs(dx) == 1 && Math.abs(dz) == 1)
                    put(level, cx + dx, base + 2, cz + dz, Blocks.POTTED_POPPY.defaultBlockState());
            }
        }
        // The offering on its own little plinth in the middle.
        put(level, cx, base + 2, cz, accent);
        put(level, cx, base + 3, cz, Blocks.LANTERN.defaultBlockState());
    }

    /** The highest terrain in a {@code (2r+1)²} footprint centred on ({@code cx}, {@code cz}). */
    private static int maxGround(ValleyTerrain.Valley valley, int cx, int cz, int r) {
        // Starts at Integer.MIN_VALUE, so it returns MIN_VALUE only when every column does. One
        // known column is enough for a real height.
        int best = Integer.MIN_VALUE;
        for (int x = cx - r; x <= cx + r; x++)
            for (int z = cz - r; z <= cz + r; z++)
                best = Math.max(best, valley.heightAt(x, z));
        return best;
    }

    /** {@code state} at ({@code x}, {@code y}, {@code z}), only if the cell is air or replaceable. */
    private static void put(ServerLevel level, int x, int y, int z, BlockState state) {
        // A null state is skipped, so builders can pass optional states such as missing leaves.
        if (state == null) return;
        BlockPos pos = new BlockPos(x, y, z);
        BlockState existing = level.getBlockState(pos);
        // Solid blocks are never overwritten, so structures give way to terrain and to whatever
        // was placed first.
        if (existing.isAir() || existing.canBeReplaced()) {
            // Flag 18 sends the change to clients without neighbour shape updates, so nearby
            // blocks aren't reshaped while the piece is built.
            level.setBlock(pos, state, 18);
        }
    }
}
