/*
 * Supplies sounds and particle effects for every mob type listed in one table, keyed by the path
 * of the entity's registry id. registerSounds() must run first: it registers three sound events
 * (ambient, hurt and death) per table key and caches them. sound() then looks them up for the
 * entity classes' sound overrides. clientTick() emits random trail particles, emerge() plays the
 * server-side spawn burst and arms the entity's emerge animation, and deathBurst() reuses the
 * trail particle when the mob dies.
 */
package com.melrodex.solomining.entity;

import com.melrodex.solomining.SoloMiningMod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Per-mob FX without per-mob classes:
 *  - sounds: each mob listed in the trail table gets 3 generic SoundEvents
 *    ({name}.ambient/.hurt/.death).
 *  - particles: a small table of thematic vanilla particles, ticked client-side,
 *    also used for the death burst.
 */
public final class CreatureFx {
    /**
     * Suffixes joined to each mob name to form both the sound id and the SOUNDS key.
     */
    private static final String[] KINDS = {"ambient", "hurt", "death"};
    /**
     * Filled only by registerSounds(), with keys such as "cave_crawler.hurt"; until then, or for
     * an unlisted mob, sound() returns null.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    /**
     * The particle a mob emits, and the odds of emitting it: nextInt(every) must be 0, so every =
     * 1 fires on every tick.
     */
    private record Trail(SimpleParticleType particle, int every) {}

    // One thematic signature per mob. "every" = 1-in-every chance per client tick to spawn a particle.
    private static final Map<String, Trail> TRAILS = Map.ofEntries(
            Map.entry("cave_crawler", new Trail(ParticleTypes.GLOW, 30)),
            Map.entry("frost_ripper", new Trail(ParticleTypes.SNOWFLAKE, 12)),
            Map.entry("dune_scorpion", new Trail(ParticleTypes.WHITE_ASH, 20)),
            Map.entry("ember_salamander", new Trail(ParticleTypes.SMALL_FLAME, 8)),
            Map.entry("thorn_brute", new Trail(ParticleTypes.MYCELIUM, 10)),
            Map.entry("void_stalker", new Trail(ParticleTypes.REVERSE_PORTAL, 6)),
            Map.entry("treasure_goblin", new Trail(ParticleTypes.WAX_ON, 10)),
            Map.entry("crystal_golem", new Trail(ParticleTypes.ENCHANT, 6)),
            Map.entry("frost_yeti", new Trail(ParticleTypes.SNOWFLAKE, 8)),
            Map.entry("tomb_mummy", new Trail(ParticleTypes.WHITE_ASH, 8)),
            Map.entry("cinder_imp", new Trail(ParticleTypes.SMALL_FLAME, 4)),
            Map.entry("spore_shambler", new Trail(ParticleTypes.SPORE_BLOSSOM_AIR, 6)),
            Map.entry("sculk_hound", new Trail(ParticleTypes.SCULK_SOUL, 25)),
            Map.entry("shadow_knight", new Trail(ParticleTypes.SOUL, 15)),
            Map.entry("riftling", new Trail(ParticleTypes.REVERSE_PORTAL, 4)),
            Map.entry("bog_toad", new Trail(ParticleTypes.DRIPPING_WATER, 20)),
            Map.entry("magma_crab", new Trail(ParticleTypes.LAVA, 35)),
            Map.entry("brood_queen", new Trail(ParticleTypes.GLOW, 8)),
            Map.entry("frost_colossus", new Trail(ParticleTypes.SNOWFLAKE, 3)),
            Map.entry("sand_pharaoh", new Trail(ParticleTypes.WHITE_ASH, 3)),
            Map.entry("magma_tyrant", new Trail(ParticleTypes.FLAME, 3)),
            Map.entry("elder_treant", new Trail(ParticleTypes.SPORE_BLOSSOM_AIR, 3)),
            Map.entry("void_lord", new Trail(ParticleTypes.REVERSE_PORTAL, 2)),
            Map.entry("tunnel_miner", new Trail(ParticleTypes.ASH, 12)),
            Map.entry("burrow_worm", new Trail(ParticleTypes.ASH, 6)),
            Map.entry("frost_wraith", new Trail(ParticleTypes.SNOWFLAKE, 4)),
            Map.entry("glacier_beetle", new Trail(ParticleTypes.ITEM_SNOWBALL, 14)),
            Map.entry("jackal_guard", new Trail(ParticleTypes.WHITE_ASH, 10)),
            Map.entry("desert_cobra", new Trail(ParticleTypes.WHITE_ASH, 14)),
            Map.entry("lava_hound", new Trail(ParticleTypes.SMALL_FLAME, 5)),
            Map.entry("ash_elemental", new Trail(ParticleTypes.ASH, 2)),
            Map.entry("vine_lasher", new Trail(ParticleTypes.FALLING_SPORE_BLOSSOM, 12)),
            Map.entry("moss_stag", new Trail(ParticleTypes.SPORE_BLOSSOM_AIR, 10)),
            Map.entry("void_mantis", new Trail(ParticleTypes.REVERSE_PORTAL, 6)),
            Map.entry("void_leech", new Trail(ParticleTypes.WITCH, 10)),
            Map.entry("deep_wyrm", new Trail(ParticleTypes.ENCHANT, 2)),
            Map.entry("frost_queen", new Trail(ParticleTypes.SNOWFLAKE, 2)),
            Map.entry("sand_sphinx", new Trail(ParticleTypes.WHITE_ASH, 2)),
            Map.entry("lava_giant", new Trail(ParticleTypes.FLAME, 2)),
            Map.entry("thorn_witch", new Trail(ParticleTypes.FALLING_SPORE_BLOSSOM, 2)),
            Map.entry("abyss_eye", new Trail(ParticleTypes.REVERSE_PORTAL, 1)));

