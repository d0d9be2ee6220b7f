/* Stand-in for Minecraft's InventoryMenu: a player's own inventory window, open whenever no other menu is. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
    }
}
