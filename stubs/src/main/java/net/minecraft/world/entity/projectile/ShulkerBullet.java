/* Stand-in for Minecraft's ShulkerBullet: a slow bullet that homes in on its target; a hit deals 4 damage and Levitation. */
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A homing bullet at 0.3 blocks per tick, without gravity, removed on any hit.
 */
public class ShulkerBullet extends Projectile {
    private static final double SPEED = 0.3;

    private Entity target;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    /** Starts just above the shooter and first moves along the axis, then turns to the target. */
    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        this(EntityTypes.SHULKER_BULLET, level);
        setOwner(owner);
        this.target = target;
        setPos(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5 + 0.5, owner.getZ());
        double dx = axis == Direction.Axis.X ? SPEED : 0.0;
        double dy = axis == Direction.Axis.Y ? SPEED : 0.0;
        double dz = axis == Direction.Axis.Z ? SPEED : 0.0;
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    @Override
    protected double getGravity() {
        return 0.0;
    }

    @Override
    public void tick() {
        if (target != null && target.isAlive() && tickCount > 2) {
            Vec3 aim = new Vec3(target.getX() - getX(), target.getY(0.5) - getY(), target.getZ() - getZ());
            // The stub steers in a straight line at the target's middle, while the game's bullet
            // moves along one axis at a time.
            setDeltaMovement(aim.normalize().scale(SPEED));
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity hit = result.getEntity();
        LivingEntity owner = getOwner() instanceof LivingEntity living ? living : null;
        if (level instanceof ServerLevel server
                && hit.hurtServer(server, server.damageSources().mobProjectile(this, owner), 4.0F)
                && hit instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200, 0));
        }
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }
}
