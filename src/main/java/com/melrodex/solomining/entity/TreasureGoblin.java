/*
 * The treasure thief of the dungeon secrets: a small GeckoLib goblin that never attacks and runs
 * from players. DungeonSecrets spawns it, names it, sets its health and speed, and decides when it
 * escapes or is caught and what it drops; this class only flees, picks its move animation, and
 * routes sounds, the client trail and the death burst through CreatureFx like the other creatures.
 */
package com.melrodex.solomining.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TreasureGoblin extends PathfinderMob implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TreasureGoblin(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Defaults only: DungeonSecrets.spawnThief sets the health by rank and adds Speed. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Keeps away from any player within 16 blocks, running faster once one is close.
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, 16F, 1.2D, 1.5D));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override protected SoundEvent getAmbientSound() { return CreatureFx.sound(getType(), "ambient"); }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return CreatureFx.sound(getType(), "hurt"); }
    @Override protected SoundEvent getDeathSound() { return CreatureFx.sound(getType(), "death"); }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            CreatureFx.clientTick(this);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel serverLevel) CreatureFx.deathBurst(serverLevel, this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Death (held on its last frame) while dying, walk while moving, idle otherwise.
        controllers.add(new AnimationController<>("move", 4, state ->
                state.setAndContinue(isDeadOrDying() ? DEATH : state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
