/*
 * Defines every special attack a dungeon boss can use, how one is chosen for a cast, and what each
 * does to the party and the boss. The caller picks an ability with pick, which filters by theme,
 * boss and phase, drops the previous cast and rolls by weight. It then calls telegraph for the
 * wind-up, builds a Ctx and calls cast, which runs the effect routine and then announces the
 * ability. Every routine reads the same config values through the shared helpers, so radius,
 * damage and duration scale the same way across all abilities. Boss-less casts are allowed, and
 * the effect then centres on the target position.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.entity.GateShard;
import com.melrodex.solomining.entity.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each constant carries its pick filters (theme, minimum phase, owning boss), a roll weight and a
 * chat colour used by both announcements.
 */
public enum BossAbility {

    // Generic abilities; a theme restricts one to dungeons of that theme.
    SUMMON_ADDS(null, BossPhase.NORMAL, 3, ChatFormatting.DARK_PURPLE),
    SHOCKWAVE(null, BossPhase.NORMAL, 3, ChatFormatting.RED),
    VOID_SALVO(null, BossPhase.NORMAL, 3, ChatFormatting.LIGHT_PURPLE),
    COLLAPSE(null, BossPhase.NORMAL, 2, ChatFormatting.GRAY),
    CURSE_OF_WEAKNESS(null, BossPhase.ENRAGED, 2, ChatFormatting.DARK_GRAY),
    PLAGUE_CLOUD(null, BossPhase.ENRAGED, 2, ChatFormatting.DARK_GREEN),
    AEGIS(null, BossPhase.ENRAGED, 2, ChatFormatting.GOLD),
    LAST_STAND(null, BossPhase.DESPERATE, 4, ChatFormatting.DARK_RED),
    FROST_FIELD(DungeonTheme.ICE_WASTELAND, BossPhase.NORMAL, 3, ChatFormatting.AQUA),
    GLACIAL_CHAINS(DungeonTheme.ICE_WASTELAND, BossPhase.NORMAL, 3, ChatFormatting.BLUE),
    BLIZZARD(DungeonTheme.ICE_WASTELAND, BossPhase.ENRAGED, 3, ChatFormatting.WHITE),
    SAND_TOMB(DungeonTheme.SAND_TEMPLE, BossPhase.NORMAL, 3, ChatFormatting.GOLD),
    SCORCHING_WINDS(DungeonTheme.SAND_TEMPLE, BossPhase.NORMAL, 3, ChatFormatting.YELLOW),
    TOMB_QUAKE(DungeonTheme.SAND_TEMPLE, BossPhase.ENRAGED, 3, ChatFormatting.GOLD),
    ABYSS_WEB(DungeonTheme.DEEP_CAVE, BossPhase.NORMAL, 3, ChatFormatting.DARK_PURPLE),
    SHADOW_BLINK(DungeonTheme.DEEP_CAVE, BossPhase.NORMAL, 3, ChatFormatting.LIGHT_PURPLE),
    ABYSS_ROAR(DungeonTheme.DEEP_CAVE, BossPhase.ENRAGED, 3, ChatFormatting.DARK_PURPLE),

    // Signature abilities, only cast by the boss named by their signature.
    BROOD_SWARM("brood_queen", ChatFormatting.LIGHT_PURPLE),
    AVALANCHE_LEAP("frost_colossus", ChatFormatting.AQUA),
    ROYAL_GUARD("sand_pharaoh", ChatFormatting.GOLD),
    MOLTEN_CHARGE("magma_tyrant", ChatFormatting.RED),
    ROOT_GRASP("elder_treant", ChatFormatting.DARK_GREEN),
    VOID_PULL("void_lord", ChatFormatting.DARK_PURPLE),
    BURROW_STRIKE("deep_wyrm", ChatFormatting.GRAY),
    FROST_NOVA("frost_queen", ChatFormatting.AQUA),
    SAND_VORTEX("sand_sphinx", ChatFormatting.YELLOW),
    ERUPTION("lava_giant", ChatFormatting.RED),
    THORN_SUMMONS("thorn_witch", ChatFormatting.GREEN),
    GAZE_BEAM("abyss_eye", ChatFormatting.LIGHT_PURPLE);

    /**
     * Cached once because values() returns a fresh array on every call, and VOID_SALVO draws a
     * random axis per bullet.
     */
    private static final Direction.Axis[] AXES = Direction.Axis.values();

    /** Null = castable on any theme. */
    public final DungeonTheme theme;
    /**
     * The pool admits the ability only while the current phase passes atLeast against this value.
     */
    public final BossPhase minPhase;
    /**
     * Relative chance in pick; values below 1 are raised to 1 there, so no pooled ability ever has
     * zero chance.
     */
    public final int weight;
    /**
     * Colour handed to DungeonManager.broadcastSystem for both the telegraph warning and the cast
     * announcement.
     */
    public final ChatFormatting color;

    /**
     * The boss this ability belongs to, or null for a generic ability. Only the
     * owning boss ever casts a signature ability.
     */
    public final String signature;

    /**
     * Generic and themed constants use this form, and their signature stays null so any boss may
     * cast them.
     */
    BossAbility(DungeonTheme theme, BossPhase minPhase, int weight, ChatFormatting color) {
        this.theme = theme;
        this.minPhase = minPhase;
        this.weight = weight;
        this.color = color;
        this.signature = null;
    }

    /**
     * Signature abilities get no theme and the lowest phase, so only the owning-boss check in pick
     * limits them, and a fixed weight of 6 that is at least double every generic weight.
     */
    BossAbility(String signature, ChatFormatting color) {
        this.theme = null;
        this.minPhase = BossPhase.NORMAL;
        this.weight = 6;
        this.color = color;
        this.signature = signature;
    }

    /**
     * Builds the key from the lowercased constant name, e.g. VOID_SALVO gives
     * "solomining.ability.void_salvo.title"; Locale.ROOT keeps that lowercasing the same on every
     * server locale.
     */
    public Component title() {
        return Component.translatable("solomining.ability." + name().toLowerCase(Locale.ROOT) + ".title");
    }

