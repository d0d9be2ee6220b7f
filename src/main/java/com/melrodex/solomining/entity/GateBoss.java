/*
 * A shared boss class for many gate boss species, which changes its behaviour by the path of its
 * own entity id rather than by subclass. createAttributes gives every boss the same health, damage
 * and armour, and takes only size and walk speed per species. The GateCreature hooks ranged(),
 * chaseSpeed() and onHit() are overridden here: ranged() returns a species-specific Ranged or
 * null, and onHit() applies effects, fire, freezing or knockback to the struck target. Species
 * with no case in a switch get no ranged attack and no extra effect on hit.
 */
package com.melrodex.solomining.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Gate-spawned bosses with themed melee effects and ranged attacks per species. */
public class GateBoss extends GateCreature {
    public GateBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Scale and speed are passed in per registered species, while the health, damage, armour, full
     * knockback resistance and 48-block follow range are the same for all bosses.
     */
    public static AttributeSupplier.Builder createAttributes(double scale, double speed) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.SCALE, scale);
    }

    /**
     * The registry path, such as "void_lord", which selects the behaviour in both switches below.
     */
    private String kind() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath();
    }

    /**
     * A new Ranged is built on every call, from a shard kind and two numbers per species; all
     * other species, such as sand_pharaoh, brood_queen and lava_giant, return null.
     */
    @Override
    protected Ranged ranged() {
        // Themed ranged signature attack; species without one return null.
        return switch (kind()) {
            case "void_lord" -> new Ranged(GateShard.Kind.VOID, 6.0F, 45);
            case "magma_tyrant" -> new Ranged(GateShard.Kind.EMBER, 5.0F, 40);
            case "frost_colossus" -> new Ranged(GateShard.Kind.ICE, 6.0F, 50);
            case "elder_treant" -> new Ranged(GateShard.Kind.SPORE, 5.0F, 55);
            case "frost_queen" -> new Ranged(GateShard.Kind.ICE, 6.0F, 45);
            case "thorn_witch" -> new Ranged(GateShard.Kind.SPORE, 5.0F, 45);
            case "abyss_eye" -> new Ranged(GateShard.Kind.VOID, 6.0F, 40);
            default -> null;
        };
    }

    @Override
    protected double chaseSpeed() {
        return 1.1;
    }

    /**
     * Durations are in ticks, with 20 to a second, and amplifiers start at 0, so SLOWNESS 60 with
     * amplifier 2 is level III for 3 seconds.
     */
    @Override
    protected void onHit(ServerLevel level, LivingEntity target) {
        switch (kind()) {
            case "magma_tyrant" -> target.igniteForSeconds(5.0F);
            case "frost_colossus" -> {
                // Launch upward and slow.
                target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.9, 0.0));
                // Flags the changed velocity to be sent to the target's client; without it, a
                // player would not see the launch.
                target.syncVelocity = true;
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
            }
            case "void_lord" -> {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
            }
            case "sand_pharaoh" -> {
                target.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160, 2));
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
            }
            case "elder_treant" -> target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 3));
            case "brood_queen" -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
            case "frost_queen" -> {
                // Uses the larger of the two values, so a longer freeze already on the target is
                // never shortened.
                target.setTicksFrozen(Math.max(target.getTicksFrozen(), 200));
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
            }
            case "sand_sphinx" -> {
                target.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160, 2));
                // Push the target away horizontally from the boss.
                double bx = target.getX() - getX(), bz = target.getZ() - getZ();
                // The floor of 0.1 avoids dividing by zero when the two entities are at the same x
                // and z. For an offset of (3, 4) the length is 5, which gives a push of (0.72,
                // 0.4, 0.96).
                double blen = Math.max(0.1, Math.sqrt(bx * bx + bz * bz));
                target.setDeltaMovement(target.getDeltaMovement().add(bx / blen * 1.2, 0.4, bz / blen * 1.2));
                target.syncVelocity = true;
            }
            case "lava_giant" -> {
                target.igniteForSeconds(6.0F);
                target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.6, 0.0));
                target.syncVelocity = true;
            }
            case "deep_wyrm" -> {
                target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.7, 0.0));
                target.syncVelocity = true;
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
            }
            case "thorn_witch" -> {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 3));
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
            }
            case "abyss_eye" -> {
                target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 0));
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
            }
            // Species not listed, such as void_lord's relatives in the GateCreature table, get
            // only the base melee damage.
            default -> {
            }
        }
    }
}
