/*
 * Stand-in for Minecraft's ChestMenu: an open chest window. Slots 0 to rows*9-1 are the container's,
 * the next 27 the player's main inventory (inventory slots 9-35) and the last 9 the hotbar (0-8).
 * Clicks move stacks between the slots and the carried (cursor) stack.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final Inventory playerInventory;
    private final int rows;
    private ItemStack carried = ItemStack.EMPTY;

    public ChestMenu(MenuType menuType, int containerId, Inventory playerInventory, Container container, int rows) {
        this.playerInventory = playerInventory;
        this.container = container;
        this.rows = rows;
    }

    public Container getContainer() {
        return container;
    }

    public int getRowCount() {
        return rows;
    }

    /** Container slots plus the player's 36. */
    public int slotCount() {
        return rows * 9 + 36;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }

    /** The stand-in has no client to resync; the host reads the container directly. */
    public void sendAllDataToRemote() {
    }

    public ItemStack getSlotItem(int slotId) {
        if (slotId < rows * 9) return container.getItem(slotId);
        return playerInventory.getItem(inventoryIndex(slotId));
    }

    public void setSlotItem(int slotId, ItemStack stack) {
        if (slotId < rows * 9) {
            container.setItem(slotId, stack);
        } else {
            playerInventory.setItem(inventoryIndex(slotId), stack);
        }
    }

    private int inventoryIndex(int slotId) {
        int i = slotId - rows * 9;
        return i < 27 ? i + 9 : i - 27;
    }

    /** A click on a slot: button 0 is the left button (whole stack), 1 the right (half / one). */
    public void clicked(int slotId, int buttonNum, ContainerInput containerInput, Player player) {
        if (slotId < 0 || slotId >= slotCount()) return;
        if (containerInput == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = getSlotItem(slotId);
        if (carried.isEmpty()) {
            if (inSlot.isEmpty()) return;
            carried = inSlot.split(buttonNum == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
            if (inSlot.isEmpty()) setSlotItem(slotId, ItemStack.EMPTY);
        } else if (inSlot.isEmpty()) {
            setSlotItem(slotId, carried.split(buttonNum == 0 ? carried.getCount() : 1));
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int room = inSlot.getMaxStackSize() - inSlot.getCount();
            int moved = Math.min(room, buttonNum == 0 ? carried.getCount() : 1);
            inSlot.grow(moved);
            carried.shrink(moved);
        } else {
            setSlotItem(slotId, carried);
            carried = inSlot;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /** Shift-click: moves the slot's stack to the other side; returns what was in the slot before. */
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = getSlotItem(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack before = stack.copy();
        if (index < rows * 9) {
            playerInventory.add(stack);
        } else {
            for (int slot = 0; slot < rows * 9 && !stack.isEmpty(); slot++) {
                ItemStack target = container.getItem(slot);
                if (target.isEmpty()) {
                    container.setItem(slot, stack.split(stack.getCount()));
                } else if (ItemStack.isSameItemSameComponents(target, stack)) {
                    int moved = Math.min(target.getMaxStackSize() - target.getCount(), stack.getCount());
                    target.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        if (stack.isEmpty()) setSlotItem(index, ItemStack.EMPTY);
        return before;
    }

    public boolean stillValid(Player player) {
        return true;
    }
}
