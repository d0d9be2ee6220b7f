/* Stand-in for Minecraft's AbstractContainerMenu: the common base of open windows (a player's own inventory or a chest-like menu). */
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** Sends changed slots to the client; the stand-in has no client, the host reads slots directly. */
    public void broadcastChanges() {
    }
}
