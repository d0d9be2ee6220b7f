/* Stand-in for Minecraft's EntityRendererProvider: creates the renderer of one entity type. */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<? super T, ?> create(Context context);

    /** What a renderer is created with; the stand-in renderers need nothing from it. */
    final class Context {
    }
}
