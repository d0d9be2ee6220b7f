/*
 * Defines the four shop gear tiers, each pairing an armor set with a tool set, and reads the
 * material tier of what a player already wears and carries. The shop takes the tier from
 * wornArmorTier or carriedToolTier, adds one, and looks the next set up with byTier. All tier
 * numbers share one 0–5 scale on which netherite is 5, and no GearTier has that value.
 */
package com.melrodex.solomining.shop;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One purchasable equipment tier: the full armor set plus the basic tool set that appear
 * together in the gear shop.
 */
public enum GearTier {

    /**
     * Tier numbers run 1 to 4 on the same scale materialTier returns, so a player reading 1
     * (leather armor) is offered byTier(2), the CHAIN set.
     */
    LEATHER(1, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS,
            Items.LEATHER_BOOTS, Items.WOODEN_SWORD, Items.WOODEN_PICKAXE, Items.WOODEN_AXE,
            Items.WOODEN_SHOVEL),
    CHAIN(2, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS,
            Items.CHAINMAIL_BOOTS, Items.STONE_SWORD, Items.STONE_PICKAXE, Items.STONE_AXE,
            Items.STONE_SHOVEL),
    IRON(3, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS,
            Items.IRON_SWORD, Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SHOVEL),
    DIAMOND(4, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS,
            Items.DIAMOND_BOOTS, Items.DIAMOND_SWORD, Items.DIAMOND_PICKAXE, Items.DIAMOND_AXE,
            Items.DIAMOND_SHOVEL);

    /**
     * Highest tier purchasable in the shop. Netherite is never sold here — see
     * {@link #NETHERITE_TIER}.
     */
    public static final int MAX_PURCHASABLE = 4;
    /**
     * Material tier of netherite items. No purchasable {@link GearTier} carries this value.
     */
    private static final int NETHERITE_TIER = 5;

    /**
     * Position on the 1–4 scale shared with materialTier; byTier finds sets by this number, not by
     * ordinal.
     */
    public final int tier;
    public final List<Item> armor;
    public final List<Item> tools;

    GearTier(int tier, Item helmet, Item chestplate, Item leggings, Item boots, Item sword,
            Item pickaxe, Item axe, Item shovel) {
        this.tier = tier;
        // Both lists are immutable and keep slot order (helmet, chestplate, leggings, boots, then
        // sword, pickaxe, axe, shovel), and the gear page places pieces in exactly this order.
        this.armor = List.of(helmet, chestplate, leggings, boots);
        this.tools = List.of(sword, pickaxe, axe, shovel);
    }

    public Component display() {
        // The key is the lower-cased constant name, for example solomining.shop.tier.iron;
        // Locale.ROOT keeps the lower-casing the same under every default locale.
        return Component.translatable("solomining.shop.tier." + name().toLowerCase(Locale.ROOT));
    }

    public static GearTier byTier(int tier) {
        for (GearTier gearTier : values()) {
            if (gearTier.tier == tier) return gearTier;
        }
        // Any number without a set, such as 0 or the netherite tier 5, yields null, which callers
        // must check.
        return null;
    }

    // ---------------------------------------------------------------------
    // reading what a player already carries
    // ---------------------------------------------------------------------

    /** 0 = unarmored/other, 1 = leather/wood, 2 = chain/stone/gold, 3 = iron, 4 = diamond, 5 = netherite. */
    public static int materialTier(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // Matching is by substring of the registry path, and the first test that matches wins, so
        // the checks run from the highest tier down: diamond_pickaxe gives 4, and an id with none
        // of the listed words gives 0.
        String id = registryPath(stack);
        if (id.contains("netherite")) return NETHERITE_TIER;
        if (id.contains("diamond")) return 4;
        if (id.contains("iron")) return 3;
        if (id.contains("chainmail") || id.contains("stone") || id.contains("golden") || id.contains("gold")) return 2;
        if (id.contains("leather") || id.contains("wooden") || id.contains("wood")) return 1;
        return 0;
    }

    /** The best material tier among the four worn armor slots. */
    public static int wornArmorTier(ServerPlayer player) {
        int best = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Empty slots contribute 0 through the early return in materialTier, so a player
            // wearing nothing reads 0 and is offered leather.
            best = Math.max(best, materialTier(player.getItemBySlot(slot)));
        }
        return best;
    }

    /**
     * The best material tier among the tools and weapons in the player's inventory.
     */
    public static int carriedToolTier(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        int best = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Non-tool stacks are skipped so that, for example, an iron chestplate in the bag does
            // not raise the tool tier.
            if (stack.isEmpty() || !isToolOrWeapon(stack)) continue;
            best = Math.max(best, materialTier(stack));
        }
        return best;
    }

    private static boolean isToolOrWeapon(ItemStack stack) {
        String id = registryPath(stack);
        // These are plain substring tests, so pickaxe also satisfies the axe test; both count as
        // tools either way.
        return id.contains("sword") || id.contains("pickaxe") || id.contains("axe")
                || id.contains("shovel") || id.contains("hoe");
    }

    private static String registryPath(ItemStack stack) {
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the path is used, without the namespace, lower-cased so the substring tests in
        // materialTier and isToolOrWeapon ignore case.
        return key == null ? "" : key.getPath().toLowerCase(Locale.ROOT);
    }

}
