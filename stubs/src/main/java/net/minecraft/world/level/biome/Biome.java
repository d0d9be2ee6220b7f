/* Stand-in for Minecraft's Biome: a registry value that a level cell points to (no climate or features). */
package net.minecraft.world.level.biome;

public class Biome {
}
