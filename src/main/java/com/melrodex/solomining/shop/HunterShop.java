/*
 * Builds and runs the hunter shop's chest GUI on the server. open creates one 54-slot container
 * and two slot maps, fills them through buildPage, and hands all three to a HunterShopMenu. The
 * menu calls buildPage again on every page change or purchase, and calls buy when an offer slot is
 * clicked. Configured pages come from ShopConfig offers, while the gear page is generated from the
 * player's current tiers as temporary Offer objects, so both kinds pass the same rank, price and
 * payment checks in buy. The maps are the shared state: whatever buildPage last wrote is what a
 * click acts on.
 */
package com.melrodex.solomining.shop;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.ShopConfig;
import com.melrodex.solomining.dungeon.PortalRank;
import com.melrodex.solomining.progress.HunterProgress;
import com.melrodex.solomining.progress.SoloMiningAdvancements;
import com.melrodex.solomining.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The hunter shop. Its pages share one chest GUI on the same 45 stock slots, refilled in place
 * when the page changes; a tab row in the bottom strip switches between them.
 */
public final class HunterShop {

    // The chest is GENERIC_9x6 (54 slots): the bottom row is the tab strip, everything above it is stock.
    static final int OFFER_SLOTS = 45;
    /**
     * Equal to OFFER_SLOTS, so the stock area 0–44 and the tab strip 45–53 never overlap;
     * resolveSlot keeps offers below this bound.
     */
    static final int TAB_ROW_START = 45;

    private HunterShop() {
    }

    public static void open(ServerPlayer player) {
        ShopConfig shop = ShopConfig.INSTANCE;
        // A missing config is treated like a disabled shop: the player gets a message and no menu
        // opens.
        if (shop == null || !shop.enabled) {
            feedback(player, Component.translatable("solomining.shop.closed").withStyle(ChatFormatting.YELLOW), Msg.KIND_WARNING);
            return;
        }

        // Sized to the full 9x6 chest, matching HunterShopMenu.SHOP_SLOTS.
        SimpleContainer display = new SimpleContainer(HunterShopMenu.SHOP_SLOTS);
        Map<Integer, ShopConfig.Offer> offersBySlot = new HashMap<>();
        Map<Integer, ShopPage> tabsBySlot = new HashMap<>();
        buildPage(player, display, ShopPage.SUPPLIES, offersBySlot, tabsBySlot);

        // An empty page still opens, because the tabs can lead to other pages; this only logs.
        if (offersBySlot.isEmpty()) {
            SoloMiningMod.LOGGER.warn("Hunter shop opened with no usable offers on page {}", ShopPage.SUPPLIES);
        }

        // A configured title is used as a translation key, not as literal text.
        Component baseTitle = shop.title == null || shop.title.isBlank()
                ? Component.translatable("solomining.shop.title")
                : Component.translatable(shop.title);

        // The lambda captures this exact container and these maps, so later buildPage calls made
        // by the menu change both what the client sees and what clicks resolve against.
        player.openMenu(new SimpleMenuProvider(
                (id, playerInventory, ignored) -> new HunterShopMenu(id, playerInventory, display,
                        offersBySlot, tabsBySlot), baseTitle));
    }

    /**
     * Fills the stock area and the tab row for one page, replacing whatever was showing. The two
     * maps are rebuilt in place so the menu, which reads them live on each click, follows.
     */
    static void buildPage(ServerPlayer player, SimpleContainer display, ShopPage page,
                          Map<Integer, ShopConfig.Offer> offersBySlot, Map<Integer, ShopPage> tabsBySlot) {
        // Clearing both maps and every slot first means no offer or tab from the previous page
        // stays visible or clickable after a switch.
        offersBySlot.clear();
        tabsBySlot.clear();
        for (int slot = 0; slot < HunterShopMenu.SHOP_SLOTS; slot++) display.setItem(slot, ItemStack.EMPTY);
        if (page == ShopPage.GEAR) {
            buildGearPage(player, display, offersBySlot);
        } else {
            buildConfiguredPage(player, display, page, offersBySlot);
        }
        buildTabs(display, page, tabsBySlot);
    }