    private CreatureFx() {
    }

    /**
     * Registers one sound event per table key and suffix, which for the 41 listed mobs is 123
     * events, each id prefixed with "entity.".
     */
    static void registerSounds() {
        for (String type : TRAILS.keySet()) {
            for (String kind : KINDS) {
                Identifier id = SoloMiningMod.id("entity." + type + "." + kind);
                SOUNDS.put(type + "." + kind, Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                        SoundEvent.createVariableRangeEvent(id)));
            }
        }
    }

    /** The entity's registered sound for "ambient" | "hurt" | "death", or null if none was registered. */
    static SoundEvent sound(EntityType<?> type, String kind) {
        // Only the path of the entity id is used, not its namespace, so the key for the crawler
        // becomes "cave_crawler.ambient".
        return SOUNDS.get(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + "." + kind);
    }

    /** Client-tick hook: spawns the mob's ambient trail particle at random. */
    static void clientTick(Mob mob) {
        // Mobs missing from the table, and dying mobs, emit nothing.
        Trail trail = TRAILS.get(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath());
        // For example, every = 30 gives a 1-in-30 chance of one particle per client tick.
        if (trail == null || mob.isDeadOrDying() || mob.getRandom().nextInt(trail.every) != 0) {
            return;
        }
        // Particles land within half the bounding-box width of the centre on x and z, and anywhere
        // from the feet to the top of the box.
        double spread = mob.getBbWidth();
        mob.level().addParticle(trail.particle,
                mob.getX() + (mob.getRandom().nextDouble() - 0.5) * spread,
                mob.getY() + mob.getRandom().nextDouble() * mob.getBbHeight(),
                mob.getZ() + (mob.getRandom().nextDouble() - 0.5) * spread,
                0.0, 0.02, 0.0);
    }

    /** Gate emergence: a portal-style burst + sound as the creature appears. */
    public static void emerge(ServerLevel level, Mob mob) {
        // Both checks run independently, so a mob matching either type gets its emerge animation
        // armed before the particles are sent.
        if (mob instanceof GateCreature gateCreature) {
            gateCreature.emerge();
        }
        if (mob instanceof CaveCrawler crawler) {
            crawler.emerge();        // plays the model's emerge animation
        }
        // Kept at 0.4 or more so that small mobs still get a visible spread; a mob 1.4 wide gives
        // 0.84.
        double spread = Math.max(0.4, mob.getBbWidth() * 0.6);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                mob.getX(), mob.getY() + 0.1, mob.getZ(), 30, spread, 0.05, spread, 0.02);
        level.sendParticles(ParticleTypes.PORTAL,
                mob.getX(), mob.getY() + 0.5, mob.getZ(), 40, spread, 0.6, spread, 0.4);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                mob.getX(), mob.getY() + 0.2, mob.getZ(), 8, spread, 0.1, spread, 0.01);
        // A null player means every nearby player hears the sound, including any player standing
        // closest to it.
        level.playSound(null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 0.7F, 0.5F);
    }

    /** On-death burst in the mob's signature particle (falls back to poof). */
    static void deathBurst(ServerLevel level, Mob mob) {
        // Uses the same table lookup as clientTick, so an unlisted mob bursts with POOF particles
        // instead.
        Trail trail = TRAILS.get(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath());
        var particle = trail == null ? ParticleTypes.POOF : trail.particle;
        // The 24 particles are centred at half the mob's height and spread over 40% of its width
        // and 30% of its height.
        double spread = mob.getBbWidth() * 0.4;
        level.sendParticles(particle, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                24, spread, mob.getBbHeight() * 0.3, spread, 0.04);
    }
}
