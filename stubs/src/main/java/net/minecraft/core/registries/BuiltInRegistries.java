/* Stand-in for Minecraft's BuiltInRegistries: the static registries, plus a lookup of every registry by key. */
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = lookup(Registries.BLOCK);
    public static final Registry<Item> ITEM = lookup(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = lookup(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = lookup(Registries.SOUND_EVENT);
    public static final Registry<SimpleParticleType> PARTICLE_TYPE = lookup(Registries.PARTICLE_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = lookup(Registries.MOB_EFFECT);
    public static final Registry<Potion> POTION = lookup(Registries.POTION);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = lookup(Registries.CREATIVE_MODE_TAB);

    /**
     * The one registry for a key, created empty on first use; data-driven registries (enchantments,
     * biomes, features, loot tables, dimensions) live here too, filled by the host.
     */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key));
    }
}
