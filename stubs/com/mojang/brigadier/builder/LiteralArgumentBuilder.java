// Stand-in for Brigadier: a node matched by a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;

/**
 * Here the builder itself matches its word against the input, unlike Brigadier, where the built
 * LiteralCommandNode does the parsing.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public int parse(String input, int start, CommandContext<S> context) {
        int end = start + literal.length();
        boolean matches = input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ');
        return matches ? end : -1;
    }
}
