/* Stand-in for Minecraft's container click kinds: how a slot in an open menu was clicked. */
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** A plain click: pick up, put down, merge or swap with the carried stack. */
    PICKUP,
    /** A shift-click: move the stack between the container and the player's inventory. */
    QUICK_MOVE
}
