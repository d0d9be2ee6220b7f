/*
 * Registers the mod's standalone items as static fields load. Each is keyed under the mod
 * namespace, built with that key set on its properties, and registered under the same key. Special
 * items use their own classes; materials are plain items that differ only in stack size.
 * initialize then registers the gear sets.
 */
package com.melrodex.solomining.registry;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.item.DungeonExitCrystalItem;
import com.melrodex.solomining.item.GateCatalystItem;
import com.melrodex.solomining.item.GateTrackerItem;
import com.melrodex.solomining.item.GearSet;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ModItems {
    /**
     * Catalysts stack to 16; the tracker and exit crystal are limited to one per slot.
     */
    public static final Item GATE_CATALYST = register("gate_catalyst", GateCatalystItem::new,
            new Item.Properties().stacksTo(16));

    public static final Item GATE_TRACKER = register("gate_tracker", GateTrackerItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item DUNGEON_EXIT_CRYSTAL = register("dungeon_exit_crystal", DungeonExitCrystalItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * Plain materials carry no behaviour of their own. Only their stack limits differ: 64 for
     * common drops, 16 for boss and dungeon cores.
     */
    public static final Item ESSENCE_STONE = register("essence_stone", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item MANA_CRYSTAL = register("mana_crystal", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item HUNTER_COIN = register("hunter_coin", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item GATE_FRAGMENT = register("gate_fragment", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item BOSS_CORE = register("boss_core", Item::new,
            new Item.Properties().stacksTo(16));

    public static final Item GATE_KEY_FRAGMENT = register("gate_key_fragment", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item DUNGEON_CORE = register("dungeon_core", Item::new,
            new Item.Properties().stacksTo(16));

    public static final Item FROST_SHARD = register("frost_shard", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item ANCIENT_RELIC = register("ancient_relic", Item::new,
            new Item.Properties().stacksTo(64));

    public static final Item ABYSS_FANG = register("abyss_fang", Item::new,
            new Item.Properties().stacksTo(64));

    private ModItems() {}

    /**
     * Public and generic so callers get back the concrete item type. The key is set on the
     * properties before the factory runs, so the item is built with its id.
     */
    public static <T extends Item> T register(String path, Function<Item.Properties, T> factory,
            Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, SoloMiningMod.id(path));
        T item = factory.apply(properties.setId(key));
        Registry.register(BuiltInRegistries.ITEM, key, item);
        return item;
    }

    /**
     * Calling this first triggers this class's static initialisation, so every item field above is
     * registered before GearSet.registerAll runs.
     */
    public static void initialize() {
        GearSet.registerAll();
    }
}
