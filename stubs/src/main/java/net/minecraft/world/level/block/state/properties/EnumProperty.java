/* Stand-in for Minecraft's EnumProperty: a block state property holding one constant of an enum. */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, T[] values) {
        super(name, Arrays.asList(values));
    }

    /** Every constant of the enum is allowed. */
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type.getEnumConstants());
    }

    /** Only the given constants are allowed; the first is the value of a fresh state. */
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, values);
    }
}
