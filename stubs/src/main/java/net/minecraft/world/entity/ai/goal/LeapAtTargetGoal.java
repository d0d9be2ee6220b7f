/* Stand-in for Minecraft's LeapAtTargetGoal: now and then jumps at a target 2 to 4 blocks away. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Leaping ignores the mob's current horizontal motion, which Minecraft's leap adds to the jump.
 */
public class LeapAtTargetGoal extends Goal {
    private final Mob mob;
    private final float yd;

    public LeapAtTargetGoal(Mob mob, float yd) {
        this.mob = mob;
        this.yd = yd;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !mob.onGround()) {
            return false;
        }
        double distance = mob.distanceToSqr(target);
        return distance >= 4.0 && distance <= 16.0 && mob.getRandom().nextInt(5) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        // Stops after one tick, while Minecraft's goal runs on until the mob lands.
        return false;
    }

    @Override
    public void start() {
        LivingEntity target = mob.getTarget();
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length > 1.0E-4) {
            mob.setDeltaMovement(new Vec3(dx / length * 0.4, yd, dz / length * 0.4));
        }
    }
}
