// Stand-in for Brigadier: holds the command tree and runs a command line through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Each registered tree becomes its own root and the first matching root wins, unlike
     * Brigadier, which merges a literal of the same name and returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Walks the tree one space-separated argument at a time; the last node reached must be executable. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int cursor = 0;
        while (cursor < input.length()) {
            ArgumentBuilder<S, ?> next = null;
            int end = -1;
            for (ArgumentBuilder<S, ?> child : children) {
                end = child.parse(input, cursor, context);
                if (end >= 0) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException(node == null ? "Unknown command: " + input : "Incorrect argument for command at position " + cursor + ": " + input);
            }
            node = next;
            children = next.getChildren();
            cursor = end < input.length() ? end + 1 : end;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }
}
