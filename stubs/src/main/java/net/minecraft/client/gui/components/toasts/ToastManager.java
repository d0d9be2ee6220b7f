/*
 * Stand-in for Minecraft's ToastManager: keeps the live toasts. A new toast, and a live toast whose
 * text changed, is printed as one line "[toast] title — message"; a toast that asks to hide is dropped.
 */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final Minecraft minecraft;
    /** Live toasts and the text last printed for each (null: not printed yet). */
    private final Map<Toast, String> toasts = new LinkedHashMap<>();

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }

    /** The live toast of that class with that token, or null. */
    public <T extends Toast> T getToast(Class<T> type, Object token) {
        showChanges();
        for (Toast toast : toasts.keySet()) {
            if (type.isInstance(toast) && Objects.equals(token, toast.getToken())) {
                return type.cast(toast);
            }
        }
        return null;
    }

    public void addToast(Toast toast) {
        toasts.put(toast, null);
        showChanges();
    }

    /** Updates every live toast, drops the hidden ones and prints those that are new or changed. */
    public void showChanges() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Toast, String>> iterator = toasts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Toast, String> entry = iterator.next();
            Toast toast = entry.getKey();
            toast.update(this, now);
            if (toast.getWantedVisibility() == Toast.Visibility.HIDE) {
                iterator.remove();
                continue;
            }
            String text = textOf(toast, now);
            if (!text.equals(entry.getValue())) {
                entry.setValue(text);
                System.out.println("[toast] " + text);
            }
        }
    }

    private String textOf(Toast toast, long now) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(toast.width(), toast.height(), false);
        toast.extractRenderState(graphics, minecraft.font, now);
        List<String> texts = new ArrayList<>(graphics.texts());
        if (texts.isEmpty()) {
            return "";
        }
        String title = texts.remove(0);
        return texts.isEmpty() ? title : title + " — " + String.join(" ", texts);
    }
}
