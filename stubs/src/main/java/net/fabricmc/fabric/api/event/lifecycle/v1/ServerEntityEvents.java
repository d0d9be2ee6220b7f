/* Stand-in for Fabric API's ServerEntityEvents: fired when an entity is added to a server level. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, world) -> {
        for (Load listener : listeners) {
            listener.onLoad(entity, world);
        }
    });

    /** The world is passed as Level (a server level at run time). */
    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, Level world);
    }
}
