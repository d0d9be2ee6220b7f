/*
 * Stand-in for Minecraft's ChunkAccess: one 16-wide column of a level in memory. Blocks live in
 * 16x16x16 sections (one array each, made on the first non-air write; AIR where unset), biomes in
 * 4x4x4 cells per section (the level's default biome where unset), plus the surface heightmap.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkAccess {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    private final BlockState[][] blocks;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[][] biomes;
    private final Heightmap heightmap;

    @SuppressWarnings("unchecked")
    public ChunkAccess(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        int sections = level.getHeight() >> 4;
        this.blocks = new BlockState[sections][];
        this.biomes = (Holder<Biome>[][]) new Holder[sections][];
        this.heightmap = new Heightmap(this);
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public int getMinY() {
        return level.getMinY();
    }

    // ---- blocks (x, z local 0..15; y absolute) ----

    public BlockState getBlockState(int x, int y, int z) {
        int s = (y - level.getMinY()) >> 4;
        if (s < 0 || s >= blocks.length || blocks[s] == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = blocks[s][index(x, y, z)];
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Stores the state and returns the one it replaced; y must be inside the level. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int s = (y - level.getMinY()) >> 4;
        BlockState[] section = blocks[s];
        if (section == null) {
            if (state.isAir()) {
                return Blocks.AIR.defaultBlockState();
            }
            section = blocks[s] = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState old = section[i];
        section[i] = state.isAir() ? null : state;
        heightmap.update(x, y, z, state);
        return old != null ? old : Blocks.AIR.defaultBlockState();
    }

    private static int index(int x, int y, int z) {
        return (x & 15) | (z & 15) << 4 | (y & 15) << 8;
    }

    /** The y just above the highest block of the local column that counts for the type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heightmap.getFirstAvailable(type, x & 15, z & 15);
    }

    // ---- biomes (quart coordinates are absolute block coordinates divided by 4) ----

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int rel = Math.max(0, Math.min((blocks.length << 2) - 1, qy - (level.getMinY() >> 2)));
        Holder<Biome>[] cells = biomes[rel >> 2];
        Holder<Biome> biome = cells == null ? null : cells[cell(qx, rel, qz)];
        return biome != null ? biome : level.getDefaultBiome();
    }

    /** Asks the resolver for every 4x4x4 cell of the column and stores its answers. */
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int baseQx = chunkX << 2;
        int baseQz = chunkZ << 2;
        int baseQy = level.getMinY() >> 2;
        for (int s = 0; s < biomes.length; s++) {
            Holder<Biome>[] filled = (Holder<Biome>[]) new Holder[64];
            for (int dy = 0; dy < 4; dy++) {
                for (int dz = 0; dz < 4; dz++) {
                    for (int dx = 0; dx < 4; dx++) {
                        int rel = (s << 2) + dy;
                        filled[cell(dx, rel, dz)] = resolver.getNoiseBiome(baseQx + dx, baseQy + rel, baseQz + dz);
                    }
                }
            }
            biomes[s] = filled;
        }
    }

    private static int cell(int qx, int relQy, int qz) {
        return (qx & 3) | (qz & 3) << 2 | (relQy & 3) << 4;
    }

    /** Nothing is written to disk here, so there is nothing to mark. */
    public void markUnsaved() {
    }

    /** Answers the biome of one cell, given in absolute quart coordinates. */
    @FunctionalInterface
    public interface BiomeResolver {
        Holder<Biome> getNoiseBiome(int qx, int qy, int qz);
    }
}
