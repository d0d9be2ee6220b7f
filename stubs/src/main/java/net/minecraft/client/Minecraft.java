/*
 * Stand-in for Minecraft's client: one object with the GUI (toasts, chat), a font, a window size,
 * and the player and level the host points it at. execute runs a task at once.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public LocalPlayer player;
    public Level level;
    private final Window window = new Window(427, 240);

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** Runs the task now (the host has one thread), then prints toasts it added or changed. */
    public void execute(Runnable task) {
        task.run();
        gui.toastManager().showChanges();
    }

    /** Host: makes the client follow this player and its current level; null disconnects. */
    public void setPlayer(Entity source) {
        this.player = source == null ? null : new LocalPlayer(source);
        this.level = source == null ? null : source.level();
    }

    /** The in-game GUI: toasts and the HUD. */
    public static final class Gui {
        public final Hud hud = new Hud();
        private final ToastManager toastManager;

        Gui(Minecraft minecraft) {
            this.toastManager = new ToastManager(minecraft);
        }

        public ToastManager toastManager() {
            return toastManager;
        }
    }

    /** The HUD; the host may hide it. */
    public static final class Hud {
        public boolean hidden;
        private final Chat chat = new Chat();

        public boolean isHidden() {
            return hidden;
        }

        public Chat getChat() {
            return chat;
        }
    }

    /** The chat box: every message prints one line. */
    public static final class Chat {
        public void addClientSystemMessage(Component message) {
            System.out.println("[client chat] " + message.getString());
        }
    }

    /** The window, by its GUI-scaled size. */
    public static final class Window {
        private final int guiScaledWidth;
        private final int guiScaledHeight;

        Window(int guiScaledWidth, int guiScaledHeight) {
            this.guiScaledWidth = guiScaledWidth;
            this.guiScaledHeight = guiScaledHeight;
        }

        public int getGuiScaledWidth() {
            return guiScaledWidth;
        }

        public int getGuiScaledHeight() {
            return guiScaledHeight;
        }
    }
}
