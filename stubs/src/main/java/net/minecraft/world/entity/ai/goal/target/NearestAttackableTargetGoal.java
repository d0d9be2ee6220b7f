/* Stand-in for Minecraft's NearestAttackableTargetGoal: a mob without a target picks the nearest one of a class in its follow range. */
package net.minecraft.world.entity.ai.goal.target;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final boolean mustSee;
    private T found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
    }

    @Override
    public boolean canUse() {
        // Searches on every tenth tickCount; Minecraft instead rolls a random one-in-ten chance.
        if (mob.getTarget() != null || mob.tickCount % 10 != 0) {
            return false;
        }
        Level level = mob.level();
        if (level == null) {
            return false;
        }
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        AABB box = mob.getBoundingBox().inflate(range, 4.0, range);
        List<T> candidates = level.getEntitiesOfClass(targetType, box,
                e -> mob.canAttack(e) && (!mustSee || mob.hasLineOfSight(e)));
        found = null;
        double best = range * range;
        for (T candidate : candidates) {
            double d = mob.distanceToSqr(candidate);
            if (d <= best) {
                best = d;
                found = candidate;
            }
        }
        return found != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends at once; Minecraft's target goal runs on while the target stays valid.
        return false;
    }

    @Override
    public void start() {
        mob.setTarget(found);
    }
}
