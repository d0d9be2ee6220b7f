/* Stand-in for Minecraft's Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM under minecraft: ids. */
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Static helpers build Properties from each path and register the result, in field order, when the
 * class first loads.
 */
public final class Items {
    // Vanilla gear values (equip sounds and repair tags are left out: nothing plays or repairs them).
    private static final ArmorMaterial LEATHER_ARMOR = armor(5, 1, 3, 2, 1, 15);
    private static final ArmorMaterial CHAIN_ARMOR = armor(15, 2, 5, 4, 1, 12);
    private static final ArmorMaterial IRON_ARMOR = armor(15, 2, 6, 5, 2, 9);
    /**
     * Toughness and knockback resistance are passed as 0 for every material, so diamond armour
     * lacks the toughness of 2 the game gives it.
     */
    private static final ArmorMaterial DIAMOND_ARMOR = armor(33, 3, 8, 6, 3, 10);
    private static final ToolMaterial WOOD_TOOL = new ToolMaterial(null, 59, 2.0f, 0.0f, 15, null);
    private static final ToolMaterial STONE_TOOL = new ToolMaterial(null, 131, 4.0f, 1.0f, 5, null);
    private static final ToolMaterial IRON_TOOL = new ToolMaterial(null, 250, 6.0f, 2.0f, 14, null);
    private static final ToolMaterial DIAMOND_TOOL = new ToolMaterial(null, 1561, 8.0f, 3.0f, 10, null);

    public static final Item AIR = item("air");
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    // Blocks the mod hands out as loot (Block.asItem finds the item by the block's id).
    public static final Item BLACKSTONE = block("blackstone", Blocks.BLACKSTONE);
    public static final Item BLUE_ICE = block("blue_ice", Blocks.BLUE_ICE);
    public static final Item DEEPSLATE_TILES = block("deepslate_tiles", Blocks.DEEPSLATE_TILES);
    public static final Item MAGMA_BLOCK = block("magma_block", Blocks.MAGMA_BLOCK);
    public static final Item MOSSY_STONE_BRICKS = block("mossy_stone_bricks", Blocks.MOSSY_STONE_BRICKS);
    public static final Item MOSS_BLOCK = block("moss_block", Blocks.MOSS_BLOCK);
    public static final Item PACKED_ICE = block("packed_ice", Blocks.PACKED_ICE);
    public static final Item SANDSTONE = block("sandstone", Blocks.SANDSTONE);
    public static final Item SCULK = block("sculk", Blocks.SCULK);
    public static final Item TUFF = block("tuff", Blocks.TUFF);
    /**
     * Carved pumpkin and torch are plain items here, so their name keys start with item. rather
     * than the game's block.
     */
    public static final Item CARVED_PUMPKIN = item("carved_pumpkin");
    public static final Item TORCH = item("torch");

    /**
     * These are plain Items, so using a bow, snowball, ender pearl or food here passes, where the
     * game shoots, throws or eats them.
     */
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item ARROW = item("arrow");
    public static final Item BONE = item("bone");
    public static final Item BOOK = item("book");
    public static final Item ENCHANTED_BOOK = item("enchanted_book", 1);
    public static final Item BOW = item("bow", 1);
    public static final Item BRUSH = item("brush", 1);
    public static final Item SHIELD = item("shield", 1);
    public static final Item TRIDENT = item("trident", 1);
    public static final Item COAL = item("coal");
    public static final Item COOKED_BEEF = item("cooked_beef");
    public static final Item DIAMOND = item("diamond");
    public static final Item ECHO_SHARD = item("echo_shard");
    public static final Item EMERALD = item("emerald");
    public static final Item ENDER_EYE = item("ender_eye");
    public static final Item ENDER_PEARL = item("ender_pearl", 16);
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
    public static final Item FIRE_CHARGE = item("fire_charge");
    public static final Item GOLDEN_APPLE = item("golden_apple");
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item GUNPOWDER = item("gunpowder");
    public static final Item HEART_OF_THE_SEA = item("heart_of_the_sea");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item LEATHER = item("leather");
    public static final Item MUSIC_DISC_OTHERSIDE = item("music_disc_otherside", 1);
    public static final Item NAME_TAG = item("name_tag");
    public static final Item NAUTILUS_SHELL = item("nautilus_shell");
    public static final Item NETHERITE_SCRAP = item("netherite_scrap");
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item PAPER = item("paper");
    public static final Item POTION = item("potion", 1);
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals");
    public static final Item PRISMARINE_SHARD = item("prismarine_shard");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item REDSTONE = item("redstone");
    public static final Item ROTTEN_FLESH = item("rotten_flesh");
    public static final Item SLIME_BALL = item("slime_ball");
    public static final Item SNOWBALL = item("snowball", 16);
    public static final Item SPIDER_EYE = item("spider_eye");
    public static final Item STRING = item("string");
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", 1);
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = item("netherite_upgrade_smithing_template");
    public static final Item DUNE_ARMOR_TRIM_SMITHING_TEMPLATE = item("dune_armor_trim_smithing_template");
    public static final Item SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE = item("sentry_armor_trim_smithing_template");
    public static final Item VEX_ARMOR_TRIM_SMITHING_TEMPLATE = item("vex_armor_trim_smithing_template");
    public static final Item RIB_ARMOR_TRIM_SMITHING_TEMPLATE = item("rib_armor_trim_smithing_template");
    public static final Item WILD_ARMOR_TRIM_SMITHING_TEMPLATE = item("wild_armor_trim_smithing_template");
    public static final Item WARD_ARMOR_TRIM_SMITHING_TEMPLATE = item("ward_armor_trim_smithing_template");

