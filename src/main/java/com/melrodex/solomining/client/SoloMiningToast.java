/*
 * Toast that lays out a one-line title and up to four wrapped message lines in a box sized to its
 * text. set stores new text, redoes the layout and flags a change. update redoes the layout when
 * the GUI-scaled width changes and restarts the display timer after a change, so a toast reused
 * for a new message stays up for a full period again. Its token lets callers find and reuse the
 * live toast for a given kind.
 */
package com.melrodex.solomining.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Toast with a single title line above up to four wrapped message lines.
 */
public final class SoloMiningToast implements Toast {
    private static final Identifier BACKGROUND_SPRITE = Identifier.withDefaultNamespace("toast/system");

    private static final int MAX_WIDTH = 200;
    private static final int MIN_WIDTH = 120;
    private static final int SCREEN_MARGIN = 8;
    private static final int MARGIN_LEFT = 18;
    private static final int MARGIN_RIGHT = 12;
    private static final int LINE_HEIGHT = 12;
    private static final int MAX_LINES = 4;
    private static final long DISPLAY_TIME_MS = 5000L;

    private static final int TITLE_COLOR = 0xFFFFFF00;
    private static final int MESSAGE_COLOR = 0xFFFFFFFF;

    /**
     * Key the toast manager uses to look up this toast, so a second toast with the same token is
     * found instead of added.
     */
    private final Object token;
    private Component title;
    private Component message;
    private FormattedCharSequence titleLine;
    private List<FormattedCharSequence> lines = List.of();
    private int width;
    private int layoutForScreenWidth = -1;
    private long lastChanged;
    /**
     * Starts true so that the first update stamps lastChanged with the manager's clock.
     */
    private boolean changed = true;
    private Toast.Visibility wantedVisibility = Toast.Visibility.SHOW;

    SoloMiningToast(Object token, Font font, int screenWidth, Component title, Component message) {
        this.token = token;
        set(font, screenWidth, title, message);
    }

    void set(Font font, int screenWidth, Component title, Component message) {
        this.title = title;
        this.message = message;
        this.changed = true;
        layout(font, screenWidth);
    }

    private void layout(Font font, int screenWidth) {
        this.layoutForScreenWidth = screenWidth;

        // The box limit is 200 px or the screen width minus 8, whichever is smaller. On a screen 8
        // px wide or less it falls back to the screen width, and never below 1.
        int maxBox = Math.min(MAX_WIDTH, screenWidth - SCREEN_MARGIN);
        if (maxBox <= 0) {
            maxBox = Math.max(1, screenWidth);
        }
        // The text area leaves 30 px for margins but never drops below 20 px, even when that
        // overflows a tiny box.
        int maxText = Math.max(20, maxBox - MARGIN_LEFT - MARGIN_RIGHT);

        titleLine = firstLine(font, title, maxText);
        lines = wrap(font, message, maxText);

        int content = titleLine == null ? 0 : font.width(titleLine);
        for (FormattedCharSequence line : lines) {
            content = Math.max(content, font.width(line));
        }
        int wanted = MARGIN_LEFT + content + MARGIN_RIGHT;
        // Width is the text width plus margins, held between 120 and the box limit. On a 320 px
        // screen, 50 or 90 px of text gives 120, and 170 px or more gives 200. When the limit is
        // under 120, the limit wins.
        this.width = Math.max(Math.min(MIN_WIDTH, maxBox), Math.min(maxBox, wanted));
    }

    private static FormattedCharSequence firstLine(Font font, Component text, int maxText) {
        if (text == null) {
            return null;
        }
        // Only the first wrapped line of the title is kept; the rest is dropped.
        List<FormattedCharSequence> split = font.split(text, maxText);
        return split.isEmpty() ? null : split.get(0);
    }

    private static List<FormattedCharSequence> wrap(Font font, Component message, int maxText) {
        if (message == null) {
            return List.of();
        }
        List<FormattedCharSequence> split = font.split(message, maxText);
        if (split.size() <= MAX_LINES) {
            return split;
        }
        // Lines beyond the fourth are dropped without an ellipsis.
        return new ArrayList<>(split.subList(0, MAX_LINES));
    }

    @Override
    public Object getToken() {
        return token;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        // The toast is 32 px high with no message lines and 68 px with four.
        return 20 + Math.max(1, lines.size()) * LINE_HEIGHT;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return wantedVisibility;
    }

    @Override
    public void update(ToastManager manager, long time) {
        int screenWidth = manager.getMinecraft().getWindow().getGuiScaledWidth();
        // Wraps the text again when a window resize or GUI scale change alters the scaled width.
        if (screenWidth != layoutForScreenWidth) {
            layout(manager.getMinecraft().font, screenWidth);
        }
        if (changed) {
            lastChanged = time;
            changed = false;
        }
        // A notification-time multiplier of 2 keeps the toast visible for 10 s after its last
        // change.
        double displayTime = DISPLAY_TIME_MS * manager.getNotificationDisplayTimeMultiplier();
        wantedVisibility = time - lastChanged < displayTime ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long time) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND_SPRITE, 0, 0, width(), height());
        // Without a title line only the background is drawn, even when message lines exist.
        if (titleLine == null) {
            return;
        }
        if (lines.isEmpty()) {
            // A lone title is drawn at y 12 in the 32-px box. With a message, the title moves to y
            // 7 and the lines start at y 18, spaced 12 px apart.
            graphics.text(font, titleLine, MARGIN_LEFT, 12, TITLE_COLOR, false);
            return;
        }
        graphics.text(font, titleLine, MARGIN_LEFT, 7, TITLE_COLOR, false);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), MARGIN_LEFT, 7 + 11 + i * LINE_HEIGHT, MESSAGE_COLOR, false);
        }
    }
}
