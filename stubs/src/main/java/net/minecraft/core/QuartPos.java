/* Stand-in for Minecraft's QuartPos: converts between quart (4-block biome cell) and block coordinates. */
package net.minecraft.core;

public final class QuartPos {
    public static int toBlock(int quart) {
        return quart << 2;
    }

}
