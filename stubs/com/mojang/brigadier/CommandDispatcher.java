// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs a typed
// line, and answers suggestions for a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace: " + input);
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            // The first usable child that parses wins, in list order, whereas real Brigadier
            // parses each candidate and keeps the best result.
            for (CommandNode<S> child : node.usableChildren(source)) {
                reader.setCursor(start);
                try {
                    if (child.parse(reader, context)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(context);
    }

    /** Suggestions for the last, possibly empty, word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        int start = 0;
        try {
            for (int space = input.indexOf(' '); space >= 0; space = input.indexOf(' ', start)) {
                CommandNode<S> next = null;
                for (CommandNode<S> child : node.usableChildren(source)) {
                    reader.setCursor(start);
                    try {
                        // A greedy argument consumes the rest of the line, so it never stops at a
                        // space and this stub returns no suggestions. Real Brigadier suggests from
                        // that argument's start.
                        if (child.parse(reader, context) && reader.getCursor() == space) {
                            next = child;
                            break;
                        }
                    } catch (CommandSyntaxException ignored) {
                        // try the next child
                    }
                }
                if (next == null) return CompletableFuture.completedFuture(new Suggestions(List.of()));
                node = next;
                start = space + 1;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            for (CommandNode<S> child : node.usableChildren(source)) child.listSuggestions(context, builder);
            return builder.buildFuture();
        } catch (CommandSyntaxException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
