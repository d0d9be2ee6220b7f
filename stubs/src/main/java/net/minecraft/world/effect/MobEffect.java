/* Stand-in for Minecraft's MobEffect: a kind of status effect; what it does is applied by LivingEntity. */
package net.minecraft.world.effect;

public class MobEffect {
    public MobEffect(boolean beneficial) {
    }
}
