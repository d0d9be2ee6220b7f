/*
 * Turns string-based requests from other mods into portal data and reads gate state back.
 * spawnGate resolves rank, type and landscape names before anything is spawned. It then gives
 * PortalManager a callback that copies the request onto the new PortalData. The query methods walk
 * DungeonManager's portal list and map internal enums to display names or lowercase names. These
 * are the same forms the parse helpers accept back.
 */
package com.melrodex.solomining.api;

import com.melrodex.solomining.dungeon.DungeonGateType;
import com.melrodex.solomining.dungeon.DungeonManager;
import com.melrodex.solomining.dungeon.Landscape;
import com.melrodex.solomining.dungeon.PortalData;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.dungeon.PortalRank;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Public cross-mod API of Solo Mining. Parameters and results use JDK and
 * Minecraft types only.
 */
public final class SoloMiningApi {
    private SoloMiningApi() {
    }

    /** Version of this API surface. */
    public static final int API_VERSION = 1;

    /**
     * Spawns a dungeon gate. Only the level and position are mandatory; unset
     * options keep the spawn defaults.
     */
    public static Optional<UUID> spawnGate(GateRequest request) {
        // Names are resolved before the spawn call, so an unknown rank, type or landscape throws
        // IllegalArgumentException without creating a portal.
        PortalRank rank = request.rank == null ? null : parseRank(request.rank);
        DungeonGateType type = request.type == null ? null
                : parse(DungeonGateType.values(), request.type, "gate type");
        Landscape landscape = request.landscape == null ? null
                : parse(Landscape.values(), request.landscape, "landscape");
        // An explicit openToEveryone wins; otherwise a request with no players is open to all, and
        // one with players is limited to them.
        boolean open = request.openToEveryone != null ? request.openToEveryone : request.players.isEmpty();
        PortalData portal = PortalManager.spawnPortalAt(request.level, request.pos, request.searchRadius, data -> {
            if (rank != null) {
                data.rank = rank;
                data.testRankFixed = request.rankFixed;
            }
            if (type != null) data.gateType = type;
            if (landscape != null) data.testLandscape = landscape.name();
            // Written unconditionally, so an untouched request passes its -1 default through.
            data.testBoss = request.ruler;
            data.allowedPlayers.addAll(request.players);
            // The first player added becomes owner, because the player set keeps insertion order.
            if (!request.players.isEmpty()) data.owner = request.players.iterator().next();
            data.openAccess = open;
            // -1, meaning unset, matches neither branch and leaves the default expiry.
            if (request.expiresInMinutes == 0) {
                data.neverExpires = true;
            } else if (request.expiresInMinutes > 0) {
                // Converts minutes to game ticks at 20 per second: 5 minutes adds 5*60*20 = 6000
                // ticks. The long cast keeps large minute counts from overflowing int.
                data.expiresGameTime = data.createdGameTime + (long) request.expiresInMinutes * 60L * 20L;
            }
        }, request.announce);
        // A null portal from the spawn call becomes an empty Optional.
        return portal == null ? Optional.empty() : Optional.of(portal.id);
    }

    /**
     * Closes a gate that has no active dungeon.
     *
     * @return false if the id is null or unknown, or the gate's dungeon is still active.
     */
    public static boolean closeGate(MinecraftServer server, UUID gateId) {
        // Gates with a running dungeon are refused before the existence check, so this call never
        // closes one mid-run.
        if (gateId == null || DungeonManager.portalHasActiveDungeon(gateId)) return false;
        boolean exists = DungeonManager.state().portals.stream().anyMatch(data -> gateId.equals(data.id));
        // Unknown ids return false instead of reaching closePortal.
        if (!exists) return false;
        PortalManager.closePortal(server, gateId);
        return true;
    }

    /** Snapshot of all registered gates that have a position. */
    public static List<GateInfo> gates() {
        List<GateInfo> result = new ArrayList<>();
        for (PortalData portal : DungeonManager.state().portals) {
            // Gates without a position are skipped, because GateInfo needs a BlockPos.
            if (portal.pos == null) continue;
            // A missing rank falls back to E, and a missing gate type falls back to normal.
            result.add(new GateInfo(
                    portal.id,
                    portal.levelId,
                    portal.pos.toBlockPos(),
                    portal.rank == null ? "E" : portal.rank.displayName(),
                    (portal.gateType == null ? DungeonGateType.NORMAL : portal.gateType).name().toLowerCase(Locale.ROOT),
                    portal.entered,
                    DungeonManager.portalHasActiveDungeon(portal.id)));
        }
        return result;
    }

    /** True for Solo Mining dungeon monsters. */
    public static boolean isGateMonster(Entity entity) {
        return DungeonManager.isDungeonMonster(entity);
    }

    /** True while the player is inside a Solo Mining dungeon level. */
    public static boolean isInGate(ServerPlayer player) {
        // Levels that are not server levels always give false.
        return player.level() instanceof ServerLevel level && DungeonLevels.isDungeonLevel(level);
    }

    /** Display names of all gate ranks for {@link #spawnGate}. */
    public static List<String> ranks() {
        return Arrays.stream(PortalRank.values()).map(PortalRank::displayName).toList();
    }

    /** Lowercase names of all gate types for {@link #spawnGate}. */
    public static List<String> gateTypes() {
        return names(DungeonGateType.values());
    }

    /** Lowercase names of all dungeon landscapes for {@link #spawnGate}. */
    public static List<String> landscapes() {
        return names(Landscape.values());
    }

    /**
     * Accepts either the enum constant name or the display name, both ignoring case.
     */
    static PortalRank parseRank(String name) {
        for (PortalRank rank : PortalRank.values()) {
            if (rank.name().equalsIgnoreCase(name) || rank.displayName().equalsIgnoreCase(name)) return rank;
        }
        throw new IllegalArgumentException("Unknown rank: " + name + " (expected one of " + ranks() + ")");
    }

    /**
     * Matches the enum constant name only, ignoring case; the error lists the valid lowercase
     * names.
     */
    private static <E extends Enum<E>> E parse(E[] values, String name, String what) {
        for (E value : values) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        throw new IllegalArgumentException("Unknown " + what + ": " + name + " (expected one of " + names(values) + ")");
    }

    private static List<String> names(Enum<?>[] values) {
        // Locale.ROOT keeps the lowercased names independent of the default locale.
        return Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).toList();
    }
}
