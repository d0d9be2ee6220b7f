/*
 * Stand-in for Minecraft's Inventory: a player's 36 slots (0-8 hotbar), armour (36 feet .. 39 head) and
 * offhand (40). add merges into matching stacks, then fills empty slots, and reports whether all fit.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int MAIN_SIZE = 36;
    public static final int OFFHAND_SLOT = 40;

    private int selected;

    public Inventory(Player player) {
        super(41);
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** Chooses the hotbar slot (0-8) held in the main hand. */
    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) {
            selected = slot;
        }
    }

    /** The inventory slot that holds the equipment slot's item. */
    public int slotOf(EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND:
                return selected;
            case OFFHAND:
                return OFFHAND_SLOT;
            case FEET:
                return 36;
            case LEGS:
                return 37;
            case CHEST:
                return 38;
            default:
                return 39;
        }
    }

    /** Puts the stack into the main slots; what does not fit stays in the stack. False when it did not all fit. */
    public boolean add(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }
}
