/*
 * Places a gate-frame ring and a portal-plane fill around a two-by-three aperture, checks whether
 * a site can take one, and tears it down again. build writes the ring first and then the plane,
 * touching only positions that isClearable accepts. It records each position it changed in the
 * PortalData, so remove can set exactly those back to air. fits and isIntact are read-only checks:
 * one tests the aperture cells before a build, the other tests the anchor block at PortalData.pos
 * afterwards.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.block.PortalPlaneBlock;
import com.melrodex.solomining.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds and removes the physical portal structure for a tracked
 * {@link PortalData}. The structure is a gate frame ring with lamps around a
 * two-block wide, three-block tall portal-plane aperture.
 *
 * The base position is the aperture's bottom-left block; the frame surrounds
 * the aperture one block out on every side (width offsets -1 and +2, height
 * offsets -1 and +3).
 *
 * Placement only mutates air/replaceable blocks (see {@link #isClearable}).
 *
 * All block positions placed are recorded in {@link PortalData#placedBlocks}
 * so {@link #remove} can clear them directly.
 */
public final class PortalStructure {

    /**
     * Static helpers only; never instantiated.
     */
    private PortalStructure() {
    }

    // Aperture is 2 wide × 3 tall.
    private static final int OPENING_WIDTH = 2;
    private static final int OPENING_HEIGHT = 3;

    /**
     * Build the structure. {@code base} is the aperture's bottom-left block and
     * {@code axis} is the horizontal axis the aperture spans along: {@code X}
     * extends it eastward, {@code Z} southward. {@code portalBlock} is the plane
     * block to fill the aperture with; its {@link PortalPlaneBlock#AXIS} is set
     * to {@code axis}.
     *
     * When {@code portal} is non-null, its {@link PortalData#placedBlocks} is
     * replaced with every block position placed.
     */
    public static void build(ServerLevel level, BlockPos base, Direction.Axis axis, Block portalBlock, PortalData portal) {
        // Holds only positions this call actually changed, so blocks left alone because they were
        // not clearable are never recorded and never removed later.
        List<BlockPos> placed = new ArrayList<>();
        // Direction along which the aperture extends from the base.
        Direction outer = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;

        BlockState gate = ModBlocks.GATE_FRAME.defaultBlockState();
        // Keystone, arch and plain frame all share the same default gate state; the separate names
        // only mark the cases chosen below.
        BlockState gateKeystone = gate;
        BlockState gateArch = gate;
        BlockState gateLamp = ModBlocks.GATE_FRAME_LAMP.defaultBlockState();
        // portalBlock must carry the PortalPlaneBlock.AXIS property, or setValue fails.
        BlockState portalPlane = portalBlock.defaultBlockState().setValue(PortalPlaneBlock.AXIS, axis);

        // Frame ring around the aperture; the side columns carry lamps in the
        // aperture's top row.
        for (int dx = -1; dx <= OPENING_WIDTH; dx++) {
            // Together with the outer loop this walks the 4×5 box dx -1..2, dy -1..3; skipping the
            // 2×3 interior leaves 14 ring positions.
            for (int dy = -1; dy <= OPENING_HEIGHT; dy++) {
                boolean side = dx == -1 || dx == OPENING_WIDTH;
                boolean topOrBottom = dy == -1 || dy == OPENING_HEIGHT;
                if (!side && !topOrBottom) {
                    continue; // Interior — filled with the portal plane below.
                }
                BlockPos pos = base.relative(outer, dx).above(dy);
                // Corners get the keystone, the rest of the top and bottom rows get the arch, side
                // cells at dy 2 (the aperture's top row) get the lamp, and other side cells get
                // plain frame; e.g. dx -1, dy 2 is a lamp, dx -1, dy 0 is plain gate.
                BlockState state = side && topOrBottom ? gateKeystone
                        : topOrBottom ? gateArch
                        : dy == OPENING_HEIGHT - 1 ? gateLamp
                        : gate;
                if (setIfClear(level, pos, state)) {
                    placed.add(pos);
                }
            }
        }

        // Runs after the ring, and skips occupied non-clearable cells, so such a site ends up with
        // gaps in the plane.
        for (int dx = 0; dx < OPENING_WIDTH; dx++) {
            for (int dy = 0; dy < OPENING_HEIGHT; dy++) {
                BlockPos pos = base.relative(outer, dx).above(dy);
                if (isClearable(level.getBlockState(pos))) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(pos, portalPlane, 3);
                    placed.add(pos);
                }
            }
        }

        // With a null portal the blocks are still placed, but nothing records them, so remove can
        // only reach them through its fallback.
        if (portal != null) {
            // Clearing first makes a rebuild replace the earlier record instead of appending to
            // it.
            portal.placedBlocks.clear();
            for (BlockPos p : placed) {
                portal.placedBlocks.add(PosData.of(p));
            }
        }
    }

    /**
     * Remove every block previously placed by {@link #build} by setting each
     * recorded position to air. Without recorded positions, only the portal
     * block at {@link PortalData#pos} is removed.
     */
    public static void remove(ServerLevel level, PortalData portal) {
        // A null or empty list means there is no record, so only the anchor is checked, and it is
        // removed only if it is still the mining portal.
        if (portal.placedBlocks == null || portal.placedBlocks.isEmpty()) {
            // Fallback for portals without recorded placement data.
            if (portal.pos != null) {
                BlockPos anchor = portal.pos.toBlockPos();
                if (level.getBlockState(anchor).is(ModBlocks.MINING_PORTAL)) {
                    level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            return;
        }
        for (PosData p : portal.placedBlocks) {
            BlockPos pos = p.toBlockPos();
            // Every recorded cell is set to air whatever it holds now, including blocks placed
            // there after build.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        // An emptied list sends any second call down the fallback path instead of airing the same
        // cells again.
        portal.placedBlocks.clear();
    }

    /**
     * Returns true if the mining portal block at {@link PortalData#pos} still
     * exists.
     */
    public static boolean isIntact(ServerLevel level, PortalData portal) {
        if (portal.pos == null) {
            return false;
        }
        // Only this single anchor block is tested; frame and plane blocks are not looked at.
        BlockPos trigger = portal.pos.toBlockPos();
        return level.getBlockState(trigger).is(ModBlocks.MINING_PORTAL);
    }

    /**
     * Whether every aperture block of the given orientation at {@code base} is
     * clearable.
     */
    public static boolean fits(ServerLevel level, BlockPos base, Direction.Axis axis) {
        // Must map the axis the same way build does, or fits would test different cells from the
        // ones build fills.
        Direction outer = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        for (int dx = 0; dx < OPENING_WIDTH; dx++) {
            for (int dy = 0; dy < OPENING_HEIGHT; dy++) {
                // Only the six aperture cells are tested, not the frame ring, so build at a
                // fitting site may still skip frame blocks.
                if (!isClearable(level.getBlockState(base.relative(outer, dx).above(dy)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A block {@link #build} may overwrite: air, replaceable blocks, and flowers
     * that are not leaves.
     */
    public static boolean isClearable(BlockState state) {
        // && binds tighter than ||, so the leaves exclusion qualifies only the flower test, not
        // the air or replaceable tests.
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.FLOWERS) && !state.is(BlockTags.LEAVES);
    }

    /** Set the block only if the target position is currently clearable. */
    private static boolean setIfClear(ServerLevel level, BlockPos pos, BlockState state) {
        // The boolean result lets build record only cells it really changed.
        if (!isClearable(level.getBlockState(pos))) {
            return false;
        }
        level.setBlock(pos, state, 3);
        return true;
    }
}
