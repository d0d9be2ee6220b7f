/*
 * Stand-in for Minecraft's Projectile: an entity thrown by an owner. It flies straight with gravity and
 * hits the first living entity (other than its owner) or solid block on its path.
 */
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Velocity along (x, y, z) at the speed, spread by up to inaccuracy; faces the flight direction. */
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        double spread = 0.0075 * inaccuracy;
        dir = dir.add(random.nextGaussian() * spread, random.nextGaussian() * spread, random.nextGaussian() * spread);
        Vec3 motion = dir.scale(speed);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    /** Downward pull per tick. */
    protected double getGravity() {
        return 0.03;
    }

    /** Moves one step and stops at the first entity or block on the way; 30 s at most. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || level == null) {
            return;
        }
        if (discardIfLost()) {
            return;
        }
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = findHit(from, motion);
        if (hit != null) {
            if (hit instanceof EntityHitResult entityHit) {
                Entity target = entityHit.getEntity();
                setPos(target.getX(), Math.max(from.y, target.getY()), target.getZ());
            }
            onHit(hit);
            return;
        }
        setPos(to);
        setDeltaMovement(motion.scale(0.99).add(0.0, -getGravity(), 0.0));
    }

    /** Walks the path in small steps: the first living entity whose box it enters, else the first solid block. */
    private HitResult findHit(Vec3 from, Vec3 motion) {
        double length = motion.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.25));
        double half = getBbWidth() / 2.0;
        AABB sweep = new AABB(from, from.add(motion)).inflate(half + 1.0);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, sweep, e -> canHitEntity(e));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(motion.scale((double) i / steps));
            AABB box = new AABB(p.x - half, p.y, p.z - half, p.x + half, p.y + getBbHeight(), p.z + half);
            for (LivingEntity entity : near) {
                if (entity.getBoundingBox().intersects(box)) {
                    return new EntityHitResult(entity);
                }
            }
            if (solidAt(p.x, p.y, p.z)) {
                return new BlockHitResult(new BlockPos((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z)));
            }
        }
        return null;
    }

    protected boolean canHitEntity(Entity entity) {
        return entity != this && entity != owner && entity.isAlive() && !entity.isSpectator();
    }

    /** Dispatches to onHitEntity or onHitBlock. */
    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
