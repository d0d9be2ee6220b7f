/* Stand-in for Minecraft's BossEvent: the stored state of one boss bar (name, progress, color). */
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;

    /**
     * Drops the id and overlay, which Minecraft's BossEvent keeps and returns.
     */
    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public enum BossBarColor {
        BLUE, RED, GREEN, YELLOW, PURPLE
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
