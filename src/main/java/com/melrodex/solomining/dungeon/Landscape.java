/*
 * Holds the fixed terrain presets for gate themes and the queries built on them. Each constant
 * stores immutable data that is built once when the enum loads. There are exactly two presets per
 * theme, and `of` picks one of them from a seed unless a config override names one. `groundOr`,
 * `plants`, `density` and `pickVegetation` expose each preset's terrain and scatter choices.
 * `biome` and `display` derive an id path and a translation key from the constant's name.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// Each preset names a terrain recipe for a gate theme: the surface cover and soil,
// the rock strata, a peak block, an optional ground override, and the weighted
// vegetation features it may grow.
public enum Landscape {
	/**
	 * A null ground argument here means `groundOr` hands back the caller's fallback. Each `veg`
	 * call takes a feature id, a spawn weight and a radius. For example, spruce has weight 6 out
	 * of this list's total of 17.
	 */
	TAIGA(
			DungeonTheme.DEEP_CAVE,
			cover(Blocks.GRASS_BLOCK, Blocks.DIRT),
			List.of(Blocks.STONE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState(),
					Blocks.STONE.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
					Blocks.COBBLESTONE.defaultBlockState()),
			Blocks.SNOW_BLOCK.defaultBlockState(),
			null,
			List.of(veg("spruce", 6, 3), veg("pine", 4, 3), veg("mega_spruce", 2, 5),
					veg("fallen_spruce_tree", 2, 6), veg("forest_rock", 2, 3),
					veg("huge_brown_mushroom", 1, 4))),
	AUTUMN(
			DungeonTheme.DEEP_CAVE,
			cover(Blocks.GRASS_BLOCK, Blocks.DIRT),
			List.of(Blocks.STONE.defaultBlockState(), Blocks.GRANITE.defaultBlockState(),
					Blocks.ANDESITE.defaultBlockState(), Blocks.STONE.defaultBlockState(),
					Blocks.DRIPSTONE_BLOCK.defaultBlockState()),
			Blocks.CALCITE.defaultBlockState(),
			null,
			List.of(veg("red_poplar", 4, 3), veg("orange_poplar", 4, 3), veg("yellow_poplar", 3, 3),
					veg("birch", 3, 3), veg("fallen_birch_tree", 1, 6),
					veg("huge_red_mushroom", 1, 4))),
	FROST_FOREST(
			DungeonTheme.ICE_WASTELAND,
			cover(Blocks.SNOW_BLOCK, Blocks.DIRT),
			List.of(Blocks.STONE.defaultBlockState(), Blocks.PACKED_ICE.defaultBlockState(),
					Blocks.STONE.defaultBlockState(), Blocks.CALCITE.defaultBlockState(),
					Blocks.PACKED_ICE.defaultBlockState()),
			Blocks.SNOW_BLOCK.defaultBlockState(),
			null,
			List.of(veg("spruce", 5, 3), veg("pine", 5, 3), veg("mega_pine", 2, 5),
					veg("fallen_spruce_tree", 1, 6))),
	ICE_SPIKES(
			DungeonTheme.ICE_WASTELAND,
			cover(Blocks.SNOW_BLOCK, Blocks.PACKED_ICE),
			List.of(Blocks.PACKED_ICE.defaultBlockState(), Blocks.BLUE_ICE.defaultBlockState(),
					Blocks.PACKED_ICE.defaultBlockState(), Blocks.SNOW_BLOCK.defaultBlockState()),
			Blocks.SNOW_BLOCK.defaultBlockState(),
			null,
			List.of(veg("ice_spike", 8, 4), veg("pine", 2, 3))),
	DUNES(
			DungeonTheme.SAND_TEMPLE,
			cover(Blocks.SAND, Blocks.SANDSTONE),
			List.of(Blocks.SANDSTONE.defaultBlockState(), Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
					Blocks.SANDSTONE.defaultBlockState(), Blocks.CUT_SANDSTONE.defaultBlockState()),
			Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
			null,
			List.of(veg("desert_well", 1, 5), veg("acacia", 6, 4))),
	/**
	 * CANYON is the only preset that builds its ground override directly rather than through
	 * `ground`. Its surface and soil repeat the cover blocks, and terracotta serves as the patch
	 * block.
	 */
	CANYON(
			DungeonTheme.SAND_TEMPLE,
			cover(Blocks.RED_SAND, Blocks.RED_SANDSTONE),
			List.of(Blocks.TERRACOTTA.defaultBlockState(),
					Blocks.DYED_TERRACOTTA.orange().defaultBlockState(),
					Blocks.DYED_TERRACOTTA.yellow().defaultBlockState(),
					Blocks.TERRACOTTA.defaultBlockState(),
					Blocks.DYED_TERRACOTTA.red().defaultBlockState(),
					Blocks.DYED_TERRACOTTA.white().defaultBlockState(),
					Blocks.DYED_TERRACOTTA.brown().defaultBlockState(),
					Blocks.DYED_TERRACOTTA.lightGray().defaultBlockState()),
			Blocks.RED_SANDSTONE.defaultBlockState(),
			new DungeonTheme.Ground(Blocks.RED_SAND.defaultBlockState(),
					Blocks.RED_SANDSTONE.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState()),
			List.of(veg("acacia", 1, 4))),
	BASALT_FIELDS(
			DungeonTheme.VOLCANIC_DEPTHS,
			cover(Blocks.BLACKSTONE, Blocks.BASALT),
			List.of(Blocks.BASALT.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
					Blocks.SMOOTH_BASALT.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
					Blocks.BASALT.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState()),
			Blocks.SMOOTH_BASALT.defaultBlockState(),
			ground(Blocks.BLACKSTONE, Blocks.BASALT, Blocks.SMOOTH_BASALT),
			List.of(veg("small_basalt_columns", 5, 5), veg("basalt_pillar", 3, 3))),
	/**
	 * The four-argument `Veg` form attaches a crimson nylium base to the fungus feature. Only this
	 * preset and SCULK_DEPTHS set a non-null base.
	 */
	EMBER_GROVE(
			DungeonTheme.VOLCANIC_DEPTHS,
			cover(Blocks.CRIMSON_NYLIUM, Blocks.NETHERRACK),
			List.of(Blocks.NETHERRACK.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
					Blocks.BASALT.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState(),
					Blocks.MAGMA_BLOCK.defaultBlockState()),
			Blocks.BLACKSTONE.defaultBlockState(),
			ground(Blocks.CRIMSON_NYLIUM, Blocks.NETHERRACK, Blocks.NETHERRACK),
			List.of(new Veg("crimson_fungus", 6, 4, Blocks.CRIMSON_NYLIUM.defaultBlockState()),
					veg("basalt_pillar", 1, 3))),
	JUNGLE(
			DungeonTheme.OVERGROWN_RUIN,
			cover(Blocks.GRASS_BLOCK, Blocks.DIRT),
			List.of(Blocks.STONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
					Blocks.ANDESITE.defaultBlockState(), Blocks.MOSS_BLOCK.defaultBlockState(),
					Blocks.STONE.defaultBlockState()),
			Blocks.MOSS_BLOCK.defaultBlockState(),
			null,
			List.of(veg("fancy_oak", 5, 5), veg("dark_oak", 3, 5), veg("jungle_bush", 4, 3),
					veg("azalea_tree", 2, 4), veg("fallen_oak_tree", 1, 6),
					veg("forest_rock", 1, 3))),
	BLOSSOM(
			DungeonTheme.OVERGROWN_RUIN,
			cover(Blocks.GRASS_BLOCK, Blocks.DIRT),
			List.of(Blocks.STONE.defaultBlockState(), Blocks.CALCITE.defaultBlockState(),
					Blocks.DIORITE.defaultBlockState(), Blocks.STONE.defaultBlockState()),
			Blocks.CALCITE.defaultBlockState(),
			null,
			List.of(veg("cherry", 7, 4), veg("azalea_tree", 2, 4), veg("birch_tall", 2, 3))),
	PALE_WOODS(
			DungeonTheme.ABYSSAL_VOID,
			cover(Blocks.PALE_MOSS_BLOCK, Blocks.DIRT),
			List.of(Blocks.DEEPSLATE.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
					Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Blocks.CALCITE.defaultBlockState()),
			Blocks.CALCITE.defaultBlockState(),
			ground(Blocks.PALE_MOSS_BLOCK, Blocks.DIRT, Blocks.ROOTED_DIRT),
			List.of(veg("pale_oak", 7, 5))),
	SCULK_DEPTHS(
			DungeonTheme.ABYSSAL_VOID,
			cover(Blocks.WARPED_NYLIUM, Blocks.NETHERRACK),
			List.of(Blocks.DEEPSLATE.defaultBlockState(), Blocks.SCULK.defaultBlockState(),
					Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.DEEPSLATE.defaultBlockState(),
					Blocks.OBSIDIAN.defaultBlockState()),
			Blocks.CRYING_OBSIDIAN.defaultBlockState(),
			ground(Blocks.WARPED_NYLIUM, Blocks.DEEPSLATE, Blocks.SCULK),
			List.of(new Veg("warped_fungus", 6, 4, Blocks.WARPED_NYLIUM.defaultBlockState())));

	// One weighted vegetation entry: the feature id, its spawn weight, its radius,
	// and an optional base block (null when none is set).
	public record Veg(String feature, int weight, int radius, BlockState base) {
		/**
		 * The feature name is resolved in the default "minecraft" namespace, so "spruce" becomes
		 * minecraft:spruce. Feature names therefore carry no namespace of their own.
		 */
		Identifier id() {
			return Identifier.withDefaultNamespace(feature);
		}
	}

	// Surface cover block plus the soil beneath it.
	public record Cover(BlockState top, BlockState soil) {}

	/**
	 * This is the theme that `of` matches against, and it decides which two presets compete for a
	 * gate.
	 */
	public final DungeonTheme theme;
	public final Cover cover;
	public final List<BlockState> strata;
	public final BlockState peak;
	/**
	 * This field may be null; read it through `groundOr` rather than directly.
	 */
	public final DungeonTheme.Ground ground;
	/**
	 * The weights in this list are summed by `pickVegetation`, so only their ratios matter.
	 */
	public final List<Veg> vegetation;

	Landscape(DungeonTheme theme, Cover cover, List<BlockState> strata, BlockState peak, DungeonTheme.Ground ground, List<Veg> vegetation) {
		this.theme = theme;
		this.cover = cover;
		this.strata = strata;
		this.peak = peak;
		this.ground = ground;
		this.vegetation = vegetation;
	}

	/**
	 * Only default block states are used, so covers never carry custom properties.
	 */
	private static Cover cover(Block top, Block soil) {
		return new Cover(top.defaultBlockState(), soil.defaultBlockState());
	}

	/**
	 * The argument order (surface, soil, patch) is passed straight through to the `Ground`
	 * constructor in the same order.
	 */
	private static DungeonTheme.Ground ground(Block surface, Block soil, Block patch) {
		return new DungeonTheme.Ground(surface.defaultBlockState(), soil.defaultBlockState(), patch.defaultBlockState());
	}

	// Loose surface plants for the landscape: an empty list where nothing grows,
	// null for landscapes without a dedicated set.
	List<BlockState> plants() {
		// The switch covers every constant with no default branch, so adding a preset without a
		// case here fails to compile. Some blocks appear twice in a list (leaf litter, pink
		// petals, pale moss carpet), so any uniform pick from that list favours them.
		return switch (this) {
			case TAIGA, FROST_FOREST, ICE_SPIKES, JUNGLE -> null;
			case AUTUMN -> List.of(Blocks.SHORT_GRASS.defaultBlockState(), Blocks.LEAF_LITTER.defaultBlockState(),
					Blocks.LEAF_LITTER.defaultBlockState(), Blocks.FERN.defaultBlockState(), Blocks.BUSH.defaultBlockState());
			case DUNES, CANYON -> List.of(Blocks.DEAD_BUSH.defaultBlockState(), Blocks.SHORT_DRY_GRASS.defaultBlockState());
			case EMBER_GROVE -> List.of(Blocks.CRIMSON_ROOTS.defaultBlockState(), Blocks.CRIMSON_FUNGUS.defaultBlockState(), Blocks.NETHER_SPROUTS.defaultBlockState());
			case SCULK_DEPTHS -> List.of(Blocks.WARPED_ROOTS.defaultBlockState(), Blocks.WARPED_FUNGUS.defaultBlockState(), Blocks.NETHER_SPROUTS.defaultBlockState());
			case BLOSSOM -> List.of(Blocks.SHORT_GRASS.defaultBlockState(), Blocks.PINK_PETALS.defaultBlockState(),
					Blocks.PINK_PETALS.defaultBlockState(), Blocks.WILDFLOWERS.defaultBlockState());
			case PALE_WOODS -> List.of(Blocks.PALE_MOSS_CARPET.defaultBlockState(), Blocks.CLOSED_EYEBLOSSOM.defaultBlockState(),
					Blocks.PALE_MOSS_CARPET.defaultBlockState());
			case BASALT_FIELDS -> List.of();
		};
	}

	/**
	 * Shorthand for entries without a base block; base is always null here.
	 */
	private static Veg veg(String feature, int weight, int radius) {
		return new Veg(feature, weight, radius, null);
	}

	/**
	 * The result is null only when this preset has no override and the fallback is also null.
	 */
	public DungeonTheme.Ground groundOr(DungeonTheme.Ground fallback) {
		return ground != null ? ground : fallback;
	}

	public Identifier biome() {
		// The path is "gate/" plus the lowercased name, e.g. EMBER_GROVE gives "gate/ember_grove".
		// Locale.ROOT keeps the lowercasing independent of the server's locale.
		return SoloMiningMod.id("gate/" + name().toLowerCase(Locale.ROOT));
	}

	public Component display() {
		// For example, PALE_WOODS yields the key "solomining.landscape.pale_woods".
		return Component.translatable("solomining.landscape." + name().toLowerCase(Locale.ROOT));
	}

	// Vegetation density: forested landscapes are dense, arid and volcanic ones sparse.
	double density() {
		// Like `plants`, this switch is exhaustive, so every new constant must be given a density.
		return switch (this) {
			case TAIGA, AUTUMN -> 0.011;
			case JUNGLE -> 0.015;
			case FROST_FOREST -> 0.007;
			case BLOSSOM -> 0.009;
			case PALE_WOODS -> 0.008;
			case ICE_SPIKES -> 0.0035;
			case EMBER_GROVE -> 0.0045;
			case SCULK_DEPTHS -> 0.0045;
			case BASALT_FIELDS -> 0.003;
			case CANYON -> 0.0005;
			case DUNES -> 0.0007;
		};
	}

	// Weighted pick of one vegetation entry for a single scatter roll — null only
	// if the landscape grows nothing at all.
	Veg pickVegetation(Random random) {
		// The roll is drawn from 0 to total minus 1, and each entry's weight is subtracted until
		// the roll goes negative. For TAIGA (6, 4, 2, 2, 2, 1, total 17), a roll of 7 becomes 1
		// after spruce and -3 after pine, so pine is chosen. A roll of 16 runs through every entry
		// and lands on huge_brown_mushroom.
		int total = 0;
		for (Veg veg : vegetation) total += veg.weight();
		// This guard is required because `Random.nextInt` throws on a bound of zero or less, for
		// example with an empty list.
		if (total <= 0) return null;
		int roll = random.nextInt(total);
		for (Veg veg : vegetation) {
			roll -= veg.weight();
			if (roll < 0) return veg;
		}
		return vegetation.get(vegetation.size() - 1);
	}

	// The landscape a gate of this theme generates with, chosen by a hash of the
	// seed. A configured forced landscape wins if it belongs to the theme.
	public static Landscape of(DungeonTheme theme, long seed) {
		// A null or unmatched config value never equals any constant's name, so selection falls
		// through to the seeded pick.
		String forced = SoloMiningConfig.INSTANCE.forcedLandscape;
		for (Landscape landscape : values()) {
			// The forced name is ignored when it belongs to a different theme, so a single
			// override cannot put a preset on the wrong theme.
			if (landscape.theme == theme && landscape.name().equalsIgnoreCase(forced)) {
				return landscape;
			}
		}
		List<Landscape> options = new ArrayList<>();
		for (Landscape landscape : values()) {
			if (landscape.theme == theme) {
				options.add(landscape);
			}
		}
		// This returns TAIGA only for a theme that has no preset at all.
		if (options.isEmpty()) {
			return TAIGA;
		}
		// The seed is multiplied by a fixed constant and folded to an int, so seeds that lie close
		// together are spread across the options. `floorMod` keeps the index non-negative even
		// when the hash is negative. With two options the index is 0 or 1, and the same seed
		// always yields the same preset.
		return options.get(Math.floorMod(Long.hashCode(seed * -7046029254386353131L), options.size()));
	}
}
