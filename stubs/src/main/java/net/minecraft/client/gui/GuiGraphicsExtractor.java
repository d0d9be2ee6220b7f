/*
 * Stand-in for Minecraft's GuiGraphicsExtractor: the GUI drawing surface. Every draw call prints one
 * "[draw] ..." line (unless made quiet) and the texts drawn are kept, in order, for texts().
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final boolean print;
    private final List<String> texts = new ArrayList<>();

    /** A surface of the given GUI-scaled size that prints its draw calls. */
    public GuiGraphicsExtractor(int width, int height) {
        this(width, height, true);
    }

    public GuiGraphicsExtractor(int width, int height, boolean print) {
        this.width = width;
        this.height = height;
        this.print = print;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** The strings drawn so far, in drawing order. */
    public List<String> texts() {
        return Collections.unmodifiableList(texts);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        draw("fill " + x1 + "," + y1 + "," + x2 + "," + y2 + " " + color(color));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        draw("gradient " + x1 + "," + y1 + "," + x2 + "," + y2 + " " + color(colorTop) + " to " + color(colorBottom));
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        draw("hline " + x1 + ".." + x2 + " at y " + y + " " + color(color));
    }

    public void blitSprite(String pipeline, Identifier sprite, int x, int y, int width, int height) {
        draw("sprite " + sprite + " (" + pipeline + ") at " + x + "," + y + " size " + width + "x" + height);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(text.getString(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(text.getString(), x, y, color, shadow);
    }

    /** Draws the text with its middle at x. */
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(text.getString(), x - font.width(text) / 2, y, color, true);
    }

    private void text(String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        draw("text \"" + text + "\" at " + x + "," + y + " " + color(color) + (shadow ? " shadow" : ""));
    }

    private void draw(String line) {
        if (print) {
            System.out.println("[draw] " + line);
        }
    }

    private static String color(int argb) {
        return String.format("#%08X", argb);
    }
}
