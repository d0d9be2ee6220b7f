/*
 * Stand-in for Minecraft's ServerLevel: holds blocks and entities of one level in memory (see
 * Level), with the server it belongs to, its players, respawn point and tick. Particles are only
 * counted when sent near a player (entities shows them), and every chunk is always loaded, so tickets
 * change nothing.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Map<String, Integer> particlesSeen = new TreeMap<>();
    private RespawnData respawnData = new RespawnData(new BlockPos(0, 65, 0), 0.0F, 0.0F);

    /** A level of the server from minY up to minY + height - 1 (both multiples of 16). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** One game tick: game and day time advance, then every entity ticks. */
    public void tick() {
        gameTime++;
        dayTime++;
        tickEntities();
        players.removeIf(p -> p.isRemoved() || p.level() != this);
    }

    // ---- players ----

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (!player.isRemoved() && player.level() == this) {
                out.add(player);
            }
        }
        return out;
    }

    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
        if (entity instanceof ServerPlayer player && !players.contains(player)) {
            players.add(player);
        }
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        players.remove(entity);
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    // ---- chunks: all in memory ----

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Entities of every chunk are in memory. */
    public boolean areEntitiesLoaded(long packedChunk) {
        return true;
    }

    // ---- particles: nothing is drawn; those sent within 32 blocks of a player are counted ----

    public void sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                              double dx, double dy, double dz, double speed) {
        sendParticles(particle, false, false, x, y, z, count, dx, dy, dz, speed);
    }

    public void sendParticles(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
                              double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : players) {
            if (player.level() == this && player.distanceToSqr(x, y, z) <= 32 * 32) {
                String name = particle instanceof DustParticleOptions dust ? String.format("dust#%06X", dust.color())
                        : particle instanceof SimpleParticleType type ? String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(type))
                        : particle.getClass().getSimpleName();
                particlesSeen.merge(name, Math.max(1, count), Integer::sum);
                return;
            }
        }
    }

    /** Particles sent near players since the last call, by kind (dust by colour), then forgotten. */
    public Map<String, Integer> takeParticlesSeen() {
        Map<String, Integer> seen = new TreeMap<>(particlesSeen);
        particlesSeen.clear();
        return seen;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }

    /** The level's spawn point and facing. */
    public record RespawnData(BlockPos pos, float yaw, float pitch) {
    }

    /** The level's chunk source: every chunk stays in memory, so tickets change nothing. */
    public static class ServerChunkCache {
        public final ChunkMap chunkMap = new ChunkMap();
        private final ChunkGenerator generator = new ChunkGenerator();

        public ChunkGenerator getGenerator() {
            return generator;
        }

        public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        }

        public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        }
    }

    /** Sends chunk data to clients; the host's client has no world, so nothing is sent. */
    public static class ChunkMap {
        public void resendBiomesForChunks(List<ChunkAccess> chunks) {
        }
    }
}
