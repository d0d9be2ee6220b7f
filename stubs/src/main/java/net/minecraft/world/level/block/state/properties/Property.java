/* Stand-in for Minecraft's block state Property: a named key with a fixed list of allowed values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    /** The allowed values; the first one is the value of a fresh state. */
    public List<T> getPossibleValues() {
        return values;
    }

    /** How the value is written in a state's text form, e.g. "x" or "true". */
    public String getName(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase() : String.valueOf(value);
    }

    @Override
    public String toString() {
        return name + values;
    }
}
