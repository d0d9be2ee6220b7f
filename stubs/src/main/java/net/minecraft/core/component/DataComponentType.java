/* Stand-in for Minecraft's DataComponentType: a typed key for one piece of data stored on an item stack. */
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
