/* Stand-in for Minecraft's FloatGoal: swimming up in water; the stand-in has no water physics, so it never runs. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    public FloatGoal(Mob mob) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
