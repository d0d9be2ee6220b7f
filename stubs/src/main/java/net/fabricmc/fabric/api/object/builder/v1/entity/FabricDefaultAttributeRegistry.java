/* Stand-in for Fabric API's FabricDefaultAttributeRegistry: default attributes per entity type, applied when an entity is created. */
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> DEFAULTS = new HashMap<>();

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        DEFAULTS.put(type, builder.build());
    }

    /** The attributes registered for the type, or null when none were. */
    public static AttributeSupplier get(EntityType<?> type) {
        return DEFAULTS.get(type);
    }
}
