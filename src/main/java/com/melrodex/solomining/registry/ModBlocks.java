/*
 * Registers the mod's blocks and their block items into the game registries as static fields are
 * initialised. Each block gets its registry key set on its properties before construction, then is
 * registered under that same key. Portal blocks share one property set. Item fields come after
 * block fields because they wrap the block instances and need them already built.
 */
package com.melrodex.solomining.registry;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.block.ExitPortalBlock;
import com.melrodex.solomining.block.HunterShopBlock;
import com.melrodex.solomining.block.MiningPortalBlock;
import com.melrodex.solomining.block.ReadyPedestalBlock;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public final class ModBlocks {
    /**
     * Shared by both portal blocks. A negative hardness makes them unbreakable by mining, the very
     * high blast resistance resists explosions, and with no loot table they drop nothing. They
     * cannot be pushed by pistons, have no collision box and give light level 11.
     */
    private static BlockBehaviour.Properties portalProperties() {
        return BlockBehaviour.Properties.of()
                .strength(-1.0f, 3_600_000.0f)
                .noCollision()
                .noOcclusion()
                .noLootTable()
                .lightLevel(state -> 11)
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    public static final Block MINING_PORTAL = registerBlock("mining_portal", MiningPortalBlock::new,
            portalProperties());

    public static final Block EXIT_PORTAL = registerBlock("exit_portal", ExitPortalBlock::new,
            portalProperties());

    public static final Block READY_PEDESTAL = registerBlock("ready_pedestal", ReadyPedestalBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(3.0f, 6.0f)
                    .noOcclusion()
                    .lightLevel(state -> 7)
                    .sound(SoundType.DEEPSLATE_BRICKS));

    public static final Block HUNTER_SHOP = registerBlock("hunter_shop", HunterShopBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(3.5f, 9.0f)
                    .noOcclusion()
                    .sound(SoundType.WOOD));

    /**
     * The frame blocks are unbreakable in the same way but keep a collision box. Neither frame
     * gets a block item here.
     */
    public static final Block GATE_FRAME = registerBlock("gate_frame", Block::new,
            BlockBehaviour.Properties.of()
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.DEEPSLATE_BRICKS));

    public static final Block GATE_FRAME_LAMP = registerBlock("gate_frame_lamp", Block::new,
            BlockBehaviour.Properties.of()
                    .strength(-1.0f, 3_600_000.0f)
                    .lightLevel(state -> 15)
                    .sound(SoundType.DEEPSLATE_BRICKS));

    /**
     * Static fields initialise in textual order. If this field were moved above MINING_PORTAL, it
     * would wrap a null block.
     */
    public static final Item MINING_PORTAL_ITEM = registerBlockItem("mining_portal", MINING_PORTAL,
            new Item.Properties().stacksTo(1));

    public static final Item READY_PEDESTAL_ITEM = registerBlockItem("ready_pedestal", READY_PEDESTAL,
            new Item.Properties().stacksTo(16));

    public static final Item EXIT_PORTAL_ITEM = registerBlockItem("exit_portal", EXIT_PORTAL,
            new Item.Properties().stacksTo(1));

    public static final Item HUNTER_SHOP_ITEM = registerBlockItem("hunter_shop", HUNTER_SHOP,
            new Item.Properties().stacksTo(16));

    private ModBlocks() {}

    /**
     * The key is set on the properties before the factory runs, so the block is constructed with
     * its id already assigned. It is then registered under that same key.
     */
    private static <T extends Block> T registerBlock(String path, Function<BlockBehaviour.Properties, T> factory,
            BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, SoloMiningMod.id(path));
        T block = factory.apply(properties.setId(key));
        Registry.register(BuiltInRegistries.BLOCK, key, block);
        return block;
    }

    /**
     * Block items reuse the block's path, so each item's id equals its block's id.
     */
    private static Item registerBlockItem(String path, Block block, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, SoloMiningMod.id(path));
        Item item = new BlockItem(block, properties.setId(key));
        Registry.register(BuiltInRegistries.ITEM, key, item);
        return item;
    }

    /**
     * Empty on purpose: calling it forces the class to load, which runs the static registrations
     * above.
     */
    public static void initialize() {}
}
