/* Stand-in for Minecraft's GameRules: the rule values the server holds, read by key. */
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<Boolean> KEEP_INVENTORY = new Key<>("keepInventory", false);

    private final Map<Key<?>, Object> values = new HashMap<>();

    /** The stored value, or the rule's default when none was set. */
    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        Object value = values.get(key);
        return value != null ? (T) value : key.defaultValue();
    }

    /** A rule name with its default value. */
    public record Key<T>(String name, T defaultValue) {
    }
}
