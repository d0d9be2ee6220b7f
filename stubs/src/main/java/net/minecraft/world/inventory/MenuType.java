/* Stand-in for Minecraft's MenuType: the kind of a container window, here just its name (ChestMenu is given its row count). */
package net.minecraft.world.inventory;

public final class MenuType {
    public static final MenuType GENERIC_9x3 = new MenuType("generic_9x3", 3);
    public static final MenuType GENERIC_9x6 = new MenuType("generic_9x6", 6);

    private final String name;

    private MenuType(String name, int rows) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
