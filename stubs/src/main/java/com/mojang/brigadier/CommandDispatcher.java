/* Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a line and runs its command. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line against the tree (literals before arguments) and runs the reached node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parse(root, reader, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        int separator = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    reader.getString(), separator);
            }
            reader.skip();
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(source)) {
                return parse(child, reader, source, arguments);
            }
        }
        CommandSyntaxException failure = null;
        // The first argument child that parses wins; Brigadier tries them all and keeps the best
        // parse.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Object value;
            try {
                value = child.getType().parse(reader);
            } catch (CommandSyntaxException e) {
                failure = e;
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                failure = new CommandSyntaxException(
                    "Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                continue;
            }
            arguments.put(child.getName(), value);
            return parse(child, reader, source, arguments);
        }
        // The last failure is thrown; Brigadier throws a failure as itself only when it is the
        // only one, and otherwise throws a general incorrect-argument error.
        if (failure != null) {
            throw failure;
        }
        if (node == root) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader.getString(), start);
        }
        throw new CommandSyntaxException("Incorrect argument for command", reader.getString(), separator);
    }
}
