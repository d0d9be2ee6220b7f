/* Stand-in for Minecraft's pointed-dripstone thickness: which segment of a speleothem a block is. */
package net.minecraft.world.level.block.state.properties;

public enum SpeleothemThickness {
    TIP
}
