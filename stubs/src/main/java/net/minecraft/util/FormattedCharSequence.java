/* Stand-in for Minecraft's FormattedCharSequence: one line of laid-out text (here: its plain string). */
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of this line. */
    String getString();

    static FormattedCharSequence forText(String text) {
        return () -> text;
    }
}
