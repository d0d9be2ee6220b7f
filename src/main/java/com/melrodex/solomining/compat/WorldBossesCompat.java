/*
 * Tells whether an entity belongs to the boss mod by checking that its registered entity type id
 * starts with the worldbosses namespace.
 */
package com.melrodex.solomining.compat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

/** Optional World Bosses compatibility helper. */
public final class WorldBossesCompat {
    private static Boolean loaded;

    private WorldBossesCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("worldbosses");
        }
        return loaded;
    }

    public static boolean isWorldBossEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Works from the registry key alone and does not consult isLoaded(). The key is compared
        // by its string form, so worldbosses:varkhul passes.
        Object key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key != null && key.toString().startsWith("worldbosses:");
    }
}
