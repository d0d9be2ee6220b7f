/*
 * Supplies the block palette for a themed cave. forTheme picks a fixed set of block states for
 * each DungeonTheme, and the record carries them together with a key naming the style. Callers
 * must handle null in hanging and floorDecor, which some themes leave empty.
 */
package com.melrodex.solomining.dungeon;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SpeleothemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

/**
 * Blocksatz einer Hoehle je Dungeon-Thema: Wand, Wand-Variante, Boden, Licht sowie optional
 * Haengendes und Bodendeko (null = keines).
 */
public record CaveStyle(String key, BlockState wall, BlockState wallAlt, BlockState floor, BlockState light,
                        BlockState hanging, BlockState floorDecor) {

    /**
     * Each call creates a new record from default block states. Any theme not listed falls back to
     * the dripstone style.
     */
    public static CaveStyle forTheme(DungeonTheme theme) {
        return switch (theme) {
            case ICE_WASTELAND -> new CaveStyle("ice_grotto",
                    Blocks.PACKED_ICE.defaultBlockState(), Blocks.BLUE_ICE.defaultBlockState(),
                    Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(),
                    null, Blocks.SNOW.defaultBlockState());
            case SAND_TEMPLE -> new CaveStyle("forgotten_crypt",
                    Blocks.CUT_SANDSTONE.defaultBlockState(), Blocks.CHISELED_SANDSTONE.defaultBlockState(),
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState(), Blocks.OCHRE_FROGLIGHT.defaultBlockState(),
                    Blocks.COBWEB.defaultBlockState(), Blocks.DECORATED_POT.defaultBlockState());
            case VOLCANIC_DEPTHS -> new CaveStyle("lava_tube",
                    Blocks.BASALT.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState(),
                    Blocks.BLACKSTONE.defaultBlockState(), Blocks.SHROOMLIGHT.defaultBlockState(),
                    null, null);
            case OVERGROWN_RUIN -> new CaveStyle("root_grotto",
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Blocks.ROOTED_DIRT.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(), Blocks.OCHRE_FROGLIGHT.defaultBlockState(),
                    Blocks.HANGING_ROOTS.defaultBlockState(), Blocks.MOSS_CARPET.defaultBlockState());
            case ABYSSAL_VOID -> new CaveStyle("sculk_rift",
                    Blocks.SCULK.defaultBlockState(), Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(), Blocks.VERDANT_FROGLIGHT.defaultBlockState(),
                    Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), null);
            default -> new CaveStyle("dripstone_cave",
                    Blocks.DRIPSTONE_BLOCK.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
                    Blocks.DRIPSTONE_BLOCK.defaultBlockState(), Blocks.GLOWSTONE.defaultBlockState(),
                    Blocks.POINTED_DRIPSTONE.defaultBlockState().setValue(SpeleothemBlock.TIP_DIRECTION, Direction.DOWN)
                            .setValue(SpeleothemBlock.THICKNESS, SpeleothemThickness.TIP),
                    Blocks.POINTED_DRIPSTONE.defaultBlockState().setValue(SpeleothemBlock.TIP_DIRECTION, Direction.UP)
                            .setValue(SpeleothemBlock.THICKNESS, SpeleothemThickness.TIP));
        };
    }
}