    private static void buildConfiguredPage(ServerPlayer player, SimpleContainer display, ShopPage page,
                                            Map<Integer, ShopConfig.Offer> offersBySlot) {
        // Offers are placed in list order, so an earlier entry wins any contested slot.
        for (ShopConfig.Offer offer : ShopConfig.INSTANCE.offers) {
            if (offer == null || !offer.enabled) continue;
            // Only offers whose page name resolves to this page are shown.
            if (ShopPage.byName(offer.page) != page) continue;
            Item result = item(offer.result);
            Item cost = item(offer.cost);
            // An unknown result or cost id skips just that offer, with a warning, rather than
            // aborting the page.
            if (result == null || cost == null) {
                SoloMiningMod.LOGGER.warn("Hunter shop offer skipped, unknown item id: {} / {}",
                        offer.result, offer.cost);
                continue;
            }

            int slot = resolveSlot(offer, offersBySlot);
            // -1 means no slot: either the configured slot is already used or all 45 stock slots
            // are full, and the offer is then left out without a message.
            if (slot < 0) continue;

            offersBySlot.put(slot, offer);
            Component label = offer.label == null || offer.label.isBlank()
                    ? null
                    : Component.translatable(offer.label);
            // Counts below 1 are shown as 1, matching the clamping buy applies, so the preview and
            // the charge agree.
            ItemStack stack = displayStack(new ItemStack(result, Math.max(1, offer.resultCount)),
                    label, cost, Math.max(1, offer.costCount));
            // The offer is registered even when locked; buy checks the rank again on click.
            display.setItem(slot, lockedIfNeeded(player, offer.minHunterRank, stack));
        }
    }

    private static void buildGearPage(ServerPlayer player, SimpleContainer display,
                                      Map<Integer, ShopConfig.Offer> offersBySlot) {
        ShopConfig shop = ShopConfig.INSTANCE;
        if (!shop.gearPageEnabled) {
            // Slot 22 is the middle of the 45-slot stock area (row 2, column 4).
            display.setItem(22, note(
                    Component.translatable("solomining.shop.gear.disabled.title"),
                    Component.translatable("solomining.shop.gear.disabled.text")));
            return;
        }

        int worn = GearTier.wornArmorTier(player);
        int held = GearTier.carriedToolTier(player);
        // The next step is one above the current tier, capped at 4: worn 0 gives leather (1) and
        // worn 2 gives iron (3). Worn 4 and netherite 5 never reach a purchase, because armorMaxed
        // catches them first.
        int armorWanted = Math.min(GearTier.MAX_PURCHASABLE, worn + 1);
        int toolsWanted = Math.min(GearTier.MAX_PURCHASABLE, held + 1);
        boolean armorMaxed = worn >= GearTier.MAX_PURCHASABLE;
        boolean toolsMaxed = held >= GearTier.MAX_PURCHASABLE;

        // Row 0 (slots 0-8): the armor set. Row 2 (slots 18-26): the tools. Row 4 is a note.
        // Each set has its own next step, one tier above what is currently in use.

        if (armorMaxed) {
            display.setItem(0, note(
                    Component.translatable("solomining.shop.gear.armor_maxed.title"),
                    Component.translatable("solomining.shop.gear.maxed.text")));
        } else {
            // A missing set, a missing price for the wanted tier or an unknown cost item leaves
            // the armor row empty, with no note.
            GearTier set = GearTier.byTier(armorWanted);
            ShopConfig.GearPrice price = priceFor(armorWanted);
            if (set != null && price != null) {
                Item cost = item(price.cost);
                if (cost != null) {
                    for (int piece = 0; piece < set.armor.size(); piece++) {
                        // Armor pieces fill slots 0–3 in helmet-to-boots order.
                        int slot = piece;
                        ShopConfig.Offer virtual = gearOffer(set.armor.get(piece), price.cost,
                                Math.max(1, price.armorCost));
                        // Copying the rank onto the temporary offer lets buy enforce the same gate
                        // the preview shows.
                        virtual.minHunterRank = price.minHunterRank;
                        offersBySlot.put(slot, virtual);
                        ItemStack icon = new ItemStack(set.armor.get(piece), 1);
                        Component label = Component.translatable("solomining.shop.gear.armor_label", set.display());
                        display.setItem(slot, lockedIfNeeded(player, price.minHunterRank,
                                displayStack(icon, label, cost, Math.max(1, price.armorCost))));
                    }
                }
            }
        }

        if (toolsMaxed) {
            display.setItem(18, note(
                    Component.translatable("solomining.shop.gear.tools_maxed.title"),
                    Component.translatable("solomining.shop.gear.maxed.text")));
        } else {
            GearTier set = GearTier.byTier(toolsWanted);
            ShopConfig.GearPrice price = priceFor(toolsWanted);
            if (set != null && price != null) {
                Item cost = item(price.cost);
                if (cost != null) {
                    for (int piece = 0; piece < set.tools.size(); piece++) {
                        // Tools fill slots 18–21: sword, pickaxe, axe, shovel.
                        int slot = 18 + piece;
                        ShopConfig.Offer virtual = gearOffer(set.tools.get(piece), price.cost,
                                Math.max(1, price.toolCost));
                        virtual.minHunterRank = price.minHunterRank;
                        offersBySlot.put(slot, virtual);
                        ItemStack icon = new ItemStack(set.tools.get(piece), 1);
                        Component label = Component.translatable("solomining.shop.gear.tool_label", set.display());
                        display.setItem(slot, lockedIfNeeded(player, price.minHunterRank,
                                displayStack(icon, label, cost, Math.max(1, price.toolCost))));
                    }
                }
            }
        }

        // Slot 36 is the first column of the fifth row, below both sets.
        display.setItem(36, note(
                Component.translatable("solomining.shop.gear.next_tier.title"),
                Component.translatable("solomining.shop.gear.next_tier.text")));
    }

