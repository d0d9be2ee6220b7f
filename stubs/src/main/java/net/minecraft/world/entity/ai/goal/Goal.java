/* Stand-in for Minecraft's Goal: one piece of mob behaviour that a GoalSelector starts, ticks and stops. */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    /** The stand-in ticks every running goal each tick, so this is only a hint. */
    public boolean requiresUpdateEveryTick() {
        return false;
    }
}
