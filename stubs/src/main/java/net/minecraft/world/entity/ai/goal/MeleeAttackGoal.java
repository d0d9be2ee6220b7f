/* Stand-in for Minecraft's MeleeAttackGoal: walks straight at the target and hits it in reach every 20 ticks. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class MeleeAttackGoal extends Goal {
    private static final int COOLDOWN = 20;

    private final Mob mob;
    private final double speedModifier;
    private int cooldown;

    /**
     * followEvenIfNotSeen is ignored; Minecraft keeps chasing an unseen target with it.
     */
    public MeleeAttackGoal(Mob mob, double speedModifier, boolean followEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void start() {
        cooldown = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        double reach = Math.max(2.0, mob.getBbWidth() * 2.0 + target.getBbWidth() * 0.5);
        double distance = mob.distanceToSqr(target);
        if (distance > 1.0) {
            // Walks straight, with no pathfinding as in Minecraft.
            mob.stepTowards(target.getX(), target.getZ(), speedModifier);
        }
        if (distance <= reach * reach && cooldown == 0 && mob.level() instanceof ServerLevel level) {
            cooldown = COOLDOWN;
            mob.doHurtTarget(level, target);
        }
    }
}