    /**
     * Same key scheme as title with a ".message" suffix; sent after the effect has resolved.
     */
    public Component message() {
        return Component.translatable("solomining.ability." + name().toLowerCase(Locale.ROOT) + ".message");
    }

    /** Everything a cast may need. */
    public record Ctx(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> players, ServerPlayer target,
            BlockPos targetPos, LivingEntity boss, int readyPlayers, BossPhase phase, Random random) {
    }

    /** Resolves an ability by its constant name, or null if it does not exist. */
    public static BossAbility byName(String name) {
        // Unlike valueOf, which throws on an unknown name, this returns null for both null and
        // unknown input. The match is exact and case-sensitive.
        if (name == null) {
            return null;
        }
        for (BossAbility ability : values()) {
            if (ability.name().equals(name)) {
                return ability;
            }
        }
        return null;
    }

    /** Picks a weighted ability for the encounter phase, never repeating the
     * previous cast when any alternative exists. */
    public static BossAbility pick(DungeonTheme theme, BossPhase phase, String avoid, Random random) {
        // Passing a null boss excludes every signature ability, because signature.equals(null) is
        // false.
        return pick(theme, phase, avoid, random, null);
    }

    /** Picks a weighted ability for the encounter: themed abilities only for
     * the theme's {@link DungeonTheme#abilityTheme}, a signature only for its own boss. */
    public static BossAbility pick(DungeonTheme theme, BossPhase phase, String avoid, Random random, String boss) {
        // Themed abilities are compared with the theme's abilityTheme rather than the theme
        // itself. The theme argument must not be null or this call throws.
        DungeonTheme abilityTheme = theme.abilityTheme();
        List<BossAbility> pool = new ArrayList<>();
        for (BossAbility ability : values()) {
            // Generic abilities pass this check for any boss; a signature ability passes only when
            // the boss id equals its signature string.
            boolean owner = ability.signature == null || ability.signature.equals(boss);
            if (owner && (ability.theme == null || ability.theme == abilityTheme) && phase.atLeast(ability.minPhase)) {
                pool.add(ability);
            }
        }
        // Null means nothing qualified, and the caller must handle that.
        if (pool.isEmpty()) {
            return null;
        }
        // The size guard keeps at least one candidate: names are unique, so at most one entry is
        // removed, and a lone pool keeps even the repeated ability.
        if (pool.size() > 1 && avoid != null) {
            pool.removeIf(candidate -> candidate.name().equals(avoid));
        }
        // Weighted roll: with pool weights 3, 3, 2 the total is 8 and the roll falls in 0..7. A
        // roll of 5 gives 5-3=2 on the first entry and 2-3=-1 on the second, so the second is
        // chosen.
        int total = 0;
        for (BossAbility ability : pool) {
            total += Math.max(1, ability.weight);
        }
        // Total is at least 1 because the pool is non-empty and each weight counts as at least 1,
        // so nextInt never receives zero.
        int roll = random.nextInt(total);
        for (BossAbility ability : pool) {
            roll -= Math.max(1, ability.weight);
            if (roll < 0) {
                return ability;
            }
        }
        // The roll is always below the total, so the loop returns first; this line only gives the
        // method a final return.
        return pool.get(pool.size() - 1);
    }

