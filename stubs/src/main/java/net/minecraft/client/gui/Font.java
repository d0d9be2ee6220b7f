/* Stand-in for Minecraft's Font: every character is 6 pixels wide; split wraps text at spaces. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every code point counts as six pixels here, whereas Minecraft's Font measures each glyph's
     * own width.
     */
    public static final int CHAR_WIDTH = 6;

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(text.getString());
    }

    private static int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** Wraps the text into lines at most maxWidth wide, breaking at spaces (or inside over-long words). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        String string = text.getString();
        if (string.isEmpty()) {
            return lines;
        }
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : string.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(FormattedCharSequence.forText(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(FormattedCharSequence.forText(word.substring(0, maxChars)));
                    word = word.substring(maxChars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(FormattedCharSequence.forText(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forText(line.toString()));
        }
        return lines;
    }
}
