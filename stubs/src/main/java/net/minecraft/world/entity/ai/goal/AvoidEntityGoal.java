/* Stand-in for Minecraft's AvoidEntityGoal: walks straight away from the nearest living entity of a class in range. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    /** Closer than this (squared), the mob runs at the sprint speed. */
    private static final double SPRINT_DISTANCE_SQR = 7.0 * 7.0;

    private final PathfinderMob mob;
    private final Class<T> avoidClass;
    private final float maxDistance;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    private T toAvoid;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeedModifier,
            double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDistance = maxDistance;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
    }

    @Override
    public boolean canUse() {
        toAvoid = null;
        double best = (double) maxDistance * maxDistance;
        for (T candidate : mob.level().getEntitiesOfClass(avoidClass,
                mob.getBoundingBox().inflate(maxDistance, 3.0, maxDistance))) {
            double distance = mob.distanceToSqr(candidate);
            if (candidate != mob && candidate.isAlive() && distance <= best) {
                best = distance;
                toAvoid = candidate;
            }
        }
        // Succeeds whenever a living candidate is in range, while Minecraft's goal also needs a
        // reachable spot farther from it.
        return toAvoid != null;
    }

    @Override
    public void tick() {
        if (toAvoid == null) {
            return;
        }
        double dx = mob.getX() - toAvoid.getX();
        double dz = mob.getZ() - toAvoid.getZ();
        double length = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
        double speed = mob.distanceToSqr(toAvoid) < SPRINT_DISTANCE_SQR ? sprintSpeedModifier : walkSpeedModifier;
        // Walks straight away with no pathfinding, unlike Minecraft, which follows a path to a
        // random spot away from the threat.
        mob.stepTowards(mob.getX() + dx / length * 4.0, mob.getZ() + dz / length * 4.0, speed);
    }
}
