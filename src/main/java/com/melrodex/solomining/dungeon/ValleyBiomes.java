/*
 * Replaces the biome of a rectangular block area with a landscape's biome, spread over several
 * calls so that only a few chunks change at a time. begin resolves the biome and returns null when
 * the registry lacks it. The constructor lists every chunk overlapping the bounds {minX, maxX,
 * minZ, maxZ}. step works through that list and resends all changed chunks to clients once the
 * last chunk is done.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

final class ValleyBiomes {
    private final ServerLevel level;
    private final Holder<Biome> biome;
    private final int[] bounds;
    private final List<long[]> chunks = new ArrayList<>();
    private final List<ChunkAccess> touched = new ArrayList<>();
    private int next;

    private ValleyBiomes(ServerLevel level, Holder<Biome> biome, int[] bounds) {
        this.level = level;
        this.biome = biome;
        this.bounds = bounds;
        // The >> 4 shift floors to chunk coordinates, negative ones included: x from -20 to 5
        // covers chunks -2 to 0.
        for (int cx = bounds[0] >> 4; cx <= bounds[1] >> 4; cx++) {
            for (int cz = bounds[2] >> 4; cz <= bounds[3] >> 4; cz++) {
                chunks.add(new long[]{cx, cz});
            }
        }
    }

    static ValleyBiomes begin(ServerLevel level, Landscape landscape, int[] bounds) {
        Optional<? extends Holder<Biome>> biome = level.registryAccess()
                .lookupOrThrow(Registries.BIOME).get(landscape.biome());
        if (biome.isEmpty()) {
            SoloMiningMod.LOGGER.warn("Solo Mining: Biom {} fehlt — das Tal behält sein bisheriges Biom.",
                    landscape.biome());
            return null;
        }
        return new ValleyBiomes(level, biome.get(), bounds);
    }

    /** Stellt bis zu {@code maxChunks} Chunks um; true, sobald alle umgestellt und die Biome neu
     *  an die Clients gesendet sind. Quart-Zellen außerhalb der Grenzen behalten ihr Biom. */
    boolean step(int maxChunks) {
        // At least one chunk is processed per call, even when maxChunks is zero or negative.
        int left = Math.max(1, maxChunks);
        while (next < chunks.size() && left-- > 0) {
            long[] cc = chunks.get(next++);
            ChunkAccess chunk = level.getChunk((int) cc[0], (int) cc[1]);
            chunk.fillBiomesFromNoise((qx, qy, qz) -> {
                // QuartPos.toBlock multiplies by 4, and adding 2 moves to the middle of the
                // 4-block cell, so quart 5 is tested at block 22. A cell changes only when its
                // centre lies within the bounds.
                int x = QuartPos.toBlock(qx) + 2;
                int z = QuartPos.toBlock(qz) + 2;
                boolean inside = x >= bounds[0] && x <= bounds[1]
                        && z >= bounds[2] && z <= bounds[3];
                // Cells outside the bounds return their current biome and so stay unchanged.
                return inside ? biome : chunk.getNoiseBiome(qx, qy, qz);
            });
            chunk.markUnsaved();
            touched.add(chunk);
        }
        if (next >= chunks.size()) {
            // All touched chunks are resent together. A call after completion resends them again
            // and also returns true.
            level.getChunkSource().chunkMap.resendBiomesForChunks(touched);
            return true;
        }
        return false;
    }

}
