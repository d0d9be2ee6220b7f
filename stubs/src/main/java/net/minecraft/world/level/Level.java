/*
 * Stand-in for Minecraft's Level: the blocks, biomes, block entities and entities of one level in
 * memory, its game time and random. Blocks live per chunk section in arrays (see ChunkAccess).
 * ServerLevel is the only kind the host creates, so isClientSide() is false.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    /** The key of the overworld, the level the host creates first. */
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private Holder<Biome> defaultBiome;
    private ChunkAccess lastChunk;
    /** Fills each new chunk column (the flat overworld); null leaves new chunks empty. */
    private java.util.function.Consumer<ChunkAccess> generator;
    protected long gameTime;
    protected long dayTime;

    /** A level from minY (a multiple of 16) up to minY + height - 1 (height a multiple of 16). */
    protected Level(ResourceKey<Level> dimension, int minY, int height) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return false;
    }

    /** The server running this level, or null for a level without one. */
    public abstract MinecraftServer getServer();

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public GameRules getGameRules() {
        MinecraftServer server = getServer();
        return server != null ? server.getGameRules() : null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    // ---- bounds and chunks ----

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < minY || y >= minY + height;
    }

    public void setGenerator(java.util.function.Consumer<ChunkAccess> generator) {
        this.generator = generator;
    }

    /** The chunk column, made on first use: empty (all air), or filled by the generator. */
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        ChunkAccess chunk = chunks.get(ChunkPos.pack(chunkX, chunkZ));
        if (chunk == null) {
            chunk = new ChunkAccess(this, chunkX, chunkZ);
            chunks.put(ChunkPos.pack(chunkX, chunkZ), chunk);
            if (generator != null) {
                generator.accept(chunk);
            }
        }
        lastChunk = chunk;
        return chunk;
    }

    /** The chunk column if it was ever stored or can be generated, else null (reads then see air). */
    private ChunkAccess findChunk(int chunkX, int chunkZ) {
        ChunkAccess last = lastChunk;
        if (last != null && last.getChunkX() == chunkX && last.getChunkZ() == chunkZ) {
            return last;
        }
        ChunkAccess chunk = chunks.get(ChunkPos.pack(chunkX, chunkZ));
        if (chunk != null) {
            lastChunk = chunk;
        }
        return chunk != null || generator == null ? chunk : getChunk(chunkX, chunkZ);
    }

    public ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Every chunk is kept in memory, so any position inside the build height is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = isOutsideBuildHeight(pos) ? null : findChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return Blocks.AIR.defaultBlockState();
        }
        return chunk.getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Stores the state; the flags (neighbour updates, client sync) have nothing to do here. A block
     * entity is dropped when the block changes and made when the new block has one.
     * Returns false outside the build height or when the state was already there.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getChunk(pos).setBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (old == state) {
            return false;
        }
        if (old.getBlock() != state.getBlock()) {
            BlockPos key = pos.immutable();
            blockEntities.remove(key);
            BlockEntity created = state.getBlock() instanceof EntityBlock entityBlock
                    ? entityBlock.newBlockEntity(key, state) : null;
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Turns the block into air; drops are not made here (the host's break action handles loot). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        return removeBlock(pos, false);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // ---- heightmap and biomes ----

    /** The y just above the highest block of the column that counts for the type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = findChunk(x >> 4, z >> 4);
        return chunk == null ? minY : chunk.getHeight(type, x, z);
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** The biome of every cell that was never set. */
    public Holder<Biome> getDefaultBiome() {
        return defaultBiome;
    }

    public void setDefaultBiome(Holder<Biome> biome) {
        this.defaultBiome = biome;
    }

    // ---- entities ----

    /** Adds a new entity and fires ENTITY_LOAD (a listener may discard it again). */
    public boolean addFreshEntity(Entity entity) {
        addEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return !entity.isRemoved();
    }

    /** Puts an entity into the lookups (also used when an entity arrives from another level). */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entitiesByUuid.put(entity.getUUID(), entity);
        entitiesById.put(entity.getId(), entity);
    }

    /** Takes an entity out of the lookups (discarded, or moved to another level). */
    public void removeEntity(Entity entity) {
        if (entitiesByUuid.get(entity.getUUID()) == entity) {
            entitiesByUuid.remove(entity.getUUID());
            entitiesById.remove(entity.getId());
        }
    }

    /** The entity with the id, or null when there is none or it was removed. */
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Every entity still in this level, in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            if (!entity.isRemoved()) {
                out.add(entity);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    /** The players in this level. */
    public abstract List<? extends Player> players();

    /** The nearest player within maxDistance (any distance when negative), or null. */
    public Player getNearestPlayer(Entity from, double maxDistance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDistance);
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (player.isRemoved() || player.isSpectator()) {
                continue;
            }
            double d = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** One tick of every entity present at its start; removed entities leave the lookups. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entitiesByUuid.values())) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
        entitiesByUuid.values().removeIf(this::isGone);
        entitiesById.values().removeIf(this::isGone);
    }

    private boolean isGone(Entity entity) {
        return entity.isRemoved() || entity.level() != this;
    }

    // ---- effects without a screen: no-ops ----

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /**
     * An explosion that breaks no blocks: living entities within twice the power take damage that
     * falls off linearly with distance, from twice the power at the centre.
     */
    public void explode(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        double radius = power * 2.0;
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity target : getEntitiesOfClass(LivingEntity.class, box)) {
            double distance = Math.sqrt(target.distanceToSqr(x, y, z));
            if (distance < radius && this instanceof net.minecraft.server.level.ServerLevel server) {
                float amount = (float) (power * 2.0 * (1.0 - distance / radius));
                target.hurtServer(server, new DamageSource("explosion", source, source), amount);
            }
        }
    }

    /** What an explosion does to blocks. */
    public enum ExplosionInteraction {
        NONE
    }
}
