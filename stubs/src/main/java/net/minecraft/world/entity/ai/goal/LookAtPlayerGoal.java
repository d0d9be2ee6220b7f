/* Stand-in for Minecraft's LookAtPlayerGoal: idle looking; does nothing in the stand-in. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float range) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
