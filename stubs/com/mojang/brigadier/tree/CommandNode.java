// Stand-in for Brigadier's command nodes: one class for the root, literal and argument nodes.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    /** Null for the root and for literal nodes. */
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }

    /** A live view: removing from it removes the child. */
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public void addChild(CommandNode<S> node) { children.put(node.name, node); }

    /** Children a source may use, literals before arguments. */
    public List<CommandNode<S>> usableChildren(S source) {
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : children.values()) if (c.type == null && c.canUse(source)) out.add(c);
        for (CommandNode<S> c : children.values()) if (c.type != null && c.canUse(source)) out.add(c);
        return out;
    }

    /** Consumes this node's part of the input; a literal must match a whole word. */
    public boolean parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        if (type == null) return reader.readUnquotedString().equals(name);
        context.putArgument(name, type.parse(reader));
        return true;
    }

    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (type == null) {
            if (name.startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) builder.suggest(name);
        } else if (suggestions != null) {
            suggestions.getSuggestions(context, builder);
        }
    }
}
