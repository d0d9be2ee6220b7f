/*
 * Turns worn and carried items into scores from 0 to 6 by matching substrings of each item's
 * registry id, then combines them into a PortalRank. Armor is averaged over the four armor slots.
 * The weapon score is the best found in both hands and the whole inventory. finalRank takes the
 * higher of the armor average and the weapon score minus one, and hasWorldBossGear checks for any
 * single piece scoring 6.
 */
package com.melrodex.solomining.dungeon;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Leichte Bewertung getragener/genutzter Ausrüstung für Portal-Rang und
 * Weltboss-Zugang. Fokus: gute Erkennung, nicht perfekter Balance-Simulator.
 */
public final class GearEvaluator {

    private GearEvaluator() {}

    public static int averageArmorScore(Player player) {
        int sum = 0;
        sum += armorScore(player.getItemBySlot(EquipmentSlot.HEAD));
        sum += armorScore(player.getItemBySlot(EquipmentSlot.CHEST));
        sum += armorScore(player.getItemBySlot(EquipmentSlot.LEGS));
        sum += armorScore(player.getItemBySlot(EquipmentSlot.FEET));
        // Empty slots count as 0: a diamond helmet and chestplate alone give 8 / 4 = 2, while 10 /
        // 4 = 2.5 rounds up to 3.
        return Math.round(sum / 4.0f);
    }

    public static int bestWeaponScore(Player player) {
        int best = weaponScore(player.getMainHandItem());
        best = Math.max(best, weaponScore(player.getOffhandItem()));
        Inventory inv = player.getInventory();
        // Every inventory slot is scanned, so a weapon that is only carried also counts.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            best = Math.max(best, weaponScore(inv.getItem(i)));
        }
        return best;
    }

    public static PortalRank finalRank(int armorScore, int weaponScore) {
        // Die Waffe zählt einen Rang weniger als die Rüstung.
        int finalScore = Math.max(armorScore, weaponScore - 1);
        return PortalRank.fromScore(finalScore);
    }

    public static int armorScore(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        String id = itemId(stack);
        // Checks run from top to bottom and the first match wins, so an id containing both
        // netherite and diamond scores 5; golden items match gold.
        if (id.contains("worldbreaker") || id.contains("world_boss") || id.contains("worldboss")) return 6;
        if (id.contains("netherite")) return 5;
        if (id.contains("diamond")) return 4;
        if (id.contains("iron") || id.contains("gold")) return 3;
        if (id.contains("chain") || id.contains("copper")) return 2;
        if (id.contains("leather")) return 1;
        return 0;
    }

    public static int weaponScore(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        String id = itemId(stack);
        // Items that do not look like weapons score 0, whatever material they are made of.
        if (!isWeaponLike(id)) return 0;
        if (id.contains("worldbreaker") || id.contains("world_boss") || id.contains("worldboss")) return 6;
        if (id.contains("netherite")) return 5;
        if (id.contains("diamond")) return 4;
        if (id.contains("iron")) return 3;
        if (id.contains("gold")) return 2;
        // Every remaining weapon-like id scores 1, whether or not it matches stone, wood or mace.
        if (id.contains("stone") || id.contains("wood") || id.contains("mace")) return 1;
        return 1;
    }

    public static boolean hasWorldBossGear(Player player) {
        return armorScore(player.getItemBySlot(EquipmentSlot.HEAD)) >= 6
                || armorScore(player.getItemBySlot(EquipmentSlot.CHEST)) >= 6
                || armorScore(player.getItemBySlot(EquipmentSlot.LEGS)) >= 6
                || armorScore(player.getItemBySlot(EquipmentSlot.FEET)) >= 6
                || bestWeaponScore(player) >= 6;
    }

    private static boolean isWeaponLike(String id) {
        // Requiring the _axe suffix leaves out ids ending in pickaxe, so pickaxes are not rated as
        // weapons.
        return id.endsWith("_sword")
                || id.endsWith("_axe")
                || id.contains("mace")
                || id.contains("dagger")
                || id.contains("spear")
                || id.contains("hammer")
                || id.contains("katana")
                || id.contains("scythe")
                || id.contains("worldbreaker");
    }

    private static String itemId(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
    }
}
