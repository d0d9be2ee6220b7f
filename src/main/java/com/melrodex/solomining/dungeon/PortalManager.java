/*
 * Manages the lifecycle of mining-portal gates on the server. Gates are created three ways: by the
 * natural per-group timer, by a player summoning one (forced), or at a given position. Each gate's
 * PortalData goes into DungeonManager's shared portal list, and every change is followed by
 * markDirty. tick must run once per server tick, because it drives pings and light beams every
 * tick and, once per 20 ticks, expiry, natural spawning, leaking and the ambient pulse. Ping
 * markers and natural-spawn timers are static maps and lists held only in memory, unlike the
 * portal list.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.compat.PartyLinkCompat;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.entity.CreatureFx;
import com.melrodex.solomining.entity.ModEntities;
import com.melrodex.solomining.network.PortalPingPayload;
import com.melrodex.solomining.network.SoloMiningNetwork;
import com.melrodex.solomining.progress.SoloMiningAdvancements;
import com.melrodex.solomining.registry.ModBlocks;
import com.melrodex.solomining.util.ExplosionUtil;
import com.melrodex.solomining.util.Msg;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class PortalManager {

    private PortalManager() {
    }

    /**
     * Shared source for every random roll here, except the theme pick in leakPortals, which seeds
     * its own Random from the gate id.
     */
    private static final Random RANDOM = new Random();
    /**
     * World ping markers still being drawn; pulseActivePings reads and prunes this list, and
     * queuePingMarker adds to it, both on the server thread.
     */
    private static final List<PingMarker> ACTIVE_PINGS = new ArrayList<>();
    /**
     * Server tick count before which naturalSpawnTick does nothing; it starts at 0, so the first
     * check after startup runs at once.
     */
    private static long nextNaturalSpawnCheckTick = 0L;

    /**
     * Dungeon levels are always refused. A null or empty config list allows every other level;
     * otherwise the level id must match an entry, ignoring case.
     */
    public static boolean isAllowedPortalDimension(ServerLevel level) {
        if (level == null) {
            return false;
        }
        if (DungeonLevels.isDungeonLevel(level)) {
            return false;
        }
        List<String> allowed = SoloMiningConfig.INSTANCE.portalAllowedDimensions;
        if (allowed == null || allowed.isEmpty()) {
            return true;
        }
        String id = DungeonLevels.id(level);
        for (String entry : allowed) {
            if (entry != null && entry.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order: open access, then the explicit allow list, then party links. Party
     * links count only when the compat mod is loaded, and only through players who are online
     * right now: a listed player or the owner who shares a party with this player. Offline listed
     * players never pull in their party.
     */
    public static boolean isMember(PortalData portal, ServerPlayer player) {
        if (portal.openAccess) return true;
        if (portal.isAllowed(player.getUUID())) return true;
        if (!PartyLinkCompat.isLoaded() || player.level().getServer() == null) {
            return false;
        }
        for (UUID id : portal.allowedPlayers) {
            ServerPlayer listed = player.level().getServer().getPlayerList().getPlayer(id);
            if (listed != null && PartyLinkCompat.sameParty(listed, player)) return true;
        }
        if (portal.owner != null) {
            ServerPlayer owner = player.level().getServer().getPlayerList().getPlayer(portal.owner);
            if (owner != null && PartyLinkCompat.sameParty(owner, player)) return true;
        }
        return false;
    }

    /**
     * Mode "party" admits members only. Mode "nearby" also admits anyone in the same level within
     * the radius, which has a floor of 4; a configured 2 becomes 4, so distSqr must be at most 16.
     * Any other mode value, null included, admits everyone.
     */
    public static boolean canEnter(PortalData portal, ServerPlayer player) {
        String mode = SoloMiningConfig.INSTANCE.portalAccessMode;
        if ("party".equalsIgnoreCase(mode)) return isMember(portal, player);
        if ("nearby".equalsIgnoreCase(mode)) {
            if (isMember(portal, player)) return true;
            if (portal.pos == null || !DungeonLevels.id(player.level()).equals(portal.levelId)) return false;
            double radius = Math.max(4, SoloMiningConfig.INSTANCE.portalNearbyAccessRadius);
            return portal.pos.toBlockPos().distSqr(player.blockPosition()) <= radius * radius;
        }
        return true;
    }

    /**
     * Returns early if the player is already listed, so the list holds no duplicates and markDirty
     * is only called on a real change.
     */
    public static void admit(PortalData portal, ServerPlayer player) {
        if (portal.allowedPlayers.contains(player.getUUID())) return;
        portal.allowedPlayers.add(player.getUUID());
        DungeonManager.markDirty();
    }

    /**
     * Same as the three-argument form with no adjust hook.
     */
    public static PortalData spawnPortalNear(ServerPlayer player, boolean forced) {
        return spawnPortalNear(player, forced, null);
    }

    /**
     * The plaza is used when one is active and the spawn is natural, or when config allows
     * catalyst (forced) portals there. Returns null when the plaza is full, has no free spot, or
     * the dimension is refused. Only forced spawns warn the player; natural ones fail silently or
     * only log.
     */
    public static PortalData spawnPortalNear(ServerPlayer player, boolean forced, Consumer<PortalData> adjust) {
        GatePlaza plaza = activePlaza();
        boolean usePlaza = plaza != null && (!forced || SoloMiningConfig.INSTANCE.gatePlazaForCatalystPortals);
        ServerLevel level;
        BlockPos pos;
        BlockPos facing;
        if (usePlaza) {
            // The plaza's own level is used, which can differ from the player's level.
            level = DungeonLevels.byId(player.level().getServer(), plaza.levelId);
            if (isPlazaFull(plaza)) {
                if (forced) Msg.warn(player, Component.translatable("solomining.msg.plaza_full"));
                return null;
            }
            pos = findPlazaSpawnPos(level, plaza);
            if (pos == null) {
                if (forced) Msg.warn(player, Component.translatable("solomining.msg.plaza_no_space"));
                SoloMiningMod.LOGGER.warn("Gate-Sammelplatz bei {} {}: kein freier Standplatz im Radius {} gefunden.", plaza.levelId, plaza.centerPos().toShortString(), plaza.radius);
                return null;
            }
            // The frame is oriented toward the plaza center rather than toward the summoning
            // player.
            facing = plaza.centerPos();
        } else {
            level = player.level();
            // Forced spawns alone are checked against the dimension list here; natural spawns are
            // filtered by dimension in naturalSpawnTick before they get this far.
            if (forced && SoloMiningConfig.INSTANCE.restrictManualPortalsToAllowedDimensions && !isAllowedPortalDimension(level)) {
                Msg.warn(player, Component.translatable("solomining.msg.dimension_not_allowed"));
                return null;
            }
            // findSpawnPos never returns null, because it falls back to the player's own position,
            // so this branch always has a spot.
            pos = findSpawnPos(level, player.blockPosition());
            facing = player.blockPosition();
        }
        // Rank comes from the summoner's gear: GearEvaluator combines the average armor score and
        // the best weapon score.
        PortalRank rank = GearEvaluator.finalRank(GearEvaluator.averageArmorScore(player), GearEvaluator.bestWeaponScore(player));
        // Recipients are collected before the gate exists; they become both the allow list and the
        // set of players notified below.
        List<ServerPlayer> recipients = recipientsForPortalSpawn(player, level, pos, forced);
        PortalData portal = new PortalData();
        portal.owner = player.getUUID();
        portal.levelId = DungeonLevels.id(level);
        portal.pos = PosData.of(pos);
        portal.rank = rank;
        // Gate types are rolled only when enabled, with rank and the forced flag as inputs;
        // otherwise every gate is NORMAL.
        portal.gateType = SoloMiningConfig.INSTANCE.enableGateTypes ? DungeonGateType.roll(rank, forced, RANDOM) : DungeonGateType.NORMAL;
        portal.createdGameTime = level.getGameTime();
        // Lifetime is in ticks at 20 per second: 30 minutes gives 30 × 60 × 20 = 36000 ticks after
        // creation.
        portal.expiresGameTime = portal.createdGameTime + SoloMiningConfig.INSTANCE.portalExpireMinutes * 60L * 20L;
        // Recipients are added with a contains check so the allow list stays free of duplicates.
        for (ServerPlayer recipient : recipients) {
            if (!portal.allowedPlayers.contains(recipient.getUUID())) {
                portal.allowedPlayers.add(recipient.getUUID());
            }
        }
        // The summoner is always listed, even if the party lookup did not return them.
        if (!portal.allowedPlayers.contains(player.getUUID())) {
            portal.allowedPlayers.add(player.getUUID());
        }
        portal.atPlaza = usePlaza;
        // The hook runs after all defaults are set, so it can override rank, type, access or
        // lifetime, and before the build, so the structure reflects its changes.
        if (adjust != null) adjust.accept(portal);
        // If the facing point is offset mostly along X, the frame gets axis Z so its face points
        // toward it. Example: facing 10 blocks east and 3 south gives |10| ≥ |3|, so Z. If that
        // axis does not fit, the other one is used.
        Direction.Axis axis = Math.abs(facing.getX() - pos.getX()) >= Math.abs(facing.getZ() - pos.getZ())
                ? Direction.Axis.Z : Direction.Axis.X;
        if (!PortalStructure.fits(level, pos, axis)) {
            axis = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        }
        PortalStructure.build(level, pos, axis, ModBlocks.MINING_PORTAL, portal);
        level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.3f,
                0.85f + RANDOM.nextFloat() * 0.25f);
        level.sendParticles(ParticleTypes.PORTAL, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                120, 0.8D, 1.1D, 0.8D, 0.08D);
        // The gate is registered only after its blocks are built, and markDirty persists the
        // change.
        DungeonManager.state().portals.add(portal);
        DungeonManager.markDirty();
        // Each recipient gets a chat notice plus a ping without a second chat line.
        for (ServerPlayer recipient : recipients) {
            notifyPortal(recipient, portal, forced);
            pingPortal(recipient, portal, false);
        }
        return portal;
    }

    /** Spawnt ein Tor (erkennbare Portal-Formation) nahe der gewünschten Position. */
    public static PortalData spawnPortalAt(ServerLevel level, BlockPos wanted, int searchRadius,
                                           Consumer<PortalData> adjust, boolean announce) {
        // Unlike spawnPortalNear, no owner or allow list is set here; anything beyond position and
        // lifetime comes from the adjust hook, and rank E and type NORMAL fill in whatever the
        // hook left null. Returns null when no valid spot is found within the search radius.
        BlockPos pos = findPortalSpotNear(level, wanted, Math.max(0, searchRadius));
        if (pos == null) return null;
        PortalData portal = new PortalData();
        portal.levelId = DungeonLevels.id(level);
        portal.pos = PosData.of(pos);
        portal.createdGameTime = level.getGameTime();
        portal.expiresGameTime = portal.createdGameTime + SoloMiningConfig.INSTANCE.portalExpireMinutes * 60L * 20L;
        if (adjust != null) adjust.accept(portal);
        if (portal.rank == null) portal.rank = PortalRank.E;
        if (portal.gateType == null) portal.gateType = DungeonGateType.NORMAL;
        // X is preferred whenever it fits; Z is used otherwise.
        Direction.Axis axis = PortalStructure.fits(level, pos, Direction.Axis.X)
                ? Direction.Axis.X : Direction.Axis.Z;
        PortalStructure.build(level, pos, axis, ModBlocks.MINING_PORTAL, portal);
        level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.3f,
                0.85f + RANDOM.nextFloat() * 0.25f);
        level.sendParticles(ParticleTypes.PORTAL, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                120, 0.8D, 1.1D, 0.8D, 0.08D);
        DungeonManager.state().portals.add(portal);
        DungeonManager.markDirty();
        // Announcements go to listed players and, for open-access gates, to players in the same
        // level within 96 blocks (distSqr ≤ 9216).
        if (announce) {
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                boolean listed = portal.isAllowed(player.getUUID());
                boolean near = portal.openAccess && player.level() == level
                        && player.blockPosition().distSqr(pos) <= 96 * 96;
                if (!listed && !near) continue;
                notifyPortal(player, portal, true);
                pingPortal(player, portal, false);
            }
        }
        return portal;
    }

    /**
     * The wanted column is tried first, stepping outward vertically: dy 0, +1, −1, +2, −2, and so
     * on up to ±4. Then square rings of growing radius are scanned with the same vertical pattern
     * per column. The first hit wins, so a nearer ring always beats a farther one; within a ring
     * the order is by dx, then dz.
     */
    private static BlockPos findPortalSpotNear(ServerLevel level, BlockPos wanted, int radius) {
        if (level.isOutsideBuildHeight(wanted)) return null;
        for (int dy = 0; dy <= 4; dy++) {
            if (isValidPortalGround(level, wanted.above(dy))) return wanted.above(dy);
            if (dy > 0 && isValidPortalGround(level, wanted.below(dy))) return wanted.below(dy);
        }
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the edge of ring r are tested, because the interior was
                    // covered by smaller radii; ring r has 8r columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos column = wanted.offset(dx, 0, dz);
                    for (int dy = 0; dy <= 4; dy++) {
                        if (isValidPortalGround(level, column.above(dy))) return column.above(dy);
                        if (dy > 0 && isValidPortalGround(level, column.below(dy))) return column.below(dy);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A LinkedHashMap keyed by UUID removes duplicates between party members and nearby players
     * while keeping party members first.
     */
    private static List<ServerPlayer> recipientsForPortalSpawn(ServerPlayer owner, ServerLevel level, BlockPos pos, boolean forced) {
        Map<UUID, ServerPlayer> recipients = new LinkedHashMap<>();
        for (ServerPlayer member : PartyLinkCompat.onlinePartyMembersOrSelf(owner)) {
            recipients.put(member.getUUID(), member);
        }
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        // Nearby bystanders are added only for natural spawns when config allows it. The radius
        // has a floor of 8, and spectators and players in other levels are excluded.
        if (!forced && config.naturalPortalAllowNearbyPlayers && level.getServer() != null) {
            double radius = Math.max(8, config.naturalPortalNearbyNotifyRadius);
            double radiusSqr = radius * radius;
            for (ServerPlayer candidate : level.getServer().getPlayerList().getPlayers()) {
                if (candidate.level() != level || candidate.isSpectator()) continue;
                if (candidate.blockPosition().distSqr(pos) > radiusSqr) continue;
                recipients.put(candidate.getUUID(), candidate);
            }
        }
        return new ArrayList<>(recipients.values());
    }

    /**
     * Pings and light beams run every tick; everything after the modulo runs once every 20 ticks.
     * Expiry runs before natural spawning, so a gate removed in this pass no longer counts as its
     * group's open portal.
     */
    public static void tick(MinecraftServer server) {
        pulseActivePings(server);
        LightBeams.tick(server);
        if (server.getTickCount() % 20 != 0) return;
        expirePortals(server);
        naturalSpawnTick(server);
        leakPortals(server);
        pulsePortals(server);
    }

    /** Das Gate, zu dem der Block {@code pos} gehört (Kern oder Rahmen) — sonst leer. */
    public static java.util.Optional<PortalData> portalAt(ServerLevel level, BlockPos pos) {
        // Returns the first gate in list order whose core or recorded frame blocks include pos,
        // searching only gates in this level.
        String levelId = DungeonLevels.id(level);
        return DungeonManager.state().portals.stream()
                .filter(p -> levelId.equals(p.levelId))
                .filter(p -> covers(p, pos))
                .findFirst();
    }

    /**
     * A gate with no placedBlocks list covers only its core position.
     */
    private static boolean covers(PortalData portal, BlockPos pos) {
        if (portal.pos != null && portal.pos.toBlockPos().equals(pos)) return true;
        if (portal.placedBlocks == null) return false;
        for (PosData block : portal.placedBlocks) {
            if (block.x == pos.getX() && block.y == pos.getY() && block.z == pos.getZ()) return true;
        }
        return false;
    }

    /** Schließt ein Gate ersatzlos: Rahmen und Kern werden entfernt, das Gate wird ausgetragen. */
    public static void closePortal(MinecraftServer server, java.util.UUID portalId) {
        // A null or unknown id is a no-op. Unlike expiry, closing grants no advancement and causes
        // no explosion, invasion or other reward.
        if (portalId == null) return;
        java.util.Optional<PortalData> found = DungeonManager.state().portals.stream()
                .filter(p -> portalId.equals(p.id)).findFirst();
        if (found.isEmpty()) return;
        PortalData portal = found.get();
        ServerLevel level = DungeonLevels.byId(server, portal.levelId);
        // If the level cannot be resolved, the blocks stay in place, but the entry is still
        // dropped below.
        if (level != null) {
            PortalStructure.remove(level, portal);
            if (portal.pos != null) {
                BlockPos pos = portal.pos.toBlockPos();
                level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.7f, 1.4f);
                level.sendParticles(ParticleTypes.PORTAL, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                        40, 0.6, 1.0, 0.6, 0.05D);
            }
        }
        DungeonManager.state().portals.remove(portal);
        DungeonManager.markDirty();
    }

    /** Gehört der Block zu irgendeinem Gate (Rahmen oder Kern)? */
    public static boolean isProtectedPortalBlock(ServerLevel level, BlockPos pos) {
        // Same match rule as portalAt (same level, core or frame block), as a boolean.
        String levelId = DungeonLevels.id(level);
        for (PortalData portal : DungeonManager.state().portals) {
            if (!levelId.equals(portal.levelId)) continue;
            if (!covers(portal, pos)) continue;
            return true;
        }
        return false;
    }

    /**
     * Skips entered gates, gates the player cannot enter, other levels and gates without a
     * position. Gates the player is a member of sort ahead of all others regardless of distance;
     * ties are broken by squared distance. Example: a member gate 200 blocks away beats an open
     * gate 10 blocks away.
     */
    public static Optional<PortalData> nearestPortal(ServerPlayer player) {
        String levelId = DungeonLevels.id(player.level());
        return DungeonManager.state().portals.stream()
                .filter(p -> !p.entered)
                .filter(p -> canEnter(p, player))
                .filter(p -> levelId.equals(p.levelId))
                .filter(p -> p.pos != null)
                .min(Comparator
                        .comparingInt((PortalData p) -> isMember(p, player) ? 0 : 1)
                        .thenComparingDouble(p -> p.pos.toBlockPos().distSqr(player.blockPosition())));
    }

    /**
     * Warns the player when no matching gate exists in their dimension; otherwise pings that gate
     * without an extra chat line unless message is set.
     */
    public static void pingNearestPortal(ServerPlayer player, boolean message) {
        Optional<PortalData> portal = nearestPortal(player);
        if (portal.isEmpty()) {
            Msg.warn(player, Component.translatable("solomining.msg.no_portal_in_dimension"));
            return;
        }
        pingPortal(player, portal.get(), message);
    }

    /**
     * Sends the client a ping packet with the gate id (the player's UUID stands in when the gate
     * has none), the label, the point 0.5 above the block center plus 1, and the dimension key. It
     * then queues a lasting world marker, draws one strong burst immediately, draws a trail and
     * plays a chime.
     */
    public static void pingPortal(ServerPlayer player, PortalData portal, boolean message) {
        if (portal == null || portal.pos == null || player.level().getServer() == null) return;
        BlockPos pos = portal.pos.toBlockPos();
        // The marker is drawn in the gate's level, while the trail below is drawn in the player's
        // level.
        ServerLevel level = DungeonLevels.byId(player.level().getServer(), portal.levelId);
        double distance = Math.sqrt(pos.distSqr(player.blockPosition()));
        SoloMiningNetwork.sendTo(player, new PortalPingPayload(
                portal.id == null ? player.getUUID() : portal.id,
                Component.translatable("solomining.ping.gate_label",
                        gateType(portal).display(),
                        Component.translatable("solomining.hud.rank", portal.rank.displayName())),
                pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5,
                level.dimension().toString()
        ));
        queuePingMarker(level, pos);
        renderPingMarker(level, pos, level.getServer() == null ? 0L : level.getServer().getTickCount(), true);
        renderDirectionTrail(player, pos);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.70f, 1.20f);
        if (message) {
            // The distance in the chat message is truncated to whole blocks.
            Msg.send(player, Component.translatable("solomining.msg.portal_ping",
                    Component.translatable("solomining.hud.rank", portal.rank.displayName()).withStyle(portal.rank.formatting),
                    pos.getX(), pos.getY(), pos.getZ(), (int) distance
            ).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Marker lifetime is the configured seconds × 20 ticks, at least one second. Pinging a spot
     * that already has a marker extends it to the later end tick instead of adding a second
     * marker.
     */
    private static void queuePingMarker(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.getServer() == null) return;
        String levelId = DungeonLevels.id(level);
        long untilTick = level.getServer().getTickCount() + Math.max(1, SoloMiningConfig.INSTANCE.portalPingMarkerSeconds) * 20L;
        for (PingMarker marker : ACTIVE_PINGS) {
            if (marker.levelId.equals(levelId) && marker.pos.toBlockPos().equals(pos)) {
                marker.untilTick = Math.max(marker.untilTick, untilTick);
                return;
            }
        }
        ACTIVE_PINGS.add(new PingMarker(levelId, PosData.of(pos), untilTick));
    }

    /**
     * Expired markers are removed through the iterator so the list can be changed while it is
     * walked. Live markers are redrawn only on even ticks, halving the particle traffic.
     */
    private static void pulseActivePings(MinecraftServer server) {
        long tick = server.getTickCount();
        Iterator<PingMarker> iterator = ACTIVE_PINGS.iterator();
        while (iterator.hasNext()) {
            PingMarker marker = iterator.next();
            ServerLevel level = DungeonLevels.byId(server, marker.levelId);
            if (marker.untilTick <= tick) {
                iterator.remove();
                continue;
            }
            if (tick % 2L != 0L) continue;
            BlockPos pos = marker.pos.toBlockPos();
            // The chunk is fetched before drawing, which loads it if needed.
            level.getChunk(pos);
            renderPingMarker(level, pos, tick, false);
        }
    }

    /**
     * Draws a column of END_ROD puffs every 0.75 blocks: 22 steps (about 16.5 blocks) for a burst,
     * 18 steps (about 13.5 blocks) otherwise. An ENCHANT puff orbits at radius 1.75 and completes
     * a circle every 80 ticks; at tick 20 the angle is π/2, so the puff sits 1.75 blocks toward
     * +z. A PORTAL cloud is drawn at the core.
     */
    private static void renderPingMarker(ServerLevel level, BlockPos pos, long tick, boolean strongBurst) {
        int height = strongBurst ? 22 : 18;
        int count = strongBurst ? 8 : 3;
        for (int y = 0; y < height; y++) {
            level.sendParticles(ParticleTypes.END_ROD,
                    pos.getX() + 0.5, pos.getY() + 0.35 + y * 0.75, pos.getZ() + 0.5,
                    count, 0.08D, 0.08D, 0.08D, 0.01D);
        }
        double angle = (tick % 80L) / 80.0D * Math.PI * 2.0D;
        double radius = 1.75D;
        double x = pos.getX() + 0.5 + Math.cos(angle) * radius;
        double z = pos.getZ() + 0.5 + Math.sin(angle) * radius;
        level.sendParticles(ParticleTypes.ENCHANT, x, pos.getY() + 2.2, z,
                strongBurst ? 36 : 10, 0.10D, 0.25D, 0.10D, 0.02D);
        level.sendParticles(ParticleTypes.PORTAL, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                strongBurst ? 90 : 18, 0.9D, 1.1D, 0.9D, 0.05D);
    }

    /**
     * Draws a line of END_ROD puffs from about chest height toward the block above the target, one
     * every 2 blocks. The line is capped at 48 blocks, so at most 24 puffs, and nothing is drawn
     * when the target is under one block away.
     */
    private static void renderDirectionTrail(ServerPlayer player, BlockPos target) {
        double sx = player.getX();
        double sy = player.getY() + 1.2;
        double sz = player.getZ();
        double dx = (target.getX() + 0.5) - sx;
        double dy = (target.getY() + 1.0) - sy;
        double dz = (target.getZ() + 0.5) - sz;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The length check also prevents dividing by zero when the direction is normalised below.
        if (length < 1.0D) return;
        double max = Math.min(length, 48.0D);
        double nx = dx / length;
        double ny = dy / length;
        double nz = dz / length;
        ServerLevel level = player.level();
        for (double d = 2.0D; d <= max; d += 2.0D) {
            level.sendParticles(ParticleTypes.END_ROD,
                    sx + nx * d, sy + ny * d, sz + nz * d,
                    2, 0.03D, 0.03D, 0.03D, 0.0D);
        }
    }

    /**
     * Level and position are fixed for a marker; only untilTick changes, when a repeat ping
     * extends it.
     */
    private static final class PingMarker {
        private final String levelId;
        private final PosData pos;
        private long untilTick;

        private PingMarker(String levelId, PosData pos, long untilTick) {
            this.levelId = levelId;
            this.pos = pos;
            this.untilTick = untilTick;
        }
    }

    /**
     * Setting both flags removes the gate from expiry, leaking, pulsing, the nearest-gate search
     * and the plaza count.
     */
    public static void markEntered(PortalData portal) {
        portal.entered = true;
        portal.timerPaused = true;
        DungeonManager.markDirty();
    }

    /**
     * Chooses the "summoned" or "appeared" message by the forced flag. The gate type is shown bold
     * and the rank in the rank's own color.
     */
    private static void notifyPortal(ServerPlayer player, PortalData portal, boolean forced) {
        BlockPos pos = portal.pos.toBlockPos();
        Msg.send(player, Component.translatable(forced ? "solomining.msg.portal_summoned" : "solomining.msg.portal_appeared",
                gateType(portal).display().copy().withStyle(ChatFormatting.BOLD),
                Component.translatable("solomining.hud.rank", portal.rank.displayName()).withStyle(portal.rank.formatting),
                pos.getX(), pos.getY(), pos.getZ()
        ).withStyle(ChatFormatting.GRAY));
    }

    /**
     * A null gate or gate type is treated as NORMAL, so display and multiplier lookups never see
     * null.
     */
    private static DungeonGateType gateType(PortalData portal) {
        return portal == null || portal.gateType == null ? DungeonGateType.NORMAL : portal.gateType;
    }

    /**
     * Tries 48 random columns whose X and Z offsets each have a magnitude between min and max and
     * a random sign, lifted to the surface heightmap, which ignores leaves. Max is forced above
     * min. Example: min 16 and max 40 give offsets of ±16..40 on each axis.
     */
    private static BlockPos findSpawnPos(ServerLevel level, BlockPos playerPos) {
        int min = SoloMiningConfig.INSTANCE.naturalPortalMinDistance;
        int max = Math.max(min + 1, SoloMiningConfig.INSTANCE.naturalPortalMaxDistance);
        for (int tries = 0; tries < 48; tries++) {
            int x = playerPos.getX() + randomSigned(min, max);
            int z = playerPos.getZ() + randomSigned(min, max);
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, playerPos.getY(), z));
            if (isValidPortalGround(level, pos)) return pos;
        }
        // Fallback: näher am Spieler im 3er-Gitterraster suchen.
        for (int radius = 3; radius <= 12; radius += 3) {
            for (int dx = -radius; dx <= radius; dx += 3) {
                for (int dz = -radius; dz <= radius; dz += 3) {
                    BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, playerPos.offset(dx, 0, dz));
                    if (isValidPortalGround(level, pos)) return pos;
                }
            }
        }
        return playerPos;
    }

    // --- Gate-Sammelplatz ---

    /** Aktiver Sammelplatz, oder null (nicht gesetzt oder ohne Mittelpunkt). */
    public static GatePlaza activePlaza() {
        // A plaza without a center counts as inactive.
        GatePlaza plaza = DungeonManager.state().gatePlaza;
        return plaza == null || plaza.center == null ? null : plaza;
    }

    /**
     * Only gates not yet entered count toward plaza capacity, so entering a gate frees a slot.
     */
    public static int plazaPortalCount(GatePlaza plaza) {
        int count = 0;
        for (PortalData portal : DungeonManager.state().portals) {
            if (!portal.entered && plaza.contains(portal)) count++;
        }
        return count;
    }

    /**
     * The capacity has a floor of 1, so a config of 0 still allows one gate.
     */
    private static boolean isPlazaFull(GatePlaza plaza) {
        return plazaPortalCount(plaza) >= Math.max(1, SoloMiningConfig.INSTANCE.gatePlazaMaxPortals);
    }

    /**
     * Samples 64 random points at distance 4..outer from the center, with outer at least 6; a
     * plaza radius of 3 gives distances 4..6. Points within 7 blocks of any gate in the level are
     * skipped, and null is returned if every sample fails.
     */
    private static BlockPos findPlazaSpawnPos(ServerLevel level, GatePlaza plaza) {
        BlockPos center = plaza.centerPos();
        String levelId = DungeonLevels.id(level);
        int outer = Math.max(6, plaza.radius);
        for (int tries = 0; tries < 64; tries++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double distance = 4.0D + RANDOM.nextDouble() * (outer - 4.0D);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * distance);
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, center.getY(), z));
            if (tooCloseToOtherPortal(levelId, pos)) continue;
            if (isValidPortalGround(level, pos)) return pos;
        }
        return null;
    }

    /**
     * Compares squared distance in 3D against 49, so height difference counts toward the 7-block
     * spacing.
     */
    private static boolean tooCloseToOtherPortal(String levelId, BlockPos pos) {
        for (PortalData other : DungeonManager.state().portals) {
            if (other.pos == null || !levelId.equals(other.levelId)) continue;
            if (other.pos.toBlockPos().distSqr(pos) < 49) return true; // < 7 Blöcke
        }
        return false;
    }

    /**
     * Requires three clearable, fluid-free blocks from pos up, a fluid-free block below with a
     * sturdy top face, pos+3 inside the build height, and room for the frame on at least one axis.
     */
    private static boolean isValidPortalGround(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || level.isOutsideBuildHeight(pos.above(3))) return false;
        for (int h = 0; h < 3; h++) {
            BlockState state = level.getBlockState(pos.above(h));
            if (!PortalStructure.isClearable(state) || !state.getFluidState().isEmpty()) return false;
        }
        BlockState ground = level.getBlockState(pos.below());
        if (!ground.getFluidState().isEmpty()) return false;
        if (!ground.isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        return PortalStructure.fits(level, pos, Direction.Axis.X)
                || PortalStructure.fits(level, pos, Direction.Axis.Z);
    }

    /**
     * The magnitude is uniform over min..max inclusive, and the sign is a coin flip. Example: min
     * 5 and max 8 give 5..8 or −8..−5. If max is below min, the range size is clamped to 1 and
     * only ±min comes out.
     */
    private static int randomSigned(int min, int max) {
        int value = min + RANDOM.nextInt(Math.max(1, max - min + 1));
        return RANDOM.nextBoolean() ? value : -value;
    }

    private static void expirePortals(MinecraftServer server) {
        // Expiry times are compared against overworld game time.
        long gameTime = server.overworld().getGameTime();
        // Matches are collected into a list first because expirePortal removes entries from the
        // same portal list.
        List<PortalData> expired = DungeonManager.state().portals.stream()
                .filter(p -> !p.entered)
                .filter(p -> !p.timerPaused)
                .filter(p -> !p.neverExpires)
                .filter(p -> !DungeonManager.portalHasActiveDungeon(p.id)) // läuft ein Run: Gate muss stehen bleiben
                .filter(p -> p.expiresGameTime <= gameTime)
                .toList();

        for (PortalData portal : expired) {
            expirePortal(server, portal);
        }
    }

    /** Bringt das nächste erreichbare Gate des Spielers sofort zum Ablauf. */
    public static boolean expireNearestNow(ServerPlayer player) {
        // Skips the timer, pause and never-expires checks that expirePortals applies, but only
        // reaches gates that nearestPortal returns for this player.
        Optional<PortalData> found = nearestPortal(player);
        if (found.isEmpty()) return false;
        MinecraftServer server = player.level().getServer();
        if (server == null) return false;
        expirePortal(server, found.get());
        return true;
    }

    /**
     * The frame is removed and every online listed player gets the advancement before the entry is
     * dropped. Plaza gates then take the quiet path when configured; other gates may explode and
     * spawn an invasion. In both paths the gate leaves the list.
     */
    private static void expirePortal(MinecraftServer server, PortalData portal) {
        ServerLevel level = DungeonLevels.byId(server, portal.levelId);
        BlockPos pos = portal.pos.toBlockPos();

        PortalStructure.remove(level, portal);
        // Erfolg: Tor ungenutzt geschlossen.
        for (UUID id : portal.allowedPlayers) {
            ServerPlayer recipient = server.getPlayerList().getPlayer(id);
            if (recipient != null) SoloMiningAdvancements.grant(recipient, SoloMiningAdvancements.GATE_COLLAPSED);
        }
        // Sammelplatz-Gates: der Ablauf ist ruhig — keine Explosion, keine Horde.
        if (portal.atPlaza && SoloMiningConfig.INSTANCE.gatePlazaQuietExpiry) {
            level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.7f, 0.6f);
            DungeonManager.state().portals.remove(portal);
            DungeonManager.markDirty();
            return;
        }
        if (SoloMiningConfig.INSTANCE.expiredPortalExplosion) {
            ExplosionUtil.explode(level, pos,
                    SoloMiningConfig.INSTANCE.expiredPortalExplosionPower,
                    SoloMiningConfig.INSTANCE.expiredPortalExplosionDamagesBlocks);
        }
        if (SoloMiningConfig.INSTANCE.spawnInvasionOnExpiredPortal) {
            spawnExpiredInvasion(level, pos, portal);
        }

        DungeonManager.state().portals.remove(portal);
        DungeonManager.markDirty();
    }

    // --- Gate-Leck: ein offenes Gate lässt über die Zeit Biester heraus ---

    private static void leakPortals(MinecraftServer server) {
        // Leaking is off when the cap is 0 or less. Entered, paused, plaza, permanent and in-use
        // gates never leak. The first mob is due at half the lifetime, and each further one 1200
        // ticks later. Example: created at 0 and expiring at 36000, mob n (counting from 0) is due
        // at 18000 + 1200n. Each gate emits at most one mob per pass.
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (config.gateLeakMaxMonsters <= 0) return;
        long now = server.overworld().getGameTime();
        for (PortalData portal : DungeonManager.state().portals) {
            if (portal.entered || portal.timerPaused || portal.atPlaza || portal.neverExpires) continue;
            if (portal.leaked >= config.gateLeakMaxMonsters) continue;
            if (DungeonManager.portalHasActiveDungeon(portal.id)) continue;
            // Erste Welle ab der Hälfte der Lebenszeit, danach im Minutentakt.
            long half = portal.createdGameTime + (portal.expiresGameTime - portal.createdGameTime) / 2L;
            if (now < half + portal.leaked * 1200L) continue;
            ServerLevel level = DungeonLevels.byId(server, portal.levelId);
            BlockPos pos = portal.pos.toBlockPos();
            // Unloaded positions are skipped without counting, so the leak resumes when the area
            // loads again.
            if (!level.isLoaded(pos)) continue;
            // Einheimische Kreaturen des Themes, das aus der Gate-ID abgeleitet wird.
            DungeonTheme theme = DungeonTheme.pick(portal.rank, new Random(portal.id.getMostSignificantBits()));
            List<EntityType<? extends Mob>> lowTier = ModEntities.nativesOf(theme);
            Mob mob = lowTier
                    .get(RANDOM.nextInt(lowTier.size())).create(level, EntitySpawnReason.TRIGGERED);
            if (mob == null) continue;
            // The mob is placed within ±2 blocks of the core center at the core's height, facing a
            // random direction.
            mob.snapTo(pos.getX() + 0.5 + RANDOM.nextInt(5) - 2, pos.getY(), pos.getZ() + 0.5 + RANDOM.nextInt(5) - 2,
                    RANDOM.nextFloat() * 360.0f, 0.0f);
            // Effekte und Zähler nur, wenn das Wesen tatsächlich in der Welt steht.
            if (!level.addFreshEntity(mob)) continue;
            CreatureFx.emerge(level, mob);
            // Listed players are warned only on the first successful leak.
            if (portal.leaked == 0) {
                for (UUID id : portal.allowedPlayers) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    if (player != null) Msg.warn(player, Component.translatable("solomining.msg.gate_leaking"));
                }
            }
            portal.leaked++;
            DungeonManager.markDirty();
        }
    }

    private static void spawnExpiredInvasion(ServerLevel level, BlockPos pos, PortalData portal) {
        // Each zombie is placed within ±3 blocks of the core. Base health 20 and base damage 3 are
        // scaled by the rank and gate-type multipliers; rank 2.0 and type 1.5 give 60 health and 9
        // damage. A zombie targets the owner when the owner is online.
        for (int i = 0; i < SoloMiningConfig.INSTANCE.expiredPortalMonsterCount; i++) {
            Mob mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED);
            if (mob == null) continue;
            mob.teleportTo(pos.getX() + 0.5 + RANDOM.nextInt(7) - 3, pos.getY(), pos.getZ() + 0.5 + RANDOM.nextInt(7) - 3);
            mob.setYRot(RANDOM.nextFloat() * 360.0f);
            double invasionHealth = 20.0D
                    * portal.rank.healthMultiplier
                    * gateType(portal).normalHealthMultiplier;
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(invasionHealth);
            mob.setHealth(mob.getMaxHealth());
            if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0D * portal.rank.damageMultiplier * gateType(portal).normalDamageMultiplier);
            }
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(portal.owner);
            if (target != null) mob.setTarget(target);
            level.addFreshEntity(mob);
        }
    }

    /**
     * Per group key, the server tick when that group's next natural gate is due. It is held only
     * in memory and dropped by clearTimers when the server stops, so the timers restart after a
     * restart.
     */
    private static final Map<UUID, Long> NEXT_PORTAL_TICK = new HashMap<>();

    /** Drops the tick stamps of a stopping server; the next one counts its ticks from zero. */
    static void clearTimers() {
        nextNaturalSpawnCheckTick = 0L;
        NEXT_PORTAL_TICK.clear();
        ACTIVE_PINGS.clear();
    }

    private static void naturalSpawnTick(MinecraftServer server) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (!config.enableNaturalPortalSpawns) return;
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        if (online.isEmpty()) return;
        long tick = server.getTickCount();
        // Gruppen nur im konfigurierten Prüfintervall scannen.
        if (tick < nextNaturalSpawnCheckTick) return;
        // The next check is at least 20 ticks away, even if the configured interval is zero.
        nextNaturalSpawnCheckTick = tick + Math.max(20L, config.naturalPortalCheckIntervalSeconds * 20L);

        List<List<ServerPlayer>> groups = groupByParty(online);

        // Verschwundene Leute/Gruppen-Keys räumen (Rejoin danach startet den neuen Zyklus neu).
        Set<UUID> liveKeys = new HashSet<>();
        for (List<ServerPlayer> group : groups) liveKeys.add(groupKey(group));
        // Timers for groups that no longer exist are dropped, so a group that re-forms starts a
        // fresh delay.
        NEXT_PORTAL_TICK.keySet().retainAll(liveKeys);

        // Delays are stretched by the number of groups, up to the players-per-portal setting. With
        // 3 groups and a setting of 2, every rolled delay is doubled.
        long multiplier = spawnDelayMultiplier(config, groups.size());
        for (List<ServerPlayer> group : groups) {
            UUID key = groupKey(group);
            boolean busy = false;
            boolean alreadyHasPortal = false;
            for (ServerPlayer member : group) {
                if (DungeonManager.playerHasActiveDungeon(member.getUUID())) busy = true;
                // A group counts as having a portal if any member is listed on a gate not yet
                // entered.
                if (DungeonManager.state().portals.stream().anyMatch(p ->
                        !p.entered && p.isAllowed(member.getUUID()))) alreadyHasPortal = true;
            }
            // Nie mitten im Run: Gruppe wird übersprungen.
            if (busy) continue;
            // Portal offen: kein zweites — Timer verworfen, nach dem Abschluss wird neu gewürfelt.
            if (alreadyHasPortal) {
                NEXT_PORTAL_TICK.remove(key);
                continue;
            }
            Long due = NEXT_PORTAL_TICK.get(key);
            // The first sighting only arms the timer; no gate spawns in this pass.
            if (due == null) {
                NEXT_PORTAL_TICK.put(key, tick + rollPortalDelayTicks(config) * multiplier);
                continue;
            }
            if (tick < due) continue;
            List<ServerPlayer> eligible = new ArrayList<>();
            for (ServerPlayer member : group) {
                if (isAllowedPortalDimension(member.level())) eligible.add(member);
            }
            // Gate-Sammelplatz: Gates entstehen am Platz, unabhängig von der Dimension der Gruppe.
            // Bei vollem Platz wartet der Zyklus.
            GatePlaza plaza = activePlaza();
            // With a plaza, dimension does not matter and the whole group is eligible. While the
            // plaza is full, the due timer stays unchanged, so the group retries at every check.
            if (plaza != null) {
                if (isPlazaFull(plaza)) continue;
                eligible = new ArrayList<>(group);
            }
            if (eligible.isEmpty()) continue;
            // The timer is re-armed before the spawn attempt, so a failed spawn still waits a full
            // new delay.
            NEXT_PORTAL_TICK.put(key, tick + rollPortalDelayTicks(config) * multiplier);
            ServerPlayer spawnAt = eligible.get(RANDOM.nextInt(eligible.size()));
            spawnPortalNear(spawnAt, false);
        }
    }

    /** Party-Gruppen über Party-Link, in der Reihenfolge der Spielerliste. */
    private static List<List<ServerPlayer>> groupByParty(List<ServerPlayer> online) {
        // Each unassigned player starts a group and pulls in every still-unassigned player who
        // shares a party with that first player. Groups follow player-list order, and the nested
        // scan is quadratic in the number of players online.
        List<List<ServerPlayer>> groups = new ArrayList<>();
        Set<UUID> assigned = new HashSet<>();
        for (ServerPlayer player : online) {
            if (!assigned.add(player.getUUID())) continue;
            List<ServerPlayer> group = new ArrayList<>();
            group.add(player);
            for (ServerPlayer other : online) {
                if (assigned.contains(other.getUUID())) continue;
                if (PartyLinkCompat.sameParty(player, other)) {
                    group.add(other);
                    assigned.add(other.getUUID());
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /** Stabiler Key pro Gruppe: kleinste UUID (Reihenfolge in der Gruppe schwankt). */
    private static UUID groupKey(List<ServerPlayer> group) {
        // Picks the smallest UUID by compareTo, so the key does not depend on member order and
        // stays the same for an unchanged group across checks.
        UUID key = group.get(0).getUUID();
        for (ServerPlayer member : group) {
            if (member.getUUID().compareTo(key) < 0) key = member.getUUID();
        }
        return key;
    }

    /**
     * The multiplier is the group count clamped to 1..playersPerPortal, and the setting itself has
     * a floor of 1.
     */
    private static long spawnDelayMultiplier(SoloMiningConfig config, int groupCount) {
        int perPortal = Math.max(1, config.naturalPortalPlayersPerPortal);
        return Math.max(1, Math.min(groupCount, perPortal));
    }

    /**
     * Minutes are converted to ticks with a 1-minute floor, and swapped if given in reverse. The
     * roll is uniform over min..max inclusive: 10 and 20 minutes give 12000..24000 ticks.
     */
    private static long rollPortalDelayTicks(SoloMiningConfig config) {
        long min = Math.max(1L, config.naturalPortalMinMinutes) * 60L * 20L;
        long max = Math.max(1L, config.naturalPortalMaxMinutes) * 60L * 20L;
        if (max < min) {
            long swap = min;
            min = max;
            max = swap;
        }
        long roll = (long) (RANDOM.nextDouble() * (max - min + 1L));
        return min + roll;
    }

    /**
     * Runs once every 20 ticks for every gate not yet entered that has a position. Each gets a
     * portal-particle cloud, and RED gates also get crimson spores and lava drips.
     */
    private static void pulsePortals(MinecraftServer server) {
        for (PortalData portal : DungeonManager.state().portals) {
            if (portal.entered || portal.pos == null) continue;
            ServerLevel level = DungeonLevels.byId(server, portal.levelId);
            BlockPos pos = portal.pos.toBlockPos();
            level.sendParticles(ParticleTypes.PORTAL, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 15, 0.45D, 0.90D, 0.45D, 0.03D);
            // Rote Gates zusätzlich mit Sporen und Lava-Tropfen.
            if (portal.gateType == DungeonGateType.RED) {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5, 30, 1.2D, 1.4D, 1.2D, 0.0D);
                level.sendParticles(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5, 2, 0.6D, 0.1D, 0.6D, 0.0D);
            }
        }
    }
}
