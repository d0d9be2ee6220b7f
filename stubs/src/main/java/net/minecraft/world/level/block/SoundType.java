/* Stand-in for Minecraft's SoundType: the named sound set of a block (not kept: no block sounds play here). */
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
