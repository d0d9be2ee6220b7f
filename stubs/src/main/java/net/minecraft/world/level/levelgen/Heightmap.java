/* Stand-in for Minecraft's Heightmap: the highest non-air block per column of one chunk, kept up to date by setBlock. */
package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    /** Highest non-air y per column (index x + z * 16), or minY - 1 for an empty column. */
    private final int[] top = new int[256];

    public Heightmap(ChunkAccess chunk) {
        this.chunk = chunk;
        Arrays.fill(top, chunk.getMinY() - 1);
    }

    /** Called after a block changed at local column x, z (0..15). */
    public void update(int x, int y, int z, BlockState state) {
        int i = x + z * 16;
        if (!state.isAir()) {
            if (y > top[i]) {
                top[i] = y;
            }
        } else if (y == top[i]) {
            int scan = y - 1;
            while (scan >= chunk.getMinY() && chunk.getBlockState(x, scan, z).isAir()) {
                scan--;
            }
            top[i] = scan;
        }
    }

    /** The y just above the highest block of the column that counts for the type. */
    public int getFirstAvailable(Types type, int x, int z) {
        int y = top[x + z * 16];
        while (y >= chunk.getMinY() && !type.counts(chunk.getBlockState(x, y, z))) {
            y--;
        }
        return y + 1;
    }

    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE,
        /** Solid blocks and fluids, leaves left out. */
        MOTION_BLOCKING_NO_LEAVES;

        public boolean counts(BlockState state) {
            if (this == WORLD_SURFACE) {
                return !state.isAir();
            }
            return (state.isSolid() || !state.getFluidState().isEmpty())
                    && !(state.getBlock() instanceof LeavesBlock);
        }
    }
}
