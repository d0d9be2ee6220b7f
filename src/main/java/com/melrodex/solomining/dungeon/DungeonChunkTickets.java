/*
 * Keeps the chunks of one dungeon instance force-loaded through server chunk tickets. acquire
 * plans a chunk set from the lobby, the dungeon position, the room centres and the monster spawn
 * points, adds one radius-0 ticket per chunk, and records the set in a static map keyed by
 * instance id. release removes exactly the recorded set, so acquire and release must be called
 * with the same level. The entity-load checks only look at chunks recorded by acquire.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Hält die für eine Dungeon-Instanz vorgesehenen Chunks per Ticket geladen.
 */
public final class DungeonChunkTickets {
    /**
     * One shared ticket type is used for both adding and removing, so removal matches the tickets
     * that were added.
     */
    private static final TicketType TICKET = new TicketType(0L, 2);
    /**
     * Holds each instance's chunk set; an entry exists only while that instance's tickets are in
     * place.
     */
    private static final Map<UUID, Set<Long>> HELD = new HashMap<>();

    private DungeonChunkTickets() {}

    public static void acquire(ServerLevel level, DungeonInstance dungeon) {
        if (level == null || dungeon == null || !SoloMiningConfig.INSTANCE.dungeonChunkTickets)
            return;
        // A repeated acquire for the same id does nothing, so tickets are never added twice.
        if (HELD.containsKey(dungeon.id)) return;

        Set<Long> chunks = plannedChunks(dungeon);
        // With an empty plan no entry is recorded, so isHolding stays false.
        if (chunks.isEmpty()) return;
        for (long packed : chunks)
            level.getChunkSource().addTicketWithRadius(TICKET, ChunkPos.unpack(packed), 0);
        HELD.put(dungeon.id, chunks);
        SoloMiningMod.LOGGER.info("Solo Mining: Instanz {} hält jetzt {} Chunks geladen.",
                dungeon.id, chunks.size());
    }

    public static void release(ServerLevel level, DungeonInstance dungeon) {
        if (dungeon == null) return;
        // The entry is removed first, so a repeated release for the same instance finds nothing
        // and removes nothing.
        Set<Long> chunks = HELD.remove(dungeon.id);
        if (chunks == null || level == null) return;
        for (long packed : chunks)
            level.getChunkSource().removeTicketWithRadius(TICKET, ChunkPos.unpack(packed), 0);
    }

    public static boolean isHolding(DungeonInstance dungeon) {
        return dungeon != null && HELD.containsKey(dungeon.id);
    }

    /** Liefert true, wenn die Entitäten aller gehaltenen Chunks der Instanz geladen sind. */
    public static boolean allEntitiesLoaded(ServerLevel level, DungeonInstance dungeon) {
        if (level == null || dungeon == null)
            return false;
        Set<Long> chunks = HELD.get(dungeon.id);
        // An instance with no recorded chunks reports false rather than a vacuous true.
        if (chunks == null || chunks.isEmpty())
            return false;
        for (long packed : chunks)
            if (!level.areEntitiesLoaded(packed))
                return false;
        return true;
    }

    public static boolean entitiesLoadedAt(ServerLevel level, long packedChunk) {
        return level != null && level.areEntitiesLoaded(packedChunk);
    }

    /**
     * Only empties the map; no ticket is removed here.
     */
    public static void clear() { HELD.clear(); }

    private static Set<Long> plannedChunks(DungeonInstance dungeon) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        // Radius is clamped to 0..4 (config 7 gives 4, -1 gives 0). The limit is at least 16, and
        // radius 2 already gives 25 chunks per area.
        int radius = Math.max(0, Math.min(4, config.dungeonChunkTicketRadius));
        int limit = Math.max(16, config.dungeonChunkTicketLimit);
        Set<Long> chunks = new LinkedHashSet<>();

        // Zuerst Lobby und Dungeon, danach alle Raumzentren und Gegnerpositionen,
        // jeweils bis zum konfigurierten Limit.
        if (dungeon.lobbyPos != null)
            addArea(chunks, dungeon.lobbyPos.toBlockPos(), radius, limit);
        if (dungeon.dungeonPos != null)
            addArea(chunks, dungeon.dungeonPos.toBlockPos(), radius, limit);

        List<BlockPos> centers = new ArrayList<>();
        try {
            centers.addAll(DungeonBuilder.roomCenters(dungeon));
        } catch (RuntimeException e) {
            SoloMiningMod.LOGGER.warn("Solo Mining: Raumliste für Instanz {} nicht berechenbar, Chunk-Tickets bleiben unvollständig.",
                    dungeon.id, e);
            // On failure the lobby and dungeon areas gathered so far are still returned, and spawn
            // points are skipped.
            return chunks;
        }
        for (BlockPos center : centers)
            addArea(chunks, center, radius, limit);

        // Spawn points add only their own chunk.
        for (BlockPos point : DungeonBuilder.monsterSpawnPoints(dungeon))
            addArea(chunks, point, 0, limit);
        return chunks;
    }

    private static void addArea(Set<Long> chunks, BlockPos center, int radius, int limit) {
        // An arithmetic shift floor-divides by 16, so negative coordinates land in the correct
        // chunk (x = -1 gives chunk -1, not 0).
        int chunkX = center.getX() >> 4;
        int chunkZ = center.getZ() >> 4;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // The limit is checked before every add. Because the set keeps insertion order,
                // areas added earlier win once the limit is reached, and duplicate chunks do not
                // count.
                if (chunks.size() >= limit) return;
                chunks.add(ChunkPos.pack(chunkX + dx, chunkZ + dz));
            }
    }
}
