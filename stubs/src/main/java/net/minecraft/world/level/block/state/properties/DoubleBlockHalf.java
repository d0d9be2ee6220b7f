/* Stand-in for Minecraft's DoubleBlockHalf: which half of a two-block-tall plant a block is. */
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    LOWER,
    UPPER
}
