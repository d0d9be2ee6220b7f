/* Stand-in for Minecraft's Difficulty: the world difficulty the server holds. */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    NORMAL
}