    public static final Item LEATHER_HELMET = armor("leather_helmet", LEATHER_ARMOR, ArmorType.HELMET);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", LEATHER_ARMOR, ArmorType.CHESTPLATE);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", LEATHER_ARMOR, ArmorType.LEGGINGS);
    public static final Item LEATHER_BOOTS = armor("leather_boots", LEATHER_ARMOR, ArmorType.BOOTS);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", CHAIN_ARMOR, ArmorType.HELMET);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", CHAIN_ARMOR, ArmorType.CHESTPLATE);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", CHAIN_ARMOR, ArmorType.LEGGINGS);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", CHAIN_ARMOR, ArmorType.BOOTS);
    public static final Item IRON_HELMET = armor("iron_helmet", IRON_ARMOR, ArmorType.HELMET);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", IRON_ARMOR, ArmorType.CHESTPLATE);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", IRON_ARMOR, ArmorType.LEGGINGS);
    public static final Item IRON_BOOTS = armor("iron_boots", IRON_ARMOR, ArmorType.BOOTS);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", DIAMOND_ARMOR, ArmorType.HELMET);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", DIAMOND_ARMOR, ArmorType.CHESTPLATE);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", DIAMOND_ARMOR, ArmorType.LEGGINGS);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", DIAMOND_ARMOR, ArmorType.BOOTS);

    public static final Item WOODEN_SWORD = sword("wooden_sword", WOOD_TOOL);
    /**
     * Pickaxes, axes and shovels get no tool material here, so getAttackDamageBonus gives 0 for
     * them, while the game's tools add attack damage.
     */
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", 1);
    public static final Item WOODEN_AXE = item("wooden_axe", 1);
    public static final Item WOODEN_SHOVEL = item("wooden_shovel", 1);
    public static final Item STONE_SWORD = sword("stone_sword", STONE_TOOL);
    public static final Item STONE_PICKAXE = item("stone_pickaxe", 1);
    public static final Item STONE_AXE = item("stone_axe", 1);
    public static final Item STONE_SHOVEL = item("stone_shovel", 1);
    public static final Item IRON_SWORD = sword("iron_sword", IRON_TOOL);
    public static final Item IRON_PICKAXE = item("iron_pickaxe", 1);
    public static final Item IRON_AXE = item("iron_axe", 1);
    public static final Item IRON_SHOVEL = item("iron_shovel", 1);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", DIAMOND_TOOL);
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", 1);
    public static final Item DIAMOND_AXE = item("diamond_axe", 1);
    public static final Item DIAMOND_SHOVEL = item("diamond_shovel", 1);

    static {
        // Potions and enchantments are named by the mod's loot config; they register with the items.
        Potion.bootstrap();
        // In the game, enchantments are loaded from data packs rather than set up by Items.
        Enchantment.bootstrap();
    }

    private static Item.Properties props(String path) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path)));
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), item);
    }

    private static Item item(String path) {
        return register(path, new Item(props(path)));
    }

    private static Item item(String path, int maxStackSize) {
        return register(path, new Item(props(path).stacksTo(maxStackSize)));
    }

    private static Item block(String path, Block block) {
        return register(path, new BlockItem(block, props(path)));
    }

    private static Item armor(String path, ArmorMaterial material, ArmorType type) {
        return register(path, new Item(props(path).humanoidArmor(material, type)));
    }

    private static Item sword(String path, ToolMaterial material) {
        return register(path, new Item(props(path).sword(material, 3.0f, -2.4f)));
    }

    private static ArmorMaterial armor(int durability, int helmet, int chestplate, int leggings, int boots, int enchantability) {
        return new ArmorMaterial(durability, Map.of(ArmorType.HELMET, helmet, ArmorType.CHESTPLATE, chestplate,
                ArmorType.LEGGINGS, leggings, ArmorType.BOOTS, boots), enchantability, null, 0.0f, 0.0f, null, null);
    }
}
