/* Stand-in for Minecraft's Toast: a notification box the ToastManager updates and shows. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    /** Toasts of one class with equal tokens are the same toast for ToastManager.getToast. */
    Object getToken();

    int width();

    int height();

    Visibility getWantedVisibility();

    /** Called with the current time in milliseconds before the toast is shown. */
    void update(ToastManager manager, long time);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long time);

    enum Visibility {
        SHOW,
        HIDE
    }
}
