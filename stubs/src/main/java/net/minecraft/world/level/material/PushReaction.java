/* Stand-in for Minecraft's PushReaction: how a block reacts to a piston (stored on block properties). */
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    IMMOVEABLE
}