    /**
     * Places one tab per page in the strip below the stock area, highlighting the current page
     * and recording which slot switches where. Nothing here is ever sold — a tab click only moves
     * between pages, it never reaches the purchase logic.
     */
    private static void buildTabs(SimpleContainer display, ShopPage current, Map<Integer, ShopPage> tabsBySlot) {
        ShopPage[] pages = ShopPage.values();
        for (int index = 0; index < pages.length; index++) {
            // One slot per ShopPage constant, starting at 45, in declaration order.
            int slot = TAB_ROW_START + index;
            ShopPage page = pages[index];
            ItemStack tab = new ItemStack(page.icon, 1);
            boolean active = page == current;
            tab.set(DataComponents.CUSTOM_NAME, page.display().copy().withStyle(active ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
            tab.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.translatable(active ? "solomining.shop.tab.active" : "solomining.shop.tab.switch")
                            .withStyle(ChatFormatting.DARK_GRAY))));
            // The glint marks the active tab; clicking it still rebuilds the same page.
            if (active) tab.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            display.setItem(slot, tab);
            tabsBySlot.put(slot, page);
        }
    }

    // ---------------------------------------------------------------------
    // purchasing
    // ---------------------------------------------------------------------

    static void buy(ServerPlayer player, ShopConfig.Offer offer) {
        Item result = item(offer.result);
        Item cost = item(offer.cost);
        // An offer whose ids no longer resolve is ignored without feedback.
        if (result == null || cost == null) return;

        // Hunter rank gates the purchase, not just its preview.
        if (!HunterProgress.meets(player, offer.minHunterRank)) {
            // A rank string that parseRank cannot read is shown as ? in the message.
            PortalRank required = HunterProgress.parseRank(offer.minHunterRank);
            feedback(player, Component.translatable("solomining.shop.rank_locked",
                    required == null ? Component.literal("?") : required.display(),
                    HunterProgress.rankOf(player).display()).withStyle(ChatFormatting.RED), Msg.KIND_ERROR);
            player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_NO,
                    SoundSource.PLAYERS, 0.7F, 1.0F);
            return;
        }

        // Costs and rewards below 1 are clamped to 1 here and in the preview, so a configured 0
        // still charges one item.
        int need = Math.max(1, offer.costCount);
        int have = countItem(player, cost);
        Component costName = new ItemStack(cost, 1).getHoverName();
        // This check runs before anything is taken, so a player who is short loses nothing; with
        // have 3 and need 5 the message reports 3 of 5 and the method returns.
        if (have < need) {
            feedback(player, Component.translatable("solomining.shop.too_expensive", have, need, costName)
                    .withStyle(ChatFormatting.RED), Msg.KIND_ERROR);
            player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_NO,
                    SoundSource.PLAYERS, 0.7F, 1.0F);
            return;
        }

        // Payment comes first and cannot fall short after the count check. The reward then goes
        // into the inventory, or is dropped at the player's feet when it does not fit, instead of
        // being discarded.
        takeItem(player, cost, need);
        ItemStack reward = new ItemStack(result, Math.max(1, offer.resultCount));
        // The name is read before add, since adding may merge the stack into the inventory and
        // leave this one empty.
        Component rewardName = reward.getHoverName();
        if (!player.getInventory().add(reward)) {
            player.drop(reward, false, Prediction.SERVER_ONLY);
        }
        // Granted on every successful purchase.
        SoloMiningAdvancements.grant(player, SoloMiningAdvancements.SHOPPER);
        feedback(player, Component.translatable("solomining.shop.bought",
                Math.max(1, offer.resultCount), rewardName, need, costName).withStyle(ChatFormatting.GREEN), Msg.KIND_SUCCESS);
        player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    // ---------------------------------------------------------------------
    // gear page internals
    // ---------------------------------------------------------------------

    private static ShopConfig.GearPrice priceFor(int tier) {
        for (ShopConfig.GearPrice price : ShopConfig.INSTANCE.gearPrices) {
            // The first matching entry wins; null entries in the config list are skipped.
            if (price != null && price.tier == tier) return price;
        }
        return null;
    }

    /** A non-persisted Offer describing one generated gear item, so the click handler reuses buy(). */
    private static ShopConfig.Offer gearOffer(Item result, String cost, int costCount) {
        Identifier key = BuiltInRegistries.ITEM.getKey(result);
        ShopConfig.Offer offer = new ShopConfig.Offer();
        offer.page = ShopPage.GEAR.name();
        // An item without a registry key becomes minecraft:air. Slot and label are not set,
        // because the gear page places the offer itself.
        offer.result = key == null ? "minecraft:air" : key.toString();
        offer.resultCount = 1;
        offer.cost = cost;
        offer.costCount = costCount;
        return offer;
    }

    // ---------------------------------------------------------------------
    // display helpers
    // ---------------------------------------------------------------------

    private static Item item(String id) {
        // Blank ids, unparseable ids and ids not in the item registry all yield null, which every
        // caller treats as skip.
        if (id == null || id.isBlank()) return null;
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) return null;
        return BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
    }

    /** Honours the configured slot when it is free, otherwise falls back to the first free one. */
    private static int resolveSlot(ShopConfig.Offer offer, Map<Integer, ShopConfig.Offer> taken) {
        // Only stock slots are eligible: the tab row occupies the rest and must stay navigable.
        if (offer.slot >= 0 && offer.slot < OFFER_SLOTS) {
            // A configured slot that is already taken returns -1 and the offer is dropped. The
            // first-free search below runs only when the slot lies outside 0–44, for example -1 or
            // 50.
            return taken.containsKey(offer.slot) ? -1 : offer.slot;
        }
        for (int slot = 0; slot < OFFER_SLOTS; slot++) {
            if (!taken.containsKey(slot)) return slot;
        }
        return -1;
    }

    private static ItemStack displayStack(ItemStack stack, Component name, Item cost, int costCount) {
        if (name != null) {
            // A null name keeps the item's own hover name.
            stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(ChatFormatting.AQUA));
        }
        Component costName = new ItemStack(cost, 1).getHoverName();
        // The price line comes first; lockedIfNeeded relies on that order when it keeps only the
        // first lore line.
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("solomining.shop.price", costCount, costName)
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable("solomining.shop.click_to_buy").withStyle(ChatFormatting.DARK_GRAY))));
        return stack;
    }

    /**
     * Marks an offer as unavailable below its required rank. The lock adds a line instead of
     * replacing the item, so the player still sees what they would be buying.
     */
    private static ItemStack lockedIfNeeded(ServerPlayer player, String requiredRank, ItemStack stack) {
        if (HunterProgress.meets(player, requiredRank)) return stack;
        PortalRank required = HunterProgress.parseRank(requiredRank);
        // A rank that does not parse leaves the offer looking unlocked, although buy still applies
        // meets to the same string.
        if (required == null) return stack;

        ItemLore existing = stack.get(DataComponents.LORE);
        List<Component> lines = new ArrayList<>();
        // Only the price line is kept; the click-to-buy hint is replaced by the required rank and
        // the player's current rank.
        if (existing != null && !existing.lines().isEmpty()) lines.add(existing.lines().get(0));
        lines.add(Component.translatable("solomining.shop.requires_rank", required.display())
                .withStyle(ChatFormatting.RED));
        lines.add(Component.translatable("solomining.shop.your_rank", HunterProgress.rankOf(player).display())
                .withStyle(ChatFormatting.DARK_GRAY));
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    private static ItemStack note(Component title, Component text) {
        // Notes are never put in offersBySlot, so clicking one only triggers a resync.
        ItemStack stack = new ItemStack(Items.PAPER, 1);
        stack.set(DataComponents.CUSTOM_NAME, title.copy().withStyle(ChatFormatting.YELLOW));
        stack.set(DataComponents.LORE, new ItemLore(List.of(text.copy().withStyle(ChatFormatting.GRAY))));
        return stack;
    }

    private static int countItem(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Every inventory slot is counted and components are ignored, so renamed or enchanted
            // copies of the cost item count too.
            if (!stack.isEmpty() && stack.getItem() == item) count += stack.getCount();
        }
        return count;
    }

    private static void takeItem(ServerPlayer player, Item item, int amount) {
        Inventory inventory = player.getInventory();
        int remaining = amount;
        // Slots are drained in index order until the amount is met: needing 10 from stacks of 6
        // and 8 takes all 6, then 4 of the 8. buy calls this only after countItem has confirmed
        // enough, so remaining reaches 0.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || stack.getItem() != item) continue;
            int take = Math.min(remaining, stack.getCount());
            inventory.removeItem(slot, take);
            remaining -= take;
        }
    }

    private static void feedback(ServerPlayer player, Component message, int tone) {
        // Every shop message is prefixed with the default shop title. Callers pass tone 1 on a
        // purchase, 2 when the shop is closed and 3 on a refusal.
        Msg.custom(player, Component.translatable("solomining.shop.title").withStyle(ChatFormatting.DARK_AQUA),
                message, tone);
    }
}
