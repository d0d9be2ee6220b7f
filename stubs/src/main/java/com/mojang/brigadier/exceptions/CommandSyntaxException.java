/* Stand-in for Brigadier's CommandSyntaxException: a parse or run error with the input and cursor it happened at. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** The input up to the error, like "...lot set 200<--[HERE]", or null without an input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(cursor, input.length());
        StringBuilder out = new StringBuilder();
        if (at > 10) {
            out.append("...");
        }
        out.append(input, Math.max(0, at - 10), at);
        out.append(input.substring(at));
        return out.append("<--[HERE]").toString();
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
