/*
 * A plain block position that Gson stores inside the saved state as three ints. of() copies a
 * BlockPos, toBlockPos() turns it back, and the center methods give the middle of the block (each
 * coordinate plus one half), used as a teleport target.
 */
package com.melrodex.solomining.dungeon;

import net.minecraft.core.BlockPos;

public final class PosData {
	public int x;
	public int y;
	public int z;

	/** For Gson, which fills the fields afterwards. */
	public PosData() {
	}

	public PosData(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static PosData of(BlockPos pos) {
		return new PosData(pos.getX(), pos.getY(), pos.getZ());
	}

	public BlockPos toBlockPos() {
		return new BlockPos(x, y, z);
	}

	public double centerX() {
		return x + 0.5D;
	}

	public double centerY() {
		return y + 0.5D;
	}

	public double centerZ() {
		return z + 0.5D;
	}
}
