/*
 * A spider-based hostile mob driven by GeckoLib animation, with one looping controller for
 * movement and two trigger-only controllers for the bite and emerge one-shots. Server-side logic
 * fires the triggers: a successful melee hit fires bite, and a countdown armed by emerge() fires
 * the emerge animation a few ticks later. Sounds, client-side trail particles and the death
 * particle burst are all delegated to CreatureFx, which looks them up by this entity's registry
 * path.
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.level.Level;

public class CaveCrawler extends Spider implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("emerge");

    /** Ticks until the emerge animation should play (set on gate spawn); -1 = inactive. */
    private int emergeIn = -1;

    /** Arms the emerge animation to play shortly (after the gate-burst particles). */
    public void emerge() {
        // The countdown in aiStep decrements this to 1, then 0, then -1. The emerge animation
        // therefore fires on the third server tick after this call, and the field is left at -1 so
        // it fires only once.
        this.emergeIn = 2;
    }

    /**
     * Per-instance animation state that GeckoLib reads back through getAnimatableInstanceCache().
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CaveCrawler(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    /**
     * These values must be registered for this entity type, and added after the Spider ones so
     * they replace the spider's own values for the same attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        // Spider base attributes with the crawler's own health, damage and speed.
        return Spider.createAttributes()
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The bite animation is triggered only when the hit actually landed, so a blocked or
        // missed attack shows no bite.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            triggerAnim("attack", "bite");
        }
        return hit;
    }

    @Override protected SoundEvent getAmbientSound() { return CreatureFx.sound(getType(), "ambient"); }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return CreatureFx.sound(getType(), "hurt"); }
    @Override protected SoundEvent getDeathSound() { return CreatureFx.sound(getType(), "death"); }

    @Override
    public void aiStep() {
        super.aiStep();
        // The client side only spawns trail particles, while the emerge countdown runs only on the
        // server, where triggerAnim is called.
        if (level().isClientSide()) {
            CreatureFx.clientTick(this);
        } else if (emergeIn >= 0 && --emergeIn < 0) {
            triggerAnim("emerge", "emerge");
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The death particle burst needs a ServerLevel to send particles, so nothing extra happens
        // on the client side.
        if (level() instanceof ServerLevel serverLevel) CreatureFx.deathBurst(serverLevel, this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Always playing; it picks DEATH (held on its last frame) while dying, WALK while moving,
        // and IDLE otherwise, blending over 4 ticks.
        controllers.add(new AnimationController<>("move", 4, state ->
                state.setAndContinue(isDeadOrDying() ? DEATH : state.isMoving() ? WALK : IDLE)));
        // Its state handler returns STOP, so this controller stays idle until the bite animation
        // is triggered by name from doHurtTarget.
        controllers.add(new AnimationController<>("attack", 2, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE));
        // Triggered once when the gate spawns it (CaveCrawler.emerge()).
        controllers.add(new AnimationController<>("emerge", 0, state -> PlayState.STOP)
                .triggerableAnim("emerge", EMERGE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
