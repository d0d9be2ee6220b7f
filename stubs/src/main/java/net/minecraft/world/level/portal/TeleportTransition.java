/* Stand-in for Minecraft's TeleportTransition: where an entity goes (level, position, motion, rotation) and what runs after. */
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement,
                                 float yRot, float xRot, PostTeleportTransition postTeleportTransition) {

    /** Runs nothing after the move. */
    public static final PostTeleportTransition DO_NOTHING = entity -> { };

    /** Called with the moved entity once it stands at the target. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
