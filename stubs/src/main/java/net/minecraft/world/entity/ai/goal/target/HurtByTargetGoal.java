/* Stand-in for Minecraft's HurtByTargetGoal: makes the last entity that hurt the mob its target. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    private final Mob mob;
    private int seenHurtTick = -1;

    public HurtByTargetGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        return attacker != null && mob.getLastHurtByMobTimestamp() != seenHurtTick && mob.canAttack(attacker);
    }

    @Override
    public boolean canContinueToUse() {
        // Ends at once; Minecraft's target goal runs on while the target stays valid.
        return false;
    }

    @Override
    public void start() {
        seenHurtTick = mob.getLastHurtByMobTimestamp();
        mob.setTarget(mob.getLastHurtByMob());
    }
}
