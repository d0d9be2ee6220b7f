/* Stand-in for Minecraft's Enchantment: a named enchantment with its highest level, registered with its tags. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;

/**
 * Holds only a maximum level, unlike Minecraft's Enchantment, which also carries a description,
 * costs, slots and effects and is loaded from data packs rather than registered in code as
 * bootstrap does here.
 */
public final class Enchantment {
    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Registers a set of vanilla enchantments under minecraft: ids into the enchantment registry and
     * puts them in the tags the mod reads (Items' class init calls this).
     */
    public static void bootstrap() {
        Registry<Enchantment> registry = BuiltInRegistries.lookup(Registries.ENCHANTMENT);
        TagKey<Enchantment> table = EnchantmentTags.IN_ENCHANTING_TABLE;
        TagKey<Enchantment> loot = EnchantmentTags.ON_RANDOM_LOOT;
        TagKey<Enchantment> curse = EnchantmentTags.CURSE;
        register(registry, "protection", 4, table, loot);
        register(registry, "fire_protection", 4, table, loot);
        register(registry, "feather_falling", 4, table, loot);
        register(registry, "sharpness", 5, table, loot);
        register(registry, "smite", 5, table, loot);
        register(registry, "knockback", 2, table, loot);
        register(registry, "fire_aspect", 2, table, loot);
        register(registry, "looting", 3, table, loot);
        register(registry, "efficiency", 5, table, loot);
        register(registry, "fortune", 3, table, loot);
        register(registry, "unbreaking", 3, table, loot);
        register(registry, "power", 5, table, loot);
        register(registry, "infinity", 1, table, loot);
        register(registry, "mending", 1, loot);
        register(registry, "binding_curse", 1, loot, curse);
        register(registry, "vanishing_curse", 1, loot, curse);
    }

    @SafeVarargs
    private static void register(Registry<Enchantment> registry, String path, int maxLevel, TagKey<Enchantment>... tags) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Registry.register(registry, id, new Enchantment(maxLevel));
        for (TagKey<Enchantment> tag : tags) {
            registry.addToTag(tag, id);
        }
    }
}
