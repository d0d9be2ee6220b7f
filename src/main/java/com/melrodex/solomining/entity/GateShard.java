/*
 * Defines an elemental projectile that rides vanilla throwable physics. Its Kind sets the item it
 * displays, the particles it bursts into and the status effect it applies. Gate creatures create
 * shards through the package-private constructor, and other code can use fire(). On any impact,
 * the server spawns the burst and removes the shard. Entity impacts also deal the stored damage
 * and apply the Kind's effect, except to gate creatures and the thrower.
 */
package com.melrodex.solomining.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A throwable elemental projectile. Rides vanilla's throwable physics (arc, gravity, impact)
 * and adds a hit rider that matches what it's made of on top of its damage.
 */
public class GateShard extends ThrowableItemProjectile {

    /** What the shard is made of — decides the burst it leaves and the status it applies. */
    public enum Kind {
        ICE    (Items.SNOWBALL,         ParticleTypes.SNOWFLAKE),
        SPORE  (Items.SLIME_BALL,       ParticleTypes.SPORE_BLOSSOM_AIR),
        EMBER  (Items.FIRE_CHARGE,      ParticleTypes.FLAME),
        VOID   (Items.ENDER_PEARL,      ParticleTypes.REVERSE_PORTAL),
        ROCK   (Items.COBBLESTONE,      ParticleTypes.ASH),
        VENOM  (Items.SPIDER_EYE,       ParticleTypes.ITEM_SLIME);

        final Item look;
        final SimpleParticleType burst;

        Kind(Item look, SimpleParticleType burst) {
            this.look = look;
            this.burst = burst;
        }
    }

    /**
     * These defaults apply when a shard is built through the type-only constructor, which sets
     * neither kind nor damage.
     */
    private Kind kind = Kind.ICE;
    private float damage = 3F;

    public GateShard(EntityType<? extends GateShard> type, Level level) {
        super(type, level);
    }

    GateShard(Level level, LivingEntity owner, Kind kind, float damage) {
        // Passing the Kind's item as the stack makes the projectile render as that item.
        super(ModEntities.GATE_SHARD, owner, level, new ItemStack(kind.look));
        this.kind = kind;
        this.damage = damage;
    }

    /** Throws a shard from {@code owner} along the given velocity. */
    public static void fire(Level level, LivingEntity owner, Kind kind, float damage,
                            double dx, double dy, double dz, float speed) {
        GateShard shard = new GateShard(level, owner, kind, damage);
        // The inaccuracy of 1 is much tighter than the 6 used by ThrowGoal.
        shard.shoot(dx, dy, dz, speed, 1F);
        level.addFreshEntity(shard);
    }

    @Override
    protected Item getDefaultItem() {
        // This is the fallback item when the shard carries no item stack of its own.
        return Items.SNOWBALL;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Damage and effects are applied only on the server.
        if (!(level() instanceof ServerLevel level)) return;

        Entity hit = result.getEntity();
        // Never friendly-fire the gate creatures, and never hit the thrower.
        if (hit instanceof GateCreature || hit == getOwner()) return;

        // A thrower that is missing or not a living entity becomes null, so the damage source then
        // has no attacking entity.
        LivingEntity owner = getOwner() instanceof LivingEntity living ? living : null;
        hit.hurtServer(level, level.damageSources().mobProjectile(this, owner), damage);

        if (hit instanceof LivingEntity target) {
            switch (kind) {
                // Taking the max means an existing, longer freeze is never shortened. The slowness
                // has amplifier 1, which is level II, for 60 ticks.
                case ICE   -> { target.setTicksFrozen(Math.max(target.getTicksFrozen(), 100));
                                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1)); }
                case SPORE -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
                case EMBER -> target.igniteForSeconds(3F);
                case VOID  -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                case ROCK  -> target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
                case VENOM -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // Super dispatches to onHitEntity or the block handler first, so damage and effects are
        // applied before the shard is discarded.
        super.onHit(result);
        if (level() instanceof ServerLevel level) {
            // Twelve particles spread by 0.2 in each axis at speed 0.05. This happens for block
            // hits as well as entity hits, and the shard is discarded even when onHitEntity
            // skipped a gate creature or the owner.
            level.sendParticles(kind.burst, getX(), getY(), getZ(), 12, 0.2D, 0.2D, 0.2D, 0.05D);
            discard();
        }
    }
}
