/* Stand-in for Minecraft's LocalPlayer: the client's view of its player, read live from the server entity. */
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private final Entity source;

    public LocalPlayer(Entity source) {
        this.source = source;
    }

    /** True when this is the client's view of that server entity. */
    public boolean is(Entity entity) {
        return source == entity;
    }

    public double getX() {
        return source.getX();
    }

    public double getY() {
        return source.getY();
    }

    public double getZ() {
        return source.getZ();
    }

    public Vec3 getEyePosition() {
        return source.getEyePosition();
    }

    public Vec3 getLookAngle() {
        return source.getLookAngle();
    }
}
