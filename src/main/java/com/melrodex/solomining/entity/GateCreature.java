/*
 * Defines the shared behaviour of gate monsters: subclasses override the leap, chase-speed, ranged
 * and on-hit hooks, and registerGoals reads them to decide which AI goals get installed. A landed
 * melee swing and a shard throw both fire one-shot animations on the "attack" controller, while
 * the "move" controller picks death, walk or idle every frame. On the server, aiStep counts down
 * the pending emerge trigger that emerge() sets, and die adds a death burst. On the client, aiStep
 * hands each tick to CreatureFx. Sounds are looked up through CreatureFx by entity type and a key.
 */
package com.melrodex.solomining.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The shared body of every gate monster.
 *
 * Subclasses tune the behaviour through a few hooks rather than re-writing goal code:
 * leap strength, movement speed, an optional ranged shard, and an
 * on-hit rider. GeckoLib handles the walk/attack/death
 * animations; sounds and the one-shot death burst are routed through
 * {@link CreatureFx} so individual creatures don't have to override them.
 */
public abstract class GateCreature extends Monster implements GeoEntity {

    private static final RawAnimation IDLE   = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK   = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    /**
     * Plays once and holds the last frame, so the corpse keeps its final death pose instead of
     * looping back.
     */
    private static final RawAnimation DEATH  = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("emerge");
    private static final RawAnimation THROW  = RawAnimation.begin().thenPlay("throw");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Ticks left until the emerge animation is triggered; -1 when none is pending. */
    private int emergeIn = -1;

