/* Stand-in for Minecraft's RegistryAccess: hands out the one registry for a key (all of them live in BuiltInRegistries). */
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    /** The only instance: every level and the server share the same registries. */
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
        return BuiltInRegistries.lookup(key);
    }
}
