/* Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the host name, registered with their minecraft: ids. */
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;

/**
 * Builds and registers each listed block under its minecraft: id in declaration order as the class
 * loads, then fills three block tags in the static block; unlike Minecraft's Blocks, most entries
 * are plain single-state Block instances, and a few shared property presets replace per-block
 * strength and light values.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air());
    public static final Block BEDROCK = register("bedrock", Block::new, solid().strength(-1.0f, 3_600_000.0f));
    public static final Block BARRIER = register("barrier", Block::new, solid().strength(-1.0f, 3_600_000.0f));
    /**
     * Water and lava are plain single-state blocks here, unlike Minecraft's LiquidBlock with its
     * level property, so they have no flow levels.
     */
    public static final Block WATER = register("water", Block::new, Properties.of().liquid(FluidState.WATER));
    public static final Block LAVA = register("lava", Block::new, Properties.of().liquid(FluidState.LAVA).lightLevel(s -> 15));

    // Stone, ores and other full blocks.
    public static final Block STONE = block("stone");
    public static final Block GRANITE = block("granite");
    public static final Block DIORITE = block("diorite");
    public static final Block POLISHED_DIORITE = block("polished_diorite");
    public static final Block ANDESITE = block("andesite");
    public static final Block COBBLESTONE = block("cobblestone");
    public static final Block MOSSY_COBBLESTONE = block("mossy_cobblestone");
    public static final Block STONE_BRICKS = block("stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = block("mossy_stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = block("cracked_stone_bricks");
    public static final Block CHISELED_STONE_BRICKS = block("chiseled_stone_bricks");
    public static final Block DEEPSLATE = register("deepslate", RotatedPillarBlock::new, solid());
    public static final Block COBBLED_DEEPSLATE = block("cobbled_deepslate");
    public static final Block POLISHED_DEEPSLATE = block("polished_deepslate");
    public static final Block DEEPSLATE_BRICKS = block("deepslate_bricks");
    public static final Block DEEPSLATE_TILES = block("deepslate_tiles");
    public static final Block CRACKED_DEEPSLATE_TILES = block("cracked_deepslate_tiles");
    public static final Block CHISELED_DEEPSLATE = block("chiseled_deepslate");
    public static final Block TUFF = block("tuff");
    public static final Block CALCITE = block("calcite");
    public static final Block DRIPSTONE_BLOCK = block("dripstone_block");
    public static final Block BLACKSTONE = block("blackstone");
    public static final Block POLISHED_BLACKSTONE = block("polished_blackstone");
    public static final Block POLISHED_BLACKSTONE_BRICKS = block("polished_blackstone_bricks");
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = block("cracked_polished_blackstone_bricks");
    public static final Block CHISELED_POLISHED_BLACKSTONE = block("chiseled_polished_blackstone");
    public static final Block GILDED_BLACKSTONE = block("gilded_blackstone");
    public static final Block BASALT = register("basalt", RotatedPillarBlock::new, solid());
    public static final Block POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, solid());
    public static final Block SMOOTH_BASALT = block("smooth_basalt");
    public static final Block OBSIDIAN = block("obsidian");
    /**
     * Crying obsidian and magma block give no light here, where Minecraft gives them light levels
     * 10 and 3.
     */
    public static final Block CRYING_OBSIDIAN = block("crying_obsidian");
    public static final Block NETHERRACK = block("netherrack");
    public static final Block MAGMA_BLOCK = block("magma_block");
    public static final Block SCULK = block("sculk");
    public static final Block AMETHYST_BLOCK = block("amethyst_block");
    public static final Block GOLD_BLOCK = block("gold_block");
    public static final Block BONE_BLOCK = register("bone_block", RotatedPillarBlock::new, solid());
    public static final Block HAY_BLOCK = register("hay_block", RotatedPillarBlock::new, solid());
    public static final Block BARREL = block("barrel");
    public static final Block COAL_ORE = block("coal_ore");
    public static final Block DEEPSLATE_COAL_ORE = block("deepslate_coal_ore");
    public static final Block IRON_ORE = block("iron_ore");
    public static final Block DEEPSLATE_IRON_ORE = block("deepslate_iron_ore");
    public static final Block COPPER_ORE = block("copper_ore");
    public static final Block DEEPSLATE_COPPER_ORE = block("deepslate_copper_ore");
    public static final Block GOLD_ORE = block("gold_ore");
    public static final Block DEEPSLATE_GOLD_ORE = block("deepslate_gold_ore");
    public static final Block REDSTONE_ORE = block("redstone_ore");
    public static final Block DEEPSLATE_REDSTONE_ORE = block("deepslate_redstone_ore");
    public static final Block LAPIS_ORE = block("lapis_ore");
    public static final Block DEEPSLATE_LAPIS_ORE = block("deepslate_lapis_ore");
    public static final Block DIAMOND_ORE = block("diamond_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = block("deepslate_diamond_ore");
    public static final Block EMERALD_ORE = block("emerald_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = block("deepslate_emerald_ore");
    public static final Block NETHER_GOLD_ORE = block("nether_gold_ore");
    public static final Block NETHER_QUARTZ_ORE = block("nether_quartz_ore");
    public static final Block ANCIENT_DEBRIS = block("ancient_debris");

    // Soil, sand and ice.
    public static final Block GRASS_BLOCK = block("grass_block");
    public static final Block DIRT = block("dirt");
    public static final Block COARSE_DIRT = block("coarse_dirt");
    public static final Block PODZOL = block("podzol");
    public static final Block ROOTED_DIRT = block("rooted_dirt");
    public static final Block MUD = block("mud");
    public static final Block MOSS_BLOCK = block("moss_block");
    public static final Block PALE_MOSS_BLOCK = block("pale_moss_block");
    public static final Block CRIMSON_NYLIUM = block("crimson_nylium");
    public static final Block WARPED_NYLIUM = block("warped_nylium");
    public static final Block SAND = register("sand", FallingBlock::new, solid());
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, solid());
    public static final Block GRAVEL = register("gravel", FallingBlock::new, solid());
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", p -> new BrushableBlock(SAND, p), solid());
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", p -> new BrushableBlock(GRAVEL, p), solid());
    public static final Block SANDSTONE = block("sandstone");
    public static final Block CHISELED_SANDSTONE = block("chiseled_sandstone");
    public static final Block CUT_SANDSTONE = block("cut_sandstone");
    public static final Block SMOOTH_SANDSTONE = block("smooth_sandstone");
    public static final Block RED_SANDSTONE = block("red_sandstone");
    public static final Block TERRACOTTA = block("terracotta");
    /**
     * Minecraft's Blocks has no such record and declares each coloured terracotta as its own
     * field.
     */
    public static final DyedBlocks DYED_TERRACOTTA = new DyedBlocks(block("white_terracotta"),
            block("orange_terracotta"), block("yellow_terracotta"), block("light_gray_terracotta"),
            block("brown_terracotta"), block("red_terracotta"));
    public static final Block ICE = block("ice");
    public static final Block PACKED_ICE = block("packed_ice");
    public static final Block BLUE_ICE = block("blue_ice");
    public static final Block SNOW_BLOCK = block("snow_block");
    /**
     * A single-state block here, whereas Minecraft's SnowLayerBlock has a layers property from 1
     * to 8.
     */
    public static final Block SNOW = register("snow", Block::new, plant().replaceable());
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, plant());

    // Light sources.
    public static final Block GLOWSTONE = register("glowstone", Block::new, solid().lightLevel(s -> 15));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, solid().lightLevel(s -> 15));
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, solid().lightLevel(s -> 15));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", RotatedPillarBlock::new, solid().lightLevel(s -> 15));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", RotatedPillarBlock::new, solid().lightLevel(s -> 15));
    public static final Block LANTERN = register("lantern", LanternBlock::new, small().lightLevel(s -> 15));
    public static final Block SOUL_LANTERN = register("soul_lantern", LanternBlock::new, small().lightLevel(s -> 10));
    /**
     * A lit campfire gives light 15 in Minecraft; no light level is set here.
     */
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, small());
    public static final Block CANDLE = block("candle", small());

    // Trees.
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, solid());
    public static final Block SPRUCE_LOG = register("spruce_log", RotatedPillarBlock::new, solid());
    public static final Block PALE_OAK_LOG = register("pale_oak_log", RotatedPillarBlock::new, solid());
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, partial());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", LeavesBlock::new, partial());
    public static final Block PALE_OAK_LEAVES = register("pale_oak_leaves", LeavesBlock::new, partial());
    public static final Block AZALEA = block("azalea", partial());
    public static final Block FLOWERING_AZALEA = block("flowering_azalea", partial());

    // Plants: grass-like ones are replaced by whatever is placed on them.
    public static final Block SHORT_GRASS = block("short_grass", plant().replaceable());
    public static final Block FERN = block("fern", plant().replaceable());
    public static final Block TALL_GRASS = register("tall_grass", DoublePlantBlock::new, plant().replaceable());
    public static final Block LARGE_FERN = register("large_fern", DoublePlantBlock::new, plant().replaceable());
    public static final Block DEAD_BUSH = block("dead_bush", plant().replaceable());
    public static final Block BUSH = block("bush", plant().replaceable());
    public static final Block SHORT_DRY_GRASS = block("short_dry_grass", plant().replaceable());
    public static final Block NETHER_SPROUTS = block("nether_sprouts", plant().replaceable());
    public static final Block CRIMSON_ROOTS = block("crimson_roots", plant().replaceable());
    public static final Block WARPED_ROOTS = block("warped_roots", plant().replaceable());
    public static final Block HANGING_ROOTS = block("hanging_roots", plant().replaceable());
    public static final Block LEAF_LITTER = block("leaf_litter", plant().replaceable());
    public static final Block FIREFLY_BUSH = block("firefly_bush", plant());
    public static final Block POPPY = block("poppy", plant());
    public static final Block OXEYE_DAISY = block("oxeye_daisy", plant());
    public static final Block CLOSED_EYEBLOSSOM = block("closed_eyeblossom", plant());
    public static final Block PINK_PETALS = block("pink_petals", plant());
    public static final Block WILDFLOWERS = block("wildflowers", plant());
    public static final Block BROWN_MUSHROOM = block("brown_mushroom", plant());
    public static final Block RED_MUSHROOM = block("red_mushroom", plant());
    public static final Block CRIMSON_FUNGUS = block("crimson_fungus", plant());
    public static final Block WARPED_FUNGUS = block("warped_fungus", plant());
    public static final Block MOSS_CARPET = block("moss_carpet", plant());
    public static final Block PALE_MOSS_CARPET = block("pale_moss_carpet", plant());
    public static final Block CACTUS = block("cactus", partial());

    // Decoration and shaped blocks.
    public static final Block POLISHED_DEEPSLATE_SLAB = block("polished_deepslate_slab", partial());
    /**
     * Slabs here are plain single-state blocks without the type and waterlogged properties of
     * Minecraft's SlabBlock, so none can become a double slab.
     */
    public static final Block POLISHED_DIORITE_SLAB = block("polished_diorite_slab", partial());
    public static final Block SMOOTH_SANDSTONE_SLAB = block("smooth_sandstone_slab", partial());
    public static final Block POLISHED_BLACKSTONE_SLAB = block("polished_blackstone_slab", partial());
    public static final Block MOSSY_STONE_BRICK_SLAB = block("mossy_stone_brick_slab", partial());
    public static final Block CHEST = register("chest", ChestBlock::new, partial());
    public static final Block IRON_BARS = block("iron_bars", partial());
    public static final Block DECORATED_POT = block("decorated_pot", partial());
    public static final Block LADDER = register("ladder", LadderBlock::new, small());
    public static final Block COBWEB = block("cobweb", plant());
    public static final Block SKELETON_SKULL = block("skeleton_skull", small());
    public static final Block POTTED_POPPY = block("potted_poppy", small());
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", SpeleothemBlock::new, small());
    public static final Block AMETHYST_CLUSTER = block("amethyst_cluster", small().lightLevel(s -> 5));

    static {
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, PALE_OAK_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, PALE_OAK_LEAVES);
        tag(BlockTags.FLOWERS, POPPY, OXEYE_DAISY, CLOSED_EYEBLOSSOM, PINK_PETALS, WILDFLOWERS, FLOWERING_AZALEA);
    }

    /** Blocks of one kind in several dye colours. */
    public record DyedBlocks(Block white, Block orange, Block yellow, Block lightGray, Block brown, Block red) {
    }

    /** A full stone-like cube. */
    private static Properties solid() {
        // Every block built on this preset gets stone's 1.5 hardness and 6.0 resistance, where
        // Minecraft gives many their own values, for example 3.0 for ores, 50 for obsidian, 0.5
        // for dirt and sand, and 0.2 for leaves.
        return Properties.of().strength(1.5f, 6.0f);
    }

    /** Solid, but not a full cube (slabs, leaves, chests): its faces are not sturdy. */
    private static Properties partial() {
        return solid().noOcclusion();
    }

    /** Has a small box but does not count as solid (lanterns, candles, ladders). */
    private static Properties small() {
        return Properties.of().strength(1.0f).noOcclusion().forceSolidOff();
    }

    /** Walk-through plants and covers. */
    private static Properties plant() {
        return Properties.of().noCollision();
    }

    private static Block block(String id) {
        return register(id, Block::new, solid());
    }

    private static Block block(String id, Properties properties) {
        return register(id, Block::new, properties);
    }

    private static <T extends Block> T register(String id, Function<Properties, T> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    private static void tag(TagKey<Block> tag, Block... members) {
        for (Block block : members) {
            BuiltInRegistries.BLOCK.addToTag(tag, BuiltInRegistries.BLOCK.getKey(block));
        }
    }
}
