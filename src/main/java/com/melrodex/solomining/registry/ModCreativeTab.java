/*
 * Builds and registers the mod's creative inventory tab. The tab uses the gate catalyst as its
 * icon and lists the mod's tools, placeable blocks, every gear set and the loot materials in a
 * fixed order. The icon and item list are suppliers, so the ModItems and ModBlocks fields are read
 * when the tab is shown, not during initialize.
 */
package com.melrodex.solomining.registry;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.item.GearSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class ModCreativeTab {
    /**
     * Fixed registry key under the mod namespace, so other code can refer to the tab without
     * holding the built instance.
     */
    public static final ResourceKey<CreativeModeTab> KEY = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            SoloMiningMod.id("solo_mining"));

    private ModCreativeTab() {}

    public static void initialize() {
        // The row and column fix the tab's slot in the creative inventory.
        CreativeModeTab tab = CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                .title(Component.translatable("itemGroup.solomining.solo_mining"))
                .icon(() -> new ItemStack(ModItems.GATE_CATALYST))
                .displayItems((parameters, output) -> {
                    // Items appear in the tab in the order they are accepted here.
                    output.accept(ModItems.GATE_CATALYST);
                    output.accept(ModItems.GATE_TRACKER);
                    output.accept(ModItems.DUNGEON_EXIT_CRYSTAL);
                    output.accept(ModBlocks.MINING_PORTAL_ITEM);
                    output.accept(ModBlocks.READY_PEDESTAL_ITEM);
                    output.accept(ModBlocks.EXIT_PORTAL_ITEM);
                    output.accept(ModBlocks.HUNTER_SHOP_ITEM);

                    // Each gear set adds its armor pieces and then its blade, with sets in enum
                    // order.
                    for (GearSet set : GearSet.values()) {
                        set.armor.values().forEach(output::accept);
                        output.accept(set.blade);
                    }

                    output.accept(ModItems.HUNTER_COIN);
                    output.accept(ModItems.ESSENCE_STONE);
                    output.accept(ModItems.MANA_CRYSTAL);
                    output.accept(ModItems.GATE_FRAGMENT);
                    output.accept(ModItems.GATE_KEY_FRAGMENT);
                    output.accept(ModItems.BOSS_CORE);
                    output.accept(ModItems.DUNGEON_CORE);
                    output.accept(ModItems.FROST_SHARD);
                    output.accept(ModItems.ANCIENT_RELIC);
                    output.accept(ModItems.ABYSS_FANG);
                })
                .build();

        // The tab exists only after initialize runs. Until then, KEY points at nothing in the
        // registry.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, KEY, tab);
    }
}
