/*
 * Defines six fixed dungeon themes, each bundling a text colour, an open-sky flag, a decoration
 * style, an ambient particle and five records that describe its blocks, terrain, ground cover,
 * planting, mobs and loot. All data comes in as enum constant arguments and is stored once in
 * final fields by the constructor, so a theme never changes after class initialization. Builders
 * read the records through the accessor methods or through the mirrored core block fields. The
 * static pick method chooses a theme for a new dungeon from its portal rank and a Random supplied
 * by the caller. The translation key and the id both derive from the constant name, so renaming a
 * constant changes both.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.registry.ModItems;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A dormant dungeon's biome theme. It drives the block palette the structure is built from,
 * the terrain and ground cover, the planting profile, the mob pool, the miniboss/boss and the
 * progression loot.
 *
 * The palette uses theme-native blocks only. Ice and overgrown dungeons are open-topped
 * ({@link #openSky}) so they sit under the real sky.
 *
 * <p>Each theme's palette, terrain, ground and {@link Flora planting profile} live together
 * here as a single source of truth.</p>
 */
public enum DungeonTheme {

    /** dark deepslate cavern — the common low-rank theme. */
    DEEP_CAVE(
            ChatFormatting.DARK_GRAY,
            /* openSky */ false,
            DecorStyle.ROCK, ParticleTypes.SMOKE,
            // floor / wall / trim / accent / light + backing and the two accents.
            new Palette(
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                    Blocks.TUFF.defaultBlockState(),
                    Blocks.SEA_LANTERN.defaultBlockState(),
                    Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    Blocks.TUFF.defaultBlockState()),
            // underground water features + ore mix
            new Terrain(
                    Blocks.WATER.defaultBlockState(),
                    Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                    Blocks.DEEPSLATE_IRON_ORE.defaultBlockState(),
                    Blocks.DEEPSLATE_COAL_ORE.defaultBlockState(),
                    Blocks.DRIPSTONE_BLOCK.defaultBlockState()),
            // surface cover, subsoil, exposed soil
            new Ground(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                    Blocks.COARSE_DIRT.defaultBlockState()),
            // planting profile: spruce canopy + ground cover + tall grass/ferns, no pillars
            new Flora(Blocks.SPRUCE_LOG.defaultBlockState(), leaves(Blocks.SPRUCE_LEAVES),
                    /* treeChance */ 0.006,
                    /* plants */ List.of(
                            Blocks.SHORT_GRASS.defaultBlockState(), Blocks.FERN.defaultBlockState(),
                            Blocks.BROWN_MUSHROOM.defaultBlockState(), Blocks.BUSH.defaultBlockState()),
                    /* tallPlants (rare) */ List.of(
                            Blocks.TALL_GRASS.defaultBlockState(), Blocks.LARGE_FERN.defaultBlockState()),
                    /* plantChance */ 0.09,
                    /* pillar */ null, 0, 0.0, /* pondChance */ 0.5),
            new Spawns(
                    List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON, EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER,
                            EntityTypes.DROWNED),
                    EntityTypes.CAVE_SPIDER, EntityTypes.RAVAGER, EntityTypes.RAVAGER),
            // progression item + cave loot
            new Loot(ModItems.ABYSS_FANG, 1, 2,
                    List.of(new LootLine(Items.COAL, 8, 3),
                            new LootLine(Items.RAW_IRON, 4, 2),
                            new LootLine(Blocks.TUFF, 16, 4)))),

    /** frozen wasteland — caverns of blue ice under an open sky. */
    ICE_WASTELAND(
            ChatFormatting.AQUA,
            /* openSky */ true,
            DecorStyle.ICE, ParticleTypes.SNOWFLAKE,
            // icy floor/wall; snow trim; packed ice accent; sea lantern light.
            new Palette(
                    Blocks.PACKED_ICE.defaultBlockState(),
                    Blocks.BLUE_ICE.defaultBlockState(),
                    Blocks.SNOW_BLOCK.defaultBlockState(),
                    Blocks.PACKED_ICE.defaultBlockState(),
                    Blocks.SEA_LANTERN.defaultBlockState(),
                    Blocks.BLUE_ICE.defaultBlockState(),
                    Blocks.SNOW_BLOCK.defaultBlockState(),
                    Blocks.BLUE_ICE.defaultBlockState()),
            new Terrain(
                    Blocks.ICE.defaultBlockState(),
                    Blocks.SNOW_BLOCK.defaultBlockState(),
                    Blocks.LAPIS_ORE.defaultBlockState(),
                    Blocks.COAL_ORE.defaultBlockState(),
                    Blocks.PACKED_ICE.defaultBlockState()),
            new Ground(Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                    Blocks.PACKED_ICE.defaultBlockState()),
            // sparse spruce + snow layers + dead scrub; the liquid is ice
            new Flora(Blocks.SPRUCE_LOG.defaultBlockState(), leaves(Blocks.SPRUCE_LEAVES),
                    /* treeChance */ 0.004,
                    /* plants */ List.of(
                            Blocks.SNOW.defaultBlockState(), Blocks.SNOW.defaultBlockState(),
                            Blocks.DEAD_BUSH.defaultBlockState()),
                    List.of(),
                    /* plantChance */ 0.08,
                    /* pillar */ null, 0, 0.0, /* pondChance */ 0.55),
            new Spawns(
                    List.of(EntityTypes.SKELETON, EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.SPIDER,
                            EntityTypes.ZOMBIE),
                    EntityTypes.STRAY, EntityTypes.POLAR_BEAR, EntityTypes.POLAR_BEAR),
            new Loot(ModItems.FROST_SHARD, 2, 1,
                    List.of(new LootLine(Blocks.PACKED_ICE, 16, 4),
                            new LootLine(Blocks.BLUE_ICE, 4, 2),
                            new LootLine(Items.SNOWBALL, 16, 0)))),

    /** ancient sand temple — a sandstone ruin. */
    SAND_TEMPLE(
            ChatFormatting.GOLD,
            /* openSky */ false,
            DecorStyle.RUIN, ParticleTypes.ASH,
            new Palette(
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                    Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.CHISELED_SANDSTONE.defaultBlockState(),
                    Blocks.GLOWSTONE.defaultBlockState(),
                    Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.CHISELED_SANDSTONE.defaultBlockState()),
            new Terrain(
                    Blocks.WATER.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.GOLD_ORE.defaultBlockState(),
                    Blocks.COPPER_ORE.defaultBlockState(),
                    Blocks.CHISELED_SANDSTONE.defaultBlockState()),
            new Ground(Blocks.SAND.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.SANDSTONE.defaultBlockState()),
            // sparse dead bushes + occasional cactus stands + small oases
            new Flora(null, null, 0.0,
                    List.of(Blocks.DEAD_BUSH.defaultBlockState()),
                    List.of(),
                    /* plantChance */ 0.05,
                    /* pillar: desert cactus stands (≤3 stacks) */ Blocks.CACTUS.defaultBlockState(),
                    3, /* pillarChance */ 0.012, /* pondChance */ 0.30),
            new Spawns(
                    List.of(EntityTypes.HUSK, EntityTypes.HUSK, EntityTypes.SKELETON, EntityTypes.SPIDER,
                            EntityTypes.ZOMBIE),
                    EntityTypes.HUSK, EntityTypes.RAVAGER, EntityTypes.RAVAGER),
            new Loot(ModItems.ANCIENT_RELIC, 1, 3,
                    List.of(new LootLine(Blocks.SANDSTONE, 16, 4),
                            new LootLine(Items.GOLD_INGOT, 2, 1),
                            new LootLine(Items.LAPIS_LAZULI, 4, 2)))),

    /** blackstone depths lit by magma — a nether-flavoured volcanic dungeon. */
    VOLCANIC_DEPTHS(
            ChatFormatting.RED,
            /* openSky */ false,
            DecorStyle.ROCK, ParticleTypes.WHITE_ASH,
            new Palette(
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.BLACKSTONE.defaultBlockState(),
                    Blocks.POLISHED_BASALT.defaultBlockState(),
                    Blocks.MAGMA_BLOCK.defaultBlockState(),
                    Blocks.SHROOMLIGHT.defaultBlockState(),
                    Blocks.BASALT.defaultBlockState(),
                    Blocks.GILDED_BLACKSTONE.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE.defaultBlockState()),
            new Terrain(
                    Blocks.LAVA.defaultBlockState(),
                    Blocks.MAGMA_BLOCK.defaultBlockState(),
                    Blocks.NETHER_GOLD_ORE.defaultBlockState(),
                    Blocks.NETHER_QUARTZ_ORE.defaultBlockState(),
                    Blocks.SMOOTH_BASALT.defaultBlockState()),
            new Ground(Blocks.COARSE_DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                    Blocks.PODZOL.defaultBlockState()),
            // occasional dead bushes; lava pools
            new Flora(null, null, 0.0,
                    List.of(Blocks.DEAD_BUSH.defaultBlockState()),
                    List.of(),
                    /* plantChance */ 0.04,
                    null, 0, 0.0, /* pondChance */ 0.22),
            new Spawns(
                    List.of(EntityTypes.ZOMBIFIED_PIGLIN, EntityTypes.MAGMA_CUBE, EntityTypes.BLAZE,
                            EntityTypes.WITHER_SKELETON, EntityTypes.ZOMBIFIED_PIGLIN),
                    EntityTypes.BLAZE, EntityTypes.PIGLIN_BRUTE, EntityTypes.RAVAGER),
            new Loot(ModItems.ESSENCE_STONE, 2, 2,
                    List.of(new LootLine(Blocks.BLACKSTONE, 16, 4),
                            new LootLine(Blocks.MAGMA_BLOCK, 4, 2),
                            new LootLine(Items.GOLD_INGOT, 2, 1)))),

    /** moss-grown ruins retaken by nature. */
    OVERGROWN_RUIN(
            ChatFormatting.GREEN,
            /* openSky */ true,
            DecorStyle.RUIN, ParticleTypes.SPORE_BLOSSOM_AIR,
            new Palette(
                    Blocks.MOSSY_STONE_BRICKS.defaultBlockState(),
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.SHROOMLIGHT.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState()),
            new Terrain(
                    Blocks.WATER.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.EMERALD_ORE.defaultBlockState(),
                    Blocks.COPPER_ORE.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState()),
            new Ground(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState()),
            // oak canopy + grass/fern cover + flowers, forest ponds
            new Flora(Blocks.OAK_LOG.defaultBlockState(), leaves(Blocks.OAK_LEAVES),
                    /* treeChance */ 0.012,
                    /* plants */ List.of(
                            Blocks.SHORT_GRASS.defaultBlockState(), Blocks.FERN.defaultBlockState(),
                            Blocks.POPPY.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState(),
                            Blocks.MOSS_CARPET.defaultBlockState(), Blocks.FIREFLY_BUSH.defaultBlockState()),
                    /* tallPlants (rare) */ List.of(
                            Blocks.TALL_GRASS.defaultBlockState(), Blocks.LARGE_FERN.defaultBlockState()),
                    /* plantChance */ 0.16,
                    null, 0, 0.0, /* pondChance */ 0.60),
            new Spawns(
                    List.of(EntityTypes.ZOMBIE, EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER, EntityTypes.WITCH,
                            EntityTypes.SKELETON),
                    EntityTypes.WITCH, EntityTypes.RAVAGER, EntityTypes.RAVAGER),
            new Loot(ModItems.MANA_CRYSTAL, 1, 2,
                    List.of(new LootLine(Blocks.MOSS_BLOCK, 16, 4),
                            new LootLine(Blocks.MOSSY_STONE_BRICKS, 8, 3),
                            new LootLine(Items.EMERALD, 1, 1)))),

    /** the void sanctum — deepslate, sculk and crying obsidian. */
    ABYSSAL_VOID(
            ChatFormatting.DARK_PURPLE,
            /* openSky */ false,
            DecorStyle.ROCK, ParticleTypes.SCULK_SOUL,
            new Palette(
                    Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(),
                    Blocks.CRYING_OBSIDIAN.defaultBlockState(),
                    Blocks.SOUL_LANTERN.defaultBlockState(),
                    Blocks.DEEPSLATE.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(),
                    Blocks.CRYING_OBSIDIAN.defaultBlockState()),
            new Terrain(
                    Blocks.WATER.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(),
                    Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState(),
                    Blocks.DEEPSLATE_REDSTONE_ORE.defaultBlockState(),
                    Blocks.OBSIDIAN.defaultBlockState()),
            new Ground(Blocks.PODZOL.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                    Blocks.ROOTED_DIRT.defaultBlockState()),
            // sparse pale oak canopy + dead bushes and mushrooms
            new Flora(Blocks.PALE_OAK_LOG.defaultBlockState(), leaves(Blocks.PALE_OAK_LEAVES),
                    /* treeChance */ 0.005,
                    /* plants */ List.of(
                            Blocks.DEAD_BUSH.defaultBlockState(), Blocks.RED_MUSHROOM.defaultBlockState(),
                            Blocks.BROWN_MUSHROOM.defaultBlockState()),
                    List.of(Blocks.LARGE_FERN.defaultBlockState()),
                    /* plantChance */ 0.07,
                    null, 0, 0.0, /* pondChance */ 0.40),
            new Spawns(
                    List.of(EntityTypes.WITHER_SKELETON, EntityTypes.SKELETON, EntityTypes.CAVE_SPIDER,
                            EntityTypes.VINDICATOR, EntityTypes.ZOMBIE),
                    EntityTypes.VINDICATOR, EntityTypes.WITHER_SKELETON, EntityTypes.WITHER_SKELETON),
            new Loot(ModItems.GATE_FRAGMENT, 2, 2,
                    List.of(new LootLine(Blocks.DEEPSLATE_TILES, 16, 4),
                            new LootLine(Blocks.SCULK, 8, 3),
                            new LootLine(Items.AMETHYST_SHARD, 4, 2))));

    /** How a theme's decoration is built: carved rock, ice, or ruin. */
    public enum DecorStyle { ROCK, ICE, RUIN }

    /**
     * Chat colour that display() applies to the translated theme name; each constant supplies its
     * own, so themes can be told apart in text.
     */
    public final ChatFormatting formatting;
    /**
     * True only for ICE_WASTELAND and OVERGROWN_RUIN among the declared constants; every other
     * theme passes false.
     */
    public final boolean openSky;
    /**
     * ROCK for DEEP_CAVE, VOLCANIC_DEPTHS and ABYSSAL_VOID, ICE for ICE_WASTELAND alone, and RUIN
     * for SAND_TEMPLE and OVERGROWN_RUIN.
     */
    public final DecorStyle decor;
    /** Ambient particle of this theme. */
    public final ParticleOptions ambientParticle;

    /**
     * Full palette, including the backing and the two accent swap-ins that the public
     * floor-to-light fields leave out; those three slots are reachable only through palette().
     */
    private final Palette palette;
    /**
     * Only DEEP_CAVE, SAND_TEMPLE, OVERGROWN_RUIN and ABYSSAL_VOID use water as their liquid;
     * VOLCANIC_DEPTHS uses lava and ICE_WASTELAND uses the ice block, which is solid, so code that
     * places the liquid cannot assume it is water.
     */
    private final Terrain terrain;
    /**
     * The surface need not match the palette stone: VOLCANIC_DEPTHS and ABYSSAL_VOID use coarse
     * dirt and podzol surfaces, and SAND_TEMPLE's soil and patch are both sandstone.
     */
    private final Ground ground;
    /**
     * SAND_TEMPLE and VOLCANIC_DEPTHS pass a null log and null leaves with a zero tree chance, and
     * every theme except SAND_TEMPLE passes a null pillar with zero height and zero chance, so
     * readers of these slots must check for null before placing.
     */
    private final Flora flora;
    /**
     * Pool lists repeat some types, such as SKELETON twice for ICE_WASTELAND and HUSK twice for
     * SAND_TEMPLE, so the pool is not a set; several themes also reuse one type for both
     * miniBossHigh and boss.
     */
    private final Spawns spawns;
    /**
     * Every theme supplies exactly three bulk lines; ICE_WASTELAND's snowball line is the only one
     * whose per-rank count is zero.
     */
    private final Loot loot;

    /** The theme's core 5-block vocabulary, copied from the palette. */
    public final BlockState floor;
    /**
     * These five fields hold the same states as the matching Palette components; they are assigned
     * only in the constructor and are final, so they cannot drift from palette().
     */
    public final BlockState wall;
    public final BlockState trim;
    public final BlockState accent;
    public final BlockState light;

    /**
     * One theme's block vocabulary: floor, wall, trim, accent and light, plus a {@code backing}
     * block and the two {@code *Accent} swap-ins.
     */
    public record Palette(BlockState floor, BlockState wall, BlockState trim, BlockState accent, BlockState light,
                          BlockState backing, BlockState floorAccent, BlockState wallAccent) { }

    /** Terrain features: the liquid, its bank, the ore mix and loose rock. */
    public record Terrain(BlockState liquid, BlockState bank, BlockState oreA, BlockState oreB, BlockState rock) { }

    /** Ground cover: the open surface, the subsoil, loose soil patches. */
    public record Ground(BlockState surface, BlockState soil, BlockState patch) { }

    /**
     * A dormant dungeon's planting profile — the living scenery it wears.
     *
     * <ul>
     *   <li>{@link #log}/{@link #leaves} + {@link #treeChance} — sparse canopy.</li>
     *   <li>{@link #plants} + {@link #plantChance} — dressing: flowers, grass, mushrooms.</li>
     *   <li>{@link #tallPlants} — occasional tall plants (a quarter the plant chance).</li>
     *   <li>{@link #pillar} — column plant (desert cactus) with a {@link #pillarMaxHeight}
     *       cap and its own {@link #pillarChance}; {@code null} when the theme has none.</li>
     *   <li>{@link #pondChance} — odds of a shallow decorative pond.</li>
     * </ul>
     */
    public record Flora(BlockState log, BlockState leaves, double treeChance,
                        List<BlockState> plants, List<BlockState> tallPlants, double plantChance,
                        BlockState pillar, int pillarMaxHeight, double pillarChance,
                        double pondChance) {
        /** Odds of a tall plant — a quarter the plant chance. */
        public double tallPlantChance() {
            // Worked examples: DEEP_CAVE's 0.09 gives 0.0225 and OVERGROWN_RUIN's 0.16 gives 0.04.
            // ICE_WASTELAND, SAND_TEMPLE and VOLCANIC_DEPTHS still get a nonzero result although
            // their tallPlants lists are empty, so a caller drawing from that list must handle the
            // empty case.
            return plantChance * 0.25;
        }
    }

    /** Leaves that won't decay. */
    private static BlockState leaves(Block block) {
        // Setting PERSISTENT makes the game's leaf-decay logic ignore these leaves even with no
        // log in range. This static helper is called from the constant arguments, which works
        // because it reads no static field of this enum that would still be uninitialized at that
        // point.
        return block.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    }

    /**
     * Spawns: the mob {@link #pool}, the low and high {@link #miniBossLow mini-bosses}
     * and the {@link #boss}.
     */
    public record Spawns(List<EntityType<? extends Mob>> pool,
                         EntityType<? extends Mob> miniBossLow,
                         EntityType<? extends Mob> miniBossHigh,
                         EntityType<? extends Mob> boss) { }

    /**
     * Loot for a dungeon: the {@link #progression} item with its {@code progressionBase} and
     * {@code progressionRankDivisor}, and the {@link #bulk} lines.
     */
    public record Loot(Item progression, int progressionBase, int progressionRankDivisor,
                       List<LootLine> bulk) { }

    /** One {@link Loot#bulk()} row: an item, its base count and a per-rank count. */
    public record LootLine(ItemLike item, int base, int perRank) { }

    /**
     * Runs once per constant, in declaration order, while the enum class initializes. The records
     * are stored as passed, with no copying or validation; palette must be non-null because its
     * slots are read below.
     */
    DungeonTheme(ChatFormatting formatting, boolean openSky, DecorStyle decor,
                 ParticleOptions ambientParticle, Palette palette, Terrain terrain, Ground ground,
                 Flora flora, Spawns spawns, Loot loot) {
        this.formatting = formatting;
        this.openSky = openSky;
        this.decor = decor;
        this.ambientParticle = ambientParticle;
        this.palette = palette;
        this.terrain = terrain;
        this.ground = ground;
        this.flora = flora;
        this.spawns = spawns;
        this.loot = loot;
        // Mirror the core palette slots onto the public vocabulary.
        this.floor = palette.floor();
        this.wall = palette.wall();
        this.trim = palette.trim();
        this.accent = palette.accent();
        this.light = palette.light();
    }

    /** Lang key for this theme, e.g. {@code solomining.theme.ice_wasteland}. */
    public String translationKey() {
        // Locale.ROOT keeps the lower-casing independent of the default locale, where a rule such
        // as the Turkish dotless i could otherwise alter the key. The key tracks the constant
        // name, so renaming a constant leaves existing language entries unmatched.
        return "solomining.theme." + name().toLowerCase(Locale.ROOT);
    }

    /** Styled, translated display name. */
    public Component display() {
        // Builds a translatable component from translationKey(), so the text is resolved from the
        // language file of whoever sees it, then colours it with this theme's formatting.
        return Component.translatable(translationKey()).withStyle(formatting);
    }

    /** The theme whose abilities this theme uses. */
    public DungeonTheme abilityTheme() {
        // Maps VOLCANIC_DEPTHS to SAND_TEMPLE and both OVERGROWN_RUIN and ABYSSAL_VOID to
        // DEEP_CAVE. The default keeps DEEP_CAVE, ICE_WASTELAND and SAND_TEMPLE as themselves, so
        // the result is always one of those three, and a newly added constant falls into the
        // default and maps to itself.
        return switch (this) {
            case VOLCANIC_DEPTHS -> SAND_TEMPLE;
            case OVERGROWN_RUIN -> DEEP_CAVE;
            case ABYSSAL_VOID -> DEEP_CAVE;
            default -> this;
        };
    }

    /**
     * Each accessor returns the record instance stored by the constructor, so callers share one
     * object per theme.
     */
    public Palette palette() { return palette; }

    public Terrain terrain() { return terrain; }

    public Ground ground() { return ground; }

    public Flora flora() { return flora; }

    public Spawns spawns() { return spawns; }

    public Loot loot() { return loot; }

    /** Weighted pick by portal rank; lower ranks lean towards Deep Cave. */
    public static DungeonTheme pick(PortalRank rank, Random random) {
        // Ranks are compared by score, so this branch takes E and any score at or below it. One
        // roll of nextInt(3) gives OVERGROWN_RUIN on 0, a 1 in 3 chance, and DEEP_CAVE otherwise,
        // 2 in 3. Every path through pick draws exactly one value from the Random.
        if (rank.score <= PortalRank.E.score) {
            return random.nextInt(3) == 0 ? OVERGROWN_RUIN : DEEP_CAVE;
        }
        // Reached only for scores above E's, so this band covers scores above E up to and
        // including D's. Of the four outcomes, 0 gives OVERGROWN_RUIN, 1 gives SAND_TEMPLE, and 2
        // or 3 give DEEP_CAVE, a 50 percent weight.
        if (rank.score <= PortalRank.D.score) {
            return switch (random.nextInt(4)) {
                case 0 -> OVERGROWN_RUIN;
                case 1 -> SAND_TEMPLE;
                default -> DEEP_CAVE;
            };
        }
        // Equality rather than a range, so only a score equal to C's lands here. Out of five
        // outcomes, SAND_TEMPLE gets cases 2 and 3 (40 percent), while OVERGROWN_RUIN,
        // VOLCANIC_DEPTHS and DEEP_CAVE get 20 percent each.
        if (rank.score == PortalRank.C.score) {
            return switch (random.nextInt(5)) {
                case 0 -> OVERGROWN_RUIN;
                case 1 -> VOLCANIC_DEPTHS;
                case 2, 3 -> SAND_TEMPLE;
                default -> DEEP_CAVE;
            };
        }
        // Six outcomes for six themes, one case each with DEEP_CAVE on 5, so a score equal to B's
        // gives every theme a 1 in 6 chance: the same spread as the fallback, but in a fixed case
        // order.
        if (rank.score == PortalRank.B.score) {
            return switch (random.nextInt(6)) {
                case 0 -> ICE_WASTELAND;
                case 1 -> VOLCANIC_DEPTHS;
                case 2 -> OVERGROWN_RUIN;
                case 3 -> ABYSSAL_VOID;
                case 4 -> SAND_TEMPLE;
                default -> DEEP_CAVE;
            };
        }
        // Other ranks roll every theme uniformly.
        DungeonTheme[] all = values();
        // values() returns the constants in declaration order, and each of the six is picked with
        // chance 1/6. With a seeded Random, reordering or adding constants, or reordering the
        // switch cases above, changes which theme a given seed produces.
        return all[random.nextInt(all.length)];
    }

    /** Lower-case id of this theme. */
    public String id() {
        // Same lower-cased constant name that forms the suffix of translationKey(), for example
        // ice_wasteland for ICE_WASTELAND; Locale.ROOT keeps it independent of the default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
