/* Stand-in for Minecraft's Component: chat text, literal or translatable, with style and siblings. */
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(false, text, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(true, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(true, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text: translations resolved through the en_us lang files, siblings appended. */
    String getString();

    /** A copy with the same contents, style and siblings, which can be changed on its own. */
    MutableComponent copy();
}
