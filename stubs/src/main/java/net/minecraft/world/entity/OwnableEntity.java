/* Stand-in for Minecraft's OwnableEntity: an entity that may belong to another one (a tamed pet). */
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** The owner's UUID, or null when the entity has none. */
    UUID getOwnerReference();
}
