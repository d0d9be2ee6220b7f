/* Stand-in for Minecraft's PushReaction: how a block reacts to a piston (not kept: there are no pistons here). */
package net.minecraft.world.level.material;

public enum PushReaction {
    IMMOVEABLE
}
