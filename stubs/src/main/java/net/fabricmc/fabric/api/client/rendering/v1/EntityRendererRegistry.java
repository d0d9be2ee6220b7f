/* Stand-in for Fabric API's EntityRendererRegistry: creates and keeps one renderer per entity type. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, Object> RENDERERS = new HashMap<>();
    private static int created;

    /** Creates the renderer right away (its model with it) and keeps it for the type. */
    public static <E extends Entity> void register(EntityType<? extends E> entityType,
                                                   EntityRendererProvider<E> provider) {
        RENDERERS.put(entityType, provider.create(new EntityRendererProvider.Context()));
        created++;
    }

    /** How many renderers were created so far. */
    public static int created() {
        return created;
    }

    /** The renderer created for the type, or null. */
    public static Object get(EntityType<?> entityType) {
        return RENDERERS.get(entityType);
    }
}
