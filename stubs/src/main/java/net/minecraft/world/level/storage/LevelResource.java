/* Stand-in for Minecraft's LevelResource: a named folder inside the world folder. */
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource DATA = new LevelResource("data");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** The folder name relative to the world folder. */
    public String getId() {
        return id;
    }
}
