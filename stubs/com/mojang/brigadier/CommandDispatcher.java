// Stand-in for Brigadier's CommandDispatcher (Brigadier cannot be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

// Holds the command tree; execute() walks it word by word (words split on spaces) and runs the command reached.
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    // One way down the tree: the node reached and the arguments read, or the error that stopped it at errorAt.
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error, int errorAt) {
        // Complete and runnable beats complete without a command, which beats any error; later errors beat earlier ones.
        long rank() {
            if (error != null) return errorAt;
            return node.getCommand() != null ? Long.MAX_VALUE : Long.MAX_VALUE - 1;
        }
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Input without the leading slash, e.g. "hp status".
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, input, 0, new HashMap<>(), source);
        if (parse.error() != null) throw parse.error();
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return parse.node().getCommand().run(new CommandContext<>(source, input, parse.arguments()));
    }

    // Tries each relevant child the source may use at the cursor and keeps the best way through.
    private Parse<S> parse(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments, S source) {
        if (cursor >= input.length()) return new Parse<>(node, arguments, null, cursor);
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(input, cursor)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input, cursor);
            Map<String, Object> read = new HashMap<>(arguments);
            Parse<S> attempt;
            try {
                child.parse(reader, read);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected a space after the argument", input, reader.getCursor());
                    }
                    reader.skip();
                }
                attempt = parse(child, input, reader.getCursor(), read, source);
            } catch (CommandSyntaxException e) {
                attempt = new Parse<>(child, read, e, cursor);
            }
            // A later child replaces the best only with a strictly higher rank, and that rank
            // checks whether a command is attached. Brigadier instead sorts tries by whether they
            // read the whole input and then by whether they failed.
            if (best == null || attempt.rank() > best.rank()) best = attempt;
        }
        if (best != null) return best;
        // Nothing fits the next word: point just after it.
        int end = input.indexOf(' ', cursor);
        String message = node == root ? "Unknown or incomplete command" : "Incorrect argument for command";
        return new Parse<>(node, arguments, new CommandSyntaxException(message, input, end < 0 ? input.length() : end), cursor);
    }
}
