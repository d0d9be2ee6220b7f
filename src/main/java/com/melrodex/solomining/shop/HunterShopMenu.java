/*
 * A server-side chest menu that turns clicks into shop actions instead of item moves. It keeps the
 * container and slot maps created by HunterShop.open and looks each clicked slot up first in the
 * tab map, then in the offer map. A hit calls HunterShop.buildPage or HunterShop.buy. Every path
 * ends by clearing the cursor and resyncing, so the client view returns to the server's state.
 */
package com.melrodex.solomining.shop;

import com.melrodex.solomining.config.ShopConfig;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Opens the hunter shop as a generic chest GUI. The chest shows 45 stock slots; the bottom row
 * is a tab strip that switches between pages.
 *
 * <p>A page change does not close and reopen the menu — the {@link SimpleContainer} below it is
 * refilled and re-synced instead.
 */
public final class HunterShopMenu extends ChestMenu {

    /** Slot count of the container the client is handed. */
    public static final int SHOP_SLOTS = 54;

    private final SimpleContainer display;
    private final Map<Integer, ShopConfig.Offer> offersBySlot;
    private final Map<Integer, ShopPage> tabsBySlot;
    /**
     * Starts on SUPPLIES to match the page HunterShop.open builds; a purchase rebuilds whichever
     * page this holds.
     */
    private ShopPage page = ShopPage.SUPPLIES;

    public HunterShopMenu(int containerId, Inventory playerInventory, SimpleContainer display,
                          Map<Integer, ShopConfig.Offer> offersBySlot,
                          Map<Integer, ShopPage> tabsBySlot) {
        // 54 / 9 gives the six rows GENERIC_9x6 expects.
        super(MenuType.GENERIC_9x6, containerId, playerInventory, display, SHOP_SLOTS / 9);
        this.display = display;
        this.offersBySlot = offersBySlot;
        this.tabsBySlot = tabsBySlot;
    }

    private void showPage(ServerPlayer player, ShopPage target, boolean sync) {
        page = target;
        HunterShop.buildPage(player, display, page, offersBySlot, tabsBySlot);
        if (sync) sendAllDataToRemote();
    }

    /**
     * Slots map one-to-one onto the chest (0-53 are the container, everything after is the player's
     * own inventory). Every click is handled here and answered by refreshing the snapshot, so
     * vanilla never applies its own slot move.
     */
    @Override
    public void clicked(int slotId, int buttonNum, ContainerInput containerInput, Player player) {
        // Tabs are checked before offers; buildPage clears both maps together, so a slot is never
        // in both.
        if (player instanceof ServerPlayer serverPlayer && slotId >= 0 && slotId < SHOP_SLOTS) {
            ShopPage tab = tabsBySlot.get(slotId);
            if (tab != null) {
                showPage(serverPlayer, tab, true);
                setCarried(ItemStack.EMPTY);
                return;
            }
            ShopConfig.Offer offer = offersBySlot.get(slotId);
            if (offer != null) {
                HunterShop.buy(serverPlayer, offer);
                // Rebuilding after a purchase refreshes the locks and, on the gear page, moves
                // each row to the next tier.
                showPage(serverPlayer, page, true);
                setCarried(ItemStack.EMPTY);
                return;
            }
        }
        // Clicks on the player's own inventory, outside the window or from a non-server player
        // also end here; without a super call, nothing moves.
        setCarried(ItemStack.EMPTY);
        sendAllDataToRemote();
    }

    /** Offers are not stock. Shift-clicking one must not put it in the player's inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY ends vanilla's shift-click handling without moving anything.
        return ItemStack.EMPTY;
    }

    /** The container is virtual; there is no block to keep in reach. */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
