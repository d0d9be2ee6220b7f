/* Stand-in for Minecraft's (configured) Feature: something that grows into a level at a position, e.g. a tree. */
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature {
    /** Places the feature growing from origin; false when it did not fit. */
    public abstract boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
