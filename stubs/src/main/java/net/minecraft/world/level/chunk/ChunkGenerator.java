/* Stand-in for Minecraft's ChunkGenerator: the generator a level hands to feature placement (levels start empty; the host lays the flat overworld). */
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
