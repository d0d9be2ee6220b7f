/* Stand-in for Minecraft's Potion: a named potion kind, registered in BuiltInRegistries.POTION. */
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    /** Registers the vanilla potions the mod names under minecraft: ids (Items' class init calls this). */
    public static void bootstrap() {
        register("strong_healing", "healing");
        register("long_strength", "strength");
        register("long_fire_resistance", "fire_resistance");
    }

    private static void register(String id, String name) {
        Registry.register(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(id), new Potion(name));
    }

    @Override
    public String toString() {
        return name;
    }
}
