/* Stand-in for Minecraft's SimpleMenuProvider: a title plus the function that builds a menu when a player opens it. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;

public final class SimpleMenuProvider {
    private final MenuConstructor constructor;
    private final Component title;

    public SimpleMenuProvider(MenuConstructor constructor, Component title) {
        this.constructor = constructor;
        this.title = title;
    }

    public Component getDisplayName() {
        return title;
    }

    /** Builds the menu for the player opening it. */
    public ChestMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return constructor.createMenu(containerId, playerInventory, player);
    }

    @FunctionalInterface
    public interface MenuConstructor {
        ChestMenu createMenu(int containerId, Inventory playerInventory, Player player);
    }
}
