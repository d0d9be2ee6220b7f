/*
 * Lists the trader UI pages in declaration order, each with an icon item, a translation key built
 * from its name and a forgiving lookup by name.
 */
package com.melrodex.solomining.shop;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Pages of the Hunter's Trader inventory UI.
 */
public enum ShopPage {
    SUPPLIES(Items.GOLDEN_APPLE),
    GATE(Items.ENDER_EYE),
    GEAR(Items.IRON_CHESTPLATE),
    EXCHANGE(Items.GOLD_NUGGET);

    public final ItemLike icon;

    ShopPage(ItemLike icon) {
        this.icon = icon;
    }

    public Component display() {
        // SUPPLIES yields solomining.shop.page.supplies; Locale.ROOT keeps the lower-casing
        // independent of the server locale.
        return Component.translatable("solomining.shop.page." + name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Matching ignores case, and null or unknown names fall back to SUPPLIES, so callers never
     * receive null.
     */
    public static ShopPage byName(String name) {
        if (name == null) {
            return SUPPLIES;
        }
        for (ShopPage page : values()) {
            if (page.name().equalsIgnoreCase(name)) {
                return page;
            }
        }
        return SUPPLIES;
    }
}
