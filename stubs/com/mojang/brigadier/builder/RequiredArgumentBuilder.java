// Stand-in for Brigadier: a node that takes an argument of its type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public int parse(String input, int start, CommandContext<S> context) {
        int end = type.parse(input, start);
        if (end <= start || (end < input.length() && input.charAt(end) != ' ')) return -1;
        // The raw substring is stored whatever T is, unlike Brigadier, which stores the value the
        // argument type parsed.
        context.putArgument(name, input.substring(start, end));
        return end;
    }
}