    /** Unmistakable wind-up at the cast origin. */
    public void telegraph(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> players, LivingEntity boss) {
        // With no boss the first player is used as origin, so players must then be non-empty. The
        // particles rise 1.2 blocks above the feet.
        double x = boss != null ? boss.getX() : players.get(0).getX();
        double y = (boss != null ? boss.getY() : players.get(0).getY()) + 1.2;
        double z = boss != null ? boss.getZ() : players.get(0).getZ();
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER, x, y, z, 18, 1.2, 0.8, 1.2, 0.01);
        level.sendParticles(ParticleTypes.ENCHANT, x, y, z, 40, 1.6, 1.2, 1.6, 0.08);
        level.playSound(null, BlockPos.containing(x, y, z), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE,
                1.2f, 0.8f);
        // The telegraph warning and the cast announcement share this one config switch.
        if (SoloMiningConfig.INSTANCE.announceBossAbilities) {
            DungeonManager.broadcastSystem(level.getServer(), dungeon, Component.literal("⚠ ").append(title()),
                    Component.translatable("solomining.ability.telegraph"), color);
        }
    }

    /** Resolves the ability's effect on the party. */
    public void cast(Ctx ctx) {
        // One branch per constant, so a new constant needs a case here and a routine below or it
        // casts nothing.
        switch (this) {
            case SUMMON_ADDS -> castSummonAdds(ctx);
            case SHOCKWAVE -> castShockwave(ctx);
            case VOID_SALVO -> castVoidSalvo(ctx);
            case COLLAPSE -> castCollapse(ctx);
            case CURSE_OF_WEAKNESS -> castCurseOfWeakness(ctx);
            case PLAGUE_CLOUD -> castPlagueCloud(ctx);
            case AEGIS -> castAegis(ctx);
            case LAST_STAND -> castLastStand(ctx);
            case FROST_FIELD -> castFrostField(ctx);
            case GLACIAL_CHAINS -> castGlacialChains(ctx);
            case BLIZZARD -> castBlizzard(ctx);
            case SAND_TOMB -> castSandTomb(ctx);
            case SCORCHING_WINDS -> castScorchingWinds(ctx);
            case TOMB_QUAKE -> castTombQuake(ctx);
            case ABYSS_WEB -> castAbyssWeb(ctx);
            case SHADOW_BLINK -> castShadowBlink(ctx);
            case ABYSS_ROAR -> castAbyssRoar(ctx);
            // Signature kits of the dedicated gate bosses.
            case BROOD_SWARM -> castBroodSwarm(ctx);
            case AVALANCHE_LEAP -> castAvalancheLeap(ctx);
            case ROYAL_GUARD -> castRoyalGuard(ctx);
            case MOLTEN_CHARGE -> castMoltenCharge(ctx);
            case ROOT_GRASP -> castRootGrasp(ctx);
            case VOID_PULL -> castVoidPull(ctx);
            case BURROW_STRIKE -> castBurrowStrike(ctx);
            case FROST_NOVA -> castFrostNova(ctx);
            case SAND_VORTEX -> castSandVortex(ctx);
            case ERUPTION -> castEruption(ctx);
            case THORN_SUMMONS -> castThornSummons(ctx);
            case GAZE_BEAM -> castGazeBeam(ctx);
        }
        // The announcement comes after the effect, so it goes out even when a routine returned
        // early without doing anything.
        if (SoloMiningConfig.INSTANCE.announceBossAbilities) {
            DungeonManager.broadcastSystem(ctx.level().getServer(), ctx.dungeon(), title(), message(), color);
        }
    }

    private static void castSummonAdds(Ctx ctx) {
        // Base count comes from the dungeon and ready-player count; enraged or later adds one more
        // add.
        int count = DungeonManager.bossSkillMinionCount(ctx.dungeon(), ctx.readyPlayers());
        if (ctx.phase().atLeast(BossPhase.ENRAGED)) {
            count += 1;
        }
        DungeonManager.summonBossSkillMinions(ctx.level(), ctx.dungeon(), ctx.readyPlayers(), ctx.targetPos(), count);
        particlesAt(ctx, ctx.targetPos(), ParticleTypes.ENCHANT, 48, 3.0);
        playAt(ctx, ctx.targetPos(), SoundEvents.EVOKER_PREPARE_SUMMON, 1.1f, 0.7f);
    }

    private static void castShockwave(Ctx ctx) {
        // Centred on the boss when present, otherwise on the target position (see originPos).
        BlockPos center = originPos(ctx);
        // Uses a smaller circle than most abilities: with the 4.0 radius floor this is 2.6 blocks.
        double radius = abilityRadius(ctx) * 0.65;
        float damage = abilityDamage(ctx, 1.0);
        for (ServerPlayer player : playersInRange(ctx, center, radius)) {
            hurt(ctx, player, damage);
            // Positive strength pushes players away from the centre block.
            nudge(player, center.getX() + 0.5, center.getZ() + 0.5, 1.05, 0.45);
        }
        particlesAt(ctx, center, ParticleTypes.EXPLOSION, 12, radius * 0.5);
        particlesAt(ctx, center, ParticleTypes.SWEEP_ATTACK, 40, radius * 0.6);
        playAt(ctx, center, SoundEvents.ANVIL_LAND, 1.4f, 0.6f);
    }

    private static void castVoidSalvo(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        if (boss == null) {
            return;
        }
        // Shots are per player in range, so two enraged players receive four bullets.
        int shots = ctx.phase().atLeast(BossPhase.ENRAGED) ? 2 : 1;
        int fired = 0;
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx) * 1.4)) {
            for (int i = 0; i < shots; i++) {
                // Each bullet draws its own random axis, which is then passed to the ShulkerBullet
                // constructor.
                Direction.Axis axis = AXES[ctx.random().nextInt(AXES.length)];
                ctx.level().addFreshEntity(new ShulkerBullet(ctx.level(), boss, player, axis));
                fired++;
            }
        }
        // Skips particles and sound when no valid player was in range.
        if (fired == 0) {
            return;
        }
        particlesAt(ctx, originPos(ctx), ParticleTypes.PORTAL, 40, 1.4);
        playAt(ctx, originPos(ctx), SoundEvents.SHULKER_SHOOT, 1.3f, 0.7f);
    }

    private static void castCollapse(Ctx ctx) {
        // The falling rock uses the dungeon theme's terrain rock.
        BlockState rock = DungeonBuilder.theme(ctx.dungeon()).terrain().rock();
        int perPlayer = ctx.phase().atLeast(BossPhase.ENRAGED) ? 4 : 3;
        float damage = abilityDamage(ctx, 0.8);
        int dropped = 0;
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx))) {
            for (int i = 0; i < perPlayer; i++) {
                // Spawns 7 to 9 blocks above the player and up to 3 blocks off on each horizontal
                // axis, giving a 7x7 scatter.
                BlockPos above = player.blockPosition()
                        .offset(ctx.random().nextInt(7) - 3,
                                7 + ctx.random().nextInt(3),
                                ctx.random().nextInt(7) - 3);
                // Only empty cells are used, so ceilings or walls above the player suppress those
                // rocks instead of replacing blocks.
                if (ctx.level().isEmptyBlock(above)) {
                    // The rock is placed first, then fall turns that placed block into a falling
                    // entity.
                    ctx.level().setBlock(above, rock, 3);
                    FallingBlockEntity block = FallingBlockEntity.fall(ctx.level(), above, rock);
                    // Damage scales with fall distance and the second argument caps it;
                    // disableDrop keeps landed rocks from dropping items.
                    block.setHurtsEntities(damage, 6);
                    block.disableDrop();
                    dropped++;
                }
            }
            // Smoke marks every player in range even when none of their rocks could spawn.
            particlesAt(ctx, player.blockPosition(), ParticleTypes.LARGE_SMOKE, 20, 1.0);
        }
        // The roar only plays when at least one rock actually fell.
        if (dropped == 0) {
            return;
        }
        playAt(ctx, originPos(ctx), SoundEvents.RAVAGER_ROAR, 1.1f, 1.3f);
    }

    private static void castCurseOfWeakness(Ctx ctx) {
        // scaledSeconds applies the phase multiplier, so at a multiplier of 1.5 the 8 s base
        // becomes 12 s.
        int seconds = scaledSeconds(ctx, 8);
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx))) {
            // Amplifier 1 is level II of each effect.
            effect(player, MobEffects.WEAKNESS, seconds, 1);
            effect(player, MobEffects.MINING_FATIGUE, seconds, 1);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.SMOKE, 22, 0.8);
        }
        playAt(ctx, originPos(ctx), SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 1.2f, 0.7f);
    }

    private static void castPlagueCloud(Ctx ctx) {
        int seconds = scaledSeconds(ctx, 8);
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx))) {
            effect(player, MobEffects.POISON, seconds, 1);
            // Wither lasts half the poison time but at least 3 s: 8 s of poison gives 4 s of
            // wither, 4 s gives 3 s.
            effect(player, MobEffects.WITHER, Math.max(3, seconds / 2), 0);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.SNEEZE, 40, 1.2);
        }
        particlesAt(ctx, originPos(ctx), ParticleTypes.LARGE_SMOKE, 60, abilityRadius(ctx) * 0.3);
        playAt(ctx, originPos(ctx), SoundEvents.WITHER_SHOOT, 1.2f, 0.6f);
    }

    private static void castAegis(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        // Without a boss entity there is nothing to shield, so the cast has no effect.
        if (boss == null) {
            return;
        }
        int seconds = scaledSeconds(ctx, 6);
        effect(boss, MobEffects.RESISTANCE, seconds, 2);
        effect(boss, MobEffects.ABSORPTION, seconds, 1);
        // Raises absorption to at least 8 times the phase multiplier and never lowers a larger
        // existing amount; this runs after the effect so it sets the final value.
        boss.setAbsorptionAmount(Math.max(boss.getAbsorptionAmount(), 8f * (float) ctx.phase().powerMultiplier));
        particlesAt(ctx, originPos(ctx), ParticleTypes.ENCHANT, 70, 1.8);
        particlesAt(ctx, originPos(ctx), ParticleTypes.END_ROD, 30, 1.2);
        playAt(ctx, originPos(ctx), SoundEvents.EVOKER_PREPARE_ATTACK, 1.3f, 1.4f);
    }

    private static void castLastStand(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        // The buffs need a boss, but the adds below are summoned either way.
        if (boss != null) {
            int seconds = scaledSeconds(ctx, 12);
            effect(boss, MobEffects.STRENGTH, seconds, 1);
            effect(boss, MobEffects.RESISTANCE, seconds, 0);
            effect(boss, MobEffects.REGENERATION, seconds, 0);
            effect(boss, MobEffects.SPEED, seconds, 0);
        }
        // Two more adds than the base count, with no extra enraged bonus as in SUMMON_ADDS.
        int count = DungeonManager.bossSkillMinionCount(ctx.dungeon(), ctx.readyPlayers()) + 2;
        DungeonManager.summonBossSkillMinions(ctx.level(), ctx.dungeon(), ctx.readyPlayers(), ctx.targetPos(), count);
        BlockPos center = originPos(ctx);
        particlesAt(ctx, center, ParticleTypes.LARGE_SMOKE, 60, 2.5);
        particlesAt(ctx, center, ParticleTypes.FLAME, 40, 2.0);
        playAt(ctx, center, SoundEvents.WITHER_SPAWN, 1.3f, 0.8f);
    }

    // --- Themed abilities ---

    private static void castFrostField(Ctx ctx) {
        // Grows by one when enraged; see hazardRadius.
        int radius = hazardRadius(ctx);
        // The two block states and the flag go straight to DungeonManager.placeBossHazardPatch,
        // centred on the target position.
        DungeonManager.placeBossHazardPatch(ctx.level(), ctx.dungeon(), ctx.targetPos(), radius,
                Blocks.PACKED_ICE.defaultBlockState(), Blocks.POWDER_SNOW.defaultBlockState(), true);
        particlesAt(ctx, ctx.targetPos(), ParticleTypes.SNOWFLAKE, 60, radius);
        playAt(ctx, ctx.targetPos(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f, 0.65f);
    }

    private static void castGlacialChains(Ctx ctx) {
        int seconds = scaledSeconds(ctx, 6);
        float damage = abilityDamage(ctx, 0.7);
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx))) {
            // Amplifier 2 is Slowness III; damage uses the freeze source instead of magic.
            effect(player, MobEffects.SLOWNESS, seconds, 2);
            hurtFreeze(ctx, player, damage);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.SNOWFLAKE, 30, 0.7);
        }
        playAt(ctx, originPos(ctx), SoundEvents.GLASS_BREAK, 1.2f, 0.5f);
    }

    private static void castBlizzard(Ctx ctx) {
        int seconds = scaledSeconds(ctx, 6);
        float damage = abilityDamage(ctx, 0.5);
        // Hits every valid party member with no range check, unlike most area abilities.
        for (ServerPlayer player : ctx.players()) {
            if (!isValidTarget(player)) {
                continue;
            }
            // Blindness lasts half the slowness time with a 3 s floor.
            effect(player, MobEffects.BLINDNESS, Math.max(3, seconds / 2), 0);
            effect(player, MobEffects.SLOWNESS, seconds, 1);
            hurtFreeze(ctx, player, damage);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.SNOWFLAKE, 70, 2.5);
        }
        playAt(ctx, originPos(ctx), SoundEvents.POWDER_SNOW_BREAK, 1.4f, 0.6f);
    }

    private static void castSandTomb(Ctx ctx) {
        int radius = hazardRadius(ctx);
        DungeonManager.placeBossHazardPatch(ctx.level(), ctx.dungeon(), ctx.targetPos(), radius,
                Blocks.CHISELED_SANDSTONE.defaultBlockState(), Blocks.COBWEB.defaultBlockState(), true);
        // The magma ring sits one block outside the patch radius, so it surrounds the patch.
        DungeonManager.placeBossHazardRing(ctx.level(), ctx.dungeon(), ctx.targetPos(), radius + 1,
                Blocks.MAGMA_BLOCK.defaultBlockState());
        particlesAt(ctx, ctx.targetPos(), ParticleTypes.CLOUD, 60, radius);
        playAt(ctx, ctx.targetPos(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.9f);
    }

    private static void castScorchingWinds(Ctx ctx) {
        int seconds = scaledSeconds(ctx, 10);
        float damage = abilityDamage(ctx, 0.6);
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx))) {
            // Burn time is a fixed 4 s and does not scale with phase, unlike the hunger duration.
            player.igniteForSeconds(4f);
            effect(player, MobEffects.HUNGER, seconds, 0);
            hurt(ctx, player, damage);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.FLAME, 30, 0.9);
        }
        playAt(ctx, originPos(ctx), SoundEvents.BLAZE_SHOOT, 1.3f, 0.7f);
    }

    private static void castTombQuake(Ctx ctx) {
        BlockPos center = originPos(ctx);
        float damage = abilityDamage(ctx, 1.1);
        for (ServerPlayer player : playersInRange(ctx, center, abilityRadius(ctx))) {
            // Negative strength pulls players toward the centre, the reverse of SHOCKWAVE.
            nudge(player, center.getX() + 0.5, center.getZ() + 0.5, -0.85, 0.25);
            hurt(ctx, player, damage);
        }
        particlesAt(ctx, center, ParticleTypes.LARGE_SMOKE, 70, 3.0);
        particlesAt(ctx, center, ParticleTypes.EXPLOSION, 8, 2.0);
        playAt(ctx, center, SoundEvents.RAVAGER_ROAR, 1.4f, 0.6f);
    }

    private static void castAbyssWeb(Ctx ctx) {
        int radius = hazardRadius(ctx);
        DungeonManager.placeBossHazardPatch(ctx.level(), ctx.dungeon(), ctx.targetPos(), radius,
                Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Blocks.COBWEB.defaultBlockState(), true);
        DungeonManager.placeBossHazardRing(ctx.level(), ctx.dungeon(), ctx.targetPos(), radius + 1,
                Blocks.MAGMA_BLOCK.defaultBlockState());
        particlesAt(ctx, ctx.targetPos(), ParticleTypes.SCULK_SOUL, 50, radius);
        playAt(ctx, ctx.targetPos(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.55f);
    }

    private static void castShadowBlink(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        // Target is used without a null check, so this ability needs a non-null target.
        ServerPlayer target = ctx.target();
        // Vanish from the origin and strike from the victim's position.
        BlockPos from = originPos(ctx);
        // Drawn before the teleport so it marks where the boss left from.
        particlesAt(ctx, from, ParticleTypes.REVERSE_PORTAL, 50, 1.2);
        if (boss != null) {
            BlockPos landing = target.blockPosition();
            // Lands on the centre of the target's block at the target's feet height.
            boss.teleportTo(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5);
            if (boss instanceof Mob mob) {
                mob.setTarget(target);
            }
        }
        // Read after the teleport; the push origin is the target's own block centre, so the
        // direction follows the player's offset within that block and falls back to +X at the
        // exact centre.
        BlockPos to = target.blockPosition();
        hurt(ctx, target, abilityDamage(ctx, 1.0));
        nudge(target, to.getX() + 0.5, to.getZ() + 0.5, 0.6, 0.35);
        particlesAt(ctx, to, ParticleTypes.PORTAL, 60, 1.5);
        playAt(ctx, to, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.6f);
    }

    private static void castAbyssRoar(Ctx ctx) {
        int seconds = scaledSeconds(ctx, 8);
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), abilityRadius(ctx))) {
            effect(player, MobEffects.DARKNESS, seconds, 0);
            // Nausea runs two seconds shorter than darkness, never below 3 s.
            effect(player, MobEffects.NAUSEA, Math.max(3, seconds - 2), 0);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.SCULK_SOUL, 26, 1.0);
        }
        // Uses the plain base count with no phase bonus.
        DungeonManager.summonBossSkillMinions(ctx.level(), ctx.dungeon(), ctx.readyPlayers(), ctx.targetPos(),
                DungeonManager.bossSkillMinionCount(ctx.dungeon(), ctx.readyPlayers()));
        playAt(ctx, originPos(ctx), SoundEvents.WARDEN_SONIC_BOOM, 1.3f, 0.8f);
    }

    // ------------------------------------------------------------------
    // Signature kits of the dedicated gate bosses
    // ------------------------------------------------------------------

    /** Brood Queen: a sudden clutch of cave crawlers at the targeted player. */
    private static void castBroodSwarm(Ctx ctx) {
        // Two crawlers, one more when enraged, plus one per extra ready player up to two. Three
        // ready players while enraged give 2+1+2=5; zero ready players give 2-1=1 in the normal
        // phase.
        int count = 2 + (ctx.phase().atLeast(BossPhase.ENRAGED) ? 1 : 0)
                + Math.min(2, ctx.readyPlayers() - 1);
        DungeonManager.summonBossSkillMinionsOf(ctx.level(), ctx.dungeon(), ctx.readyPlayers(),
                ctx.targetPos(), count, ModEntities.CAVE_CRAWLER);
        particlesAt(ctx, ctx.targetPos(), ParticleTypes.GLOW, 40, 2.5);
        playAt(ctx, ctx.targetPos(), SoundEvents.SPIDER_AMBIENT, 1.4f, 0.5f);
    }

    /** Frost Colossus: leaps to the strike zone, crashing down with ice. */
    private static void castAvalancheLeap(Ctx ctx) {
        // The landing point is the target position, not the target player's current position.
        BlockPos landing = ctx.targetPos();
        if (ctx.boss() != null) {
            particlesAt(ctx, ctx.boss().blockPosition(), ParticleTypes.SNOWFLAKE, 40, 1.5);
            ctx.boss().teleportTo(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5);
        }
        // Fixed 5-block impact radius, independent of the config radius.
        for (ServerPlayer player : playersInRange(ctx, landing, 5.0)) {
            hurt(ctx, player, abilityDamage(ctx, 1.1));
            nudge(player, landing.getX() + 0.5, landing.getZ() + 0.5, 1.0, 0.5);
            effect(player, MobEffects.SLOWNESS, scaledSeconds(ctx, 3), 2);
        }
        particlesAt(ctx, landing, ParticleTypes.SNOWFLAKE, 80, 3.0);
        particlesAt(ctx, landing, ParticleTypes.EXPLOSION, 6, 1.5);
        playAt(ctx, landing, SoundEvents.ANVIL_LAND, 1.4f, 0.5f);
        playAt(ctx, landing, SoundEvents.POWDER_SNOW_BREAK, 1.5f, 0.6f);
    }

    /** Sand Pharaoh: the court rises around it — mummy legionaries and a guard. */
    private static void castRoyalGuard(Ctx ctx) {
        // Both groups spawn around the boss, not the target.
        BlockPos center = originPos(ctx);
        int mummies = ctx.phase().atLeast(BossPhase.ENRAGED) ? 3 : 2;
        DungeonManager.summonBossSkillMinionsOf(ctx.level(), ctx.dungeon(), ctx.readyPlayers(), center,
                mummies, ModEntities.TOMB_MUMMY);
        // Exactly one guard each cast, regardless of phase.
        DungeonManager.summonBossSkillMinionsOf(ctx.level(), ctx.dungeon(), ctx.readyPlayers(), center, 1,
                ModEntities.JACKAL_GUARD);
        particlesAt(ctx, center, ParticleTypes.WHITE_ASH, 80, 3.0);
        playAt(ctx, center, SoundEvents.HUSK_CONVERTED_TO_ZOMBIE, 1.3f, 0.6f);
    }

    /** Magma Tyrant: a roaring charge in a line, trailing fire. */
    private static void castMoltenCharge(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        // The charge needs a boss to move, so nothing happens without one.
        if (boss == null) {
            return;
        }
        double sx = boss.getX();
        double sz = boss.getZ();
        double tx = ctx.target().getX();
        double tz = ctx.target().getZ();
        double dx = tx - sx;
        double dz = tz - sz;
        // The 0.1 floor prevents division by zero when boss and target share x and z.
        double length = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
        // The boss stops 1.5 blocks short of the target. With the boss at (0,0) and target at
        // (6,8), length is 10, stop is 8.5 and the end point is (5.1, 6.8).
        double stop = Math.max(0.0, length - 1.5);
        double ex = sx + dx / length * stop;
        double ez = sz + dz / length * stop;
        // Fire streak along the path, then the body follows.
        for (int i = 0; i <= (int) stop; i++) {
            BlockPos step = BlockPos.containing(sx + dx / length * i, boss.getY(), sz + dz / length * i);
            ctx.level().sendParticles(ParticleTypes.FLAME, step.getX() + 0.5, step.getY() + 0.5,
                    step.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.01);
        }
        // Horizontal end point from the path, vertical position taken from the target.
        boss.teleportTo(ex, ctx.target().getY(), ez);
        for (ServerPlayer player : ctx.players()) {
            if (!isValidTarget(player)) {
                continue;
            }
            // Distance to the segment travelled.
            double px = player.getX() - sx;
            double pz = player.getZ() - sz;
            // Projection onto the path direction; players up to one block behind the start or past
            // the target are still hit.
            double along = (px * dx + pz * dz) / length;
            if (along < -1.0 || along > length + 1.0) {
                continue;
            }
            // Perpendicular distance from the path line, from the 2D cross product over the
            // length; more than 2.5 blocks is a miss.
            double side = Math.abs(px * dz - pz * dx) / length;
            if (side > 2.5) {
                continue;
            }
            hurt(ctx, player, abilityDamage(ctx, 1.2));
            // Unlike SCORCHING_WINDS, the burn time here scales with phase.
            player.igniteForSeconds(scaledSeconds(ctx, 4));
            // Pushed away from the charge end point, where the boss now stands.
            nudge(player, ex, ez, 1.1, 0.4);
        }
        // Played after the teleport, so it sounds at the landing spot.
        playAt(ctx, boss.blockPosition(), SoundEvents.BLAZE_SHOOT, 1.4f, 0.5f);
        playAt(ctx, boss.blockPosition(), SoundEvents.RAVAGER_ROAR, 1.2f, 1.2f);
    }

    /** Elder Treant: roots erupt under the party — hold-in-place slow. */
    private static void castRootGrasp(Ctx ctx) {
        BlockPos center = originPos(ctx);
        for (ServerPlayer player : playersInRange(ctx, center, abilityRadius(ctx))) {
            effect(player, MobEffects.SLOWNESS, scaledSeconds(ctx, 3), 5); // full freeze-like root
            hurt(ctx, player, abilityDamage(ctx, 0.6));
            // Clears horizontal motion and any upward motion but keeps a fall, so jumps are
            // cancelled while falling players keep dropping.
            player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
            // Set after every velocity change in this enum, alongside the new delta movement.
            player.syncVelocity = true;
            particlesAt(ctx, player.blockPosition(), ParticleTypes.SPORE_BLOSSOM_AIR, 30, 0.8);
            particlesAt(ctx, player.blockPosition().below(), ParticleTypes.MYCELIUM, 30, 0.6);
        }
        playAt(ctx, center, SoundEvents.ROOTS_BREAK, 1.6f, 0.5f);
        playAt(ctx, center, SoundEvents.EVOKER_FANGS_ATTACK, 1.2f, 0.6f);
    }

    /** Void Lord: tears the party toward the rift — pull + darkness + weakness. */
    private static void castVoidPull(Ctx ctx) {
        BlockPos center = originPos(ctx);
        // Reaches 1.4 times the normal radius, matching VOID_SALVO.
        for (ServerPlayer player : playersInRange(ctx, center, abilityRadius(ctx) * 1.4)) {
            // Negative strength drags players toward the rift; the small lift helps them over low
            // obstacles.
            nudge(player, center.getX() + 0.5, center.getZ() + 0.5, -1.3, 0.3);
            effect(player, MobEffects.DARKNESS, scaledSeconds(ctx, 4), 0);
            effect(player, MobEffects.WEAKNESS, scaledSeconds(ctx, 4), 0);
            particlesAt(ctx, player.blockPosition(), ParticleTypes.REVERSE_PORTAL, 30, 0.8);
        }
        particlesAt(ctx, center, ParticleTypes.PORTAL, 80, 2.5);
        playAt(ctx, center, SoundEvents.ENDERMAN_TELEPORT, 1.4f, 0.4f);
    }

    /** Deep Wyrm: bursts from the earth at the victim's feet — heavy strike + launch. */
    private static void castBurrowStrike(Ctx ctx) {
        BlockPos landing = ctx.targetPos();
        if (ctx.boss() != null) {
            particlesAt(ctx, ctx.boss().blockPosition(), ParticleTypes.LARGE_SMOKE, 40, 1.5);
            ctx.boss().teleportTo(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5);
        }
        // Tight 3.5-block radius around the landing point.
        for (ServerPlayer player : playersInRange(ctx, landing, 3.5)) {
            hurt(ctx, player, abilityDamage(ctx, 1.3));
            // Adds a flat 1.0 upward velocity on top of current motion, with no horizontal push.
            player.setDeltaMovement(player.getDeltaMovement().add(0, 1.0, 0));
            player.syncVelocity = true;
        }
        particlesAt(ctx, landing, ParticleTypes.ASH, 120, 2.0);
        particlesAt(ctx, landing, ParticleTypes.EXPLOSION, 4, 1.0);
        playAt(ctx, landing, SoundEvents.WARDEN_DIG, 1.6f, 0.8f);
        playAt(ctx, landing, SoundEvents.WARDEN_EMERGE, 1.0f, 1.4f);
    }

    /** Frost Queen: a frozen nova — shards around + deep freeze at melee range. */
    private static void castFrostNova(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        if (boss == null) {
            return;
        }
        // Shards are spaced evenly around a full circle: 12 gives 30 degrees apart, 16 gives 22.5
        // degrees.
        int shards = ctx.phase().atLeast(BossPhase.ENRAGED) ? 16 : 12;
        float damage = abilityDamage(ctx, 0.6);
        for (int i = 0; i < shards; i++) {
            double angle = Math.PI * 2 * i / shards;
            // Direction is the unit circle at that angle with a slight upward component; the other
            // arguments go straight to GateShard.fire.
            GateShard.fire(ctx.level(), boss,
                    GateShard.Kind.ICE, damage,
                    Math.cos(angle), 0.05, Math.sin(angle), 1.1f);
        }
        for (ServerPlayer player : playersInRange(ctx, originPos(ctx), 4.0)) {
            effect(player, MobEffects.SLOWNESS, scaledSeconds(ctx, 3), 2);
            // Raises frozen ticks to at least 160 and never shortens a longer existing freeze.
            player.setTicksFrozen(Math.max(player.getTicksFrozen(), 160));
        }
        particlesAt(ctx, originPos(ctx), ParticleTypes.SNOWFLAKE, 100, 3.5);
        playAt(ctx, originPos(ctx), SoundEvents.GLASS_BREAK, 1.5f, 0.6f);
    }

    /** Sand Sphinx: a sandstorm vortex — pull + blindness + sand chip damage. */
    private static void castSandVortex(Ctx ctx) {
        BlockPos center = originPos(ctx);
        for (ServerPlayer player : playersInRange(ctx, center, abilityRadius(ctx) * 1.2)) {
            // A pull like VOID_PULL but weaker and over 1.2 times the radius.
            nudge(player, center.getX() + 0.5, center.getZ() + 0.5, -0.9, 0.25);
            effect(player, MobEffects.BLINDNESS, scaledSeconds(ctx, 3), 0);
            hurt(ctx, player, abilityDamage(ctx, 0.5));
            particlesAt(ctx, player.blockPosition(), ParticleTypes.WHITE_ASH, 60, 1.2);
        }
        particlesAt(ctx, center, ParticleTypes.WHITE_ASH, 160, 4.0);
        playAt(ctx, center, SoundEvents.SAND_BREAK, 2.0f, 0.5f);
        playAt(ctx, center, SoundEvents.POLAR_BEAR_WARNING, 1.2f, 0.6f);
    }

    /** Lava Giant: eruption — blast ring + burning + launch. */
    private static void castEruption(Ctx ctx) {
        BlockPos center = originPos(ctx);
        // Fixed 6-block blast radius; the lift of 0.9 is much larger than the horizontal push.
        for (ServerPlayer player : playersInRange(ctx, center, 6.0)) {
            hurt(ctx, player, abilityDamage(ctx, 1.2));
            player.igniteForSeconds(scaledSeconds(ctx, 5));
            nudge(player, center.getX() + 0.5, center.getZ() + 0.5, 0.6, 0.9);
        }
        particlesAt(ctx, center, ParticleTypes.LAVA, 40, 3.0);
        particlesAt(ctx, center, ParticleTypes.FLAME, 120, 3.5);
        particlesAt(ctx, center, ParticleTypes.EXPLOSION, 6, 2.0);
        playAt(ctx, center, SoundEvents.FIRECHARGE_USE, 1.6f, 0.5f);
        playAt(ctx, center, SoundEvents.RAVAGER_ROAR, 1.3f, 0.7f);
    }

    /** Thorn Witch: summons vine lashers and hexes its victim. */
    private static void castThornSummons(Ctx ctx) {
        int count = ctx.phase().atLeast(BossPhase.ENRAGED) ? 3 : 2;
        DungeonManager.summonBossSkillMinionsOf(ctx.level(), ctx.dungeon(), ctx.readyPlayers(),
                ctx.targetPos(), count, ModEntities.VINE_LASHER);
        // The hex hits only the targeted player, who must be non-null; amplifier 4 is Slowness V.
        effect(ctx.target(), MobEffects.SLOWNESS, scaledSeconds(ctx, 2), 4);
        effect(ctx.target(), MobEffects.POISON, scaledSeconds(ctx, 3), 0);
        particlesAt(ctx, ctx.targetPos(), ParticleTypes.SPORE_BLOSSOM_AIR, 60, 2.5);
        playAt(ctx, ctx.targetPos(), SoundEvents.EVOKER_PREPARE_SUMMON, 1.2f, 1.2f);
    }

    /** Abyss Eye: gaze beam — heavy single hit + levitation lock. */
    private static void castGazeBeam(Ctx ctx) {
        LivingEntity boss = ctx.boss();
        ServerPlayer target = ctx.target();
        if (boss != null) {
            // Visible beam line eye → victim.
            double fx = boss.getX();
            double fy = boss.getEyeY();
            double fz = boss.getZ();
            double dx = target.getX() - fx;
            double dy = target.getEyeY() - fy;
            double dz = target.getZ() - fz;
            // Two particles per block of distance: a 5-block gap gives 10 steps and 11 particles
            // including both ends.
            int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 2);
            for (int i = 0; i <= steps; i++) {
                // The max guard keeps t at 0 when the boss and target eyes coincide and steps is
                // 0.
                double t = (double) i / Math.max(1, steps);
                ctx.level().sendParticles(ParticleTypes.END_ROD, fx + dx * t, fy + dy * t, fz + dz * t,
                        1, 0.02, 0.02, 0.02, 0);
            }
        }
        // The hit and effects land on the target even without a boss, just without the beam.
        hurt(ctx, target, abilityDamage(ctx, 1.2));
        effect(target, MobEffects.LEVITATION, scaledSeconds(ctx, 2), 0);
        effect(target, MobEffects.DARKNESS, scaledSeconds(ctx, 4), 0);
        playAt(ctx, target.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, 1.0f, 1.2f);
    }

    // Encounter helpers.
    // ------------------------------------------------------------------

    private static BlockPos originPos(Ctx ctx) {
        // Every centred effect falls back to the target position when no boss is given.
        return ctx.boss() != null ? ctx.boss().blockPosition() : ctx.targetPos();
    }

    /**
     * Config radius with a floor of 2, plus one when enraged: a config value of 1 becomes 2, or 3
     * enraged.
     */
    private static int hazardRadius(Ctx ctx) {
        int radius = Math.max(2, SoloMiningConfig.INSTANCE.bossSkillHazardRadius);
        return ctx.phase().atLeast(BossPhase.ENRAGED) ? radius + 1 : radius;
    }

    /**
     * Only the config value with a 4-block floor; ctx is unused, so phase does not widen areas.
     */
    private static double abilityRadius(Ctx ctx) {
        return Math.max(4.0, SoloMiningConfig.INSTANCE.bossAbilityRadius);
    }

    /**
     * Damage is config base (floor 0.5) times factor times rank scale times phase multiplier,
     * floored at 1. Base 4, factor 1.0, rank score 5 (scale 1.4) and multiplier 1.5 give 8.4;
     * negative rank scores count as 0.
     */
    private static float abilityDamage(Ctx ctx, double factor) {
        double base = Math.max(0.5, SoloMiningConfig.INSTANCE.bossAbilityDamage);
        double rankScale = 1.0 + Math.max(0, ctx.dungeon().rank.score) * 0.08;
        return (float) Math.max(1.0, base * factor * rankScale * ctx.phase().powerMultiplier);
    }

    /**
     * Rounds to whole seconds with a 2 s floor: 3 s at multiplier 0.5 is 1.5, which rounds to 2.
     */
    private static int scaledSeconds(Ctx ctx, int seconds) {
        return Math.max(2, (int) Math.round(seconds * ctx.phase().powerMultiplier));
    }

    /**
     * Squared distance to the block centre is compared with the squared radius, avoiding a square
     * root; players exactly on the edge are included.
     */
    private static List<ServerPlayer> playersInRange(Ctx ctx, BlockPos center, double radius) {
        List<ServerPlayer> hits = new ArrayList<>();
        double radiusSqr = radius * radius;
        for (ServerPlayer player : ctx.players()) {
            if (!isValidTarget(player)) {
                continue;
            }
            if (player.distanceToSqr(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5) <= radiusSqr) {
                hits.add(player);
            }
        }
        return hits;
    }

    /**
     * Dead, spectator and creative players are never hit by any ability.
     */
    private static boolean isValidTarget(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /**
     * All direct ability damage uses the magic source, so armour-based protection that does not
     * cover magic damage won't reduce it.
     */
    private static void hurt(Ctx ctx, ServerPlayer player, float amount) {
        player.hurtServer(ctx.level(), ctx.level().damageSources().magic(), amount);
    }

    /** Damage dealt as freeze damage. */
    private static void hurtFreeze(Ctx ctx, ServerPlayer player, float amount) {
        player.hurtServer(ctx.level(), ctx.level().damageSources().freeze(), amount);
    }

    /**
     * Seconds become ticks at 20 per second with a one-second floor, and negative amplifiers are
     * clamped to 0.
     */
    private static void effect(LivingEntity entity, Holder<MobEffect> effect,
            int seconds, int amplifier) {
        entity.addEffect(new MobEffectInstance(effect, Math.max(20, seconds * 20), Math.max(0, amplifier)));
    }

    /** Launches a player horizontally away from a point with an upward lift. */
    private static void nudge(ServerPlayer player, double originX, double originZ, double strength, double lift) {
        // Direction is measured from the origin to the player, so positive strength pushes away
        // and negative strength pulls in.
        double dx = player.getX() - originX;
        double dz = player.getZ() - originZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        // A player standing on the origin gets a fixed +X direction instead of a division by zero.
        if (length < 0.001) {
            dx = 1;
            dz = 0;
            length = 1;
        }
        dx /= length;
        dz /= length;
        // The push adds to current motion instead of replacing it, so momentum carries over.
        player.setDeltaMovement(player.getDeltaMovement().add(dx * strength, lift, dz * strength));
        player.syncVelocity = true;
    }

    /** Server-side particle burst visible to every nearby client. */
    private static void particlesAt(Ctx ctx, BlockPos pos, SimpleParticleType type,
            int count, double spread) {
        // Spawned one block above the block's base at its horizontal centre, with a fixed vertical
        // spread of 0.8 and speed 0.03.
        ctx.level().sendParticles(type, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                count, spread, 0.8, spread, 0.03);
    }

    private static void playAt(Ctx ctx, BlockPos pos, SoundEvent sound, float volume, float pitch) {
        // The null player argument makes the sound go to every nearby player in the hostile
        // category.
        ctx.level().playSound(null, pos, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