    protected GateCreature(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // --- the per-creature knobs -------------------------------------------------

    /** Strength of the leap at the target. 0 disables. */
    protected float leap()       { return 0F; }

    /** Movement speed while chasing. */
    protected double chaseSpeed() { return 1.15D; }

    /** Ranged throw, or null if the creature fights up close only. */
    protected Ranged ranged()    { return null; }

    /** A thrown shard: which element it carries, how hard it hits, how often it fires. */
    protected record Ranged(GateShard.Kind kind, float damage, int cooldown) {}

    /** Fires whenever this creature's melee swing lands — apply on-hit riders here. */
    protected void onHit(ServerLevel level, LivingEntity target) {}

    // --- goals ------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // Lower numbers are higher priority, so floating runs ahead of all combat and idle goals.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The hook is read here, when goals are built, so its return value decides whether the
        // leap goal exists at all. A value of 0 or less leaves it out.
        if (leap() > 0F) {
            goalSelector.addGoal(2, new LeapAtTargetGoal(this, leap()));
        }
        Ranged ranged = ranged();
        if (ranged != null) {
            // Shares priority 2 with the leap goal. ThrowGoal declares no control flags, so it can
            // run alongside the melee goal rather than replacing it.
            goalSelector.addGoal(2, new ThrowGoal(this, ranged));
        }
        goalSelector.addGoal(3, new MeleeAttackGoal(this, chaseSpeed(), false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true argument makes targeting require line of sight. Retaliation at priority 1
        // outranks picking the nearest player.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Animation and the on-hit rider both depend on super reporting a real hit, so a blocked
        // or missed swing triggers neither.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            triggerAnim("attack", "attack");
            if (target instanceof LivingEntity living) {
                onHit(level, living);
            }
        }
        return hit;
    }

    // --- sound ------------------------------------------------------------------

    @Override protected SoundEvent getAmbientSound()               { return CreatureFx.sound(getType(), "ambient"); }
    @Override protected SoundEvent getHurtSound(DamageSource src)  { return CreatureFx.sound(getType(), "hurt"); }
    @Override protected SoundEvent getDeathSound()                 { return CreatureFx.sound(getType(), "death"); }

    // --- emerge animation -------------------------------------------------------

    /** Schedules the emerge animation to play a couple of ticks from now. */
    public void emerge() {
        // Each later server aiStep decrements this value, and the trigger fires when it drops
        // below zero. Starting from 2, it goes 2→1, then 1→0, then 0→-1, so the animation fires on
        // the third tick, and -1 leaves nothing pending.
        emergeIn = 2;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            CreatureFx.clientTick(this);
            return;
        }
        // Checking emergeIn >= 0 first keeps the idle value of -1 from being decremented further.
        // The pre-decrement is what makes the trigger fire exactly once.
        if (emergeIn >= 0 && --emergeIn < 0) {
            triggerAnim("emerge", "emerge");
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The death burst is only sent from a server level. The client-side death visuals come
        // from the DEATH animation.
        if (level() instanceof ServerLevel server) {
            CreatureFx.deathBurst(server, this);
        }
    }

    // --- animation controllers --------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 4-tick blend between states. Death is checked first, so a dying creature never
        // switches back to walking or idling.
        controllers.add(new AnimationController<>("move", 4, test -> {
            if (isDeadOrDying()) return test.setAndContinue(DEATH);
            return test.isMoving() ? test.setAndContinue(WALK) : test.setAndContinue(IDLE);
        }));
        // The predicate always returns STOP, so this controller only plays animations pushed
        // through triggerAnim: "attack" from doHurtTarget and "throw" from ThrowGoal.
        controllers.add(new AnimationController<>("attack", 2, test -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("throw", THROW));
        // A transition of 0 starts the emerge animation without blending.
        controllers.add(new AnimationController<>("emerge", 0, test -> PlayState.STOP)
                .triggerableAnim("emerge", EMERGE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- ranged throw -----------------------------------------------------------

    /** Lobs a {@link GateShard} at the current target on the creature's cooldown. */
    private static final class ThrowGoal extends Goal {
        private final GateCreature mob;
        private final Ranged ranged;
        private int cooldown;

        ThrowGoal(GateCreature mob, Ranged ranged) {
            this.mob = mob;
            this.ranged = ranged;
            // Starting at half the cooldown delays the first throw. For example, a cooldown of 40
            // means a first throw after 20 ticks of having a target, then every 40.
            this.cooldown = ranged.cooldown() / 2;
        }

        @Override public boolean canUse() {
            LivingEntity target = mob.getTarget();
            // The goal stays usable while any live target exists. Range and sight are checked per
            // tick in tick(), so the goal is not stopped when the target is out of range.
            return target != null && target.isAlive();
        }

        /**
         * Without this, the cooldown would tick down less often than once per game tick.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void tick() {
            // The cooldown also drops while the target is out of range, so a target entering range
            // can be hit immediately if the timer has already run out.
            if (cooldown > 0) {
                cooldown--;
                return;
            }
            LivingEntity target = mob.getTarget();
            if (target == null) return;
            double distance = mob.distanceToSqr(target);
            // Only throw at a middle distance — not point-blank, not too far away.
            if (distance < 25D || distance > 256D || !mob.hasLineOfSight(target)) return;

            GateShard shard = new GateShard(mob.level(), mob, ranged.kind(), ranged.damage());
            double dx = target.getX() - mob.getX();
            // The shot aims at one third of the target's height, measured from the shard's own
            // spawn height rather than the mob's feet.
            double dy = target.getY(0.3333D) - shard.getY();
            double dz = target.getZ() - mob.getZ();
            // Adding 20% of the horizontal distance to the vertical aim offsets gravity drop. For
            // example, dx=8 and dz=6 give a distance of 10, so the shot aims 2 blocks higher. The
            // speed is 1.3 and the inaccuracy is 6.
            shard.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.3F, 6F);
            mob.level().addFreshEntity(shard);
            mob.playSound(SoundEvents.SNOWBALL_THROW, 1F, 0.6F);
            mob.triggerAnim("attack", "throw");
            // The full cooldown only restarts after a shot is actually fired.
            cooldown = ranged.cooldown();
        }
    }
}
