// Stand-in for Brigadier: a single word (letters, digits, _ - . +) or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Returns only where the argument ends, unlike Brigadier, whose parse reads a StringReader and
     * returns the parsed String.
     */
    @Override
    public int parse(String input, int start) {
        if (greedy) return input.length();
        int end = start;
        while (end < input.length() && isWordChar(input.charAt(end))) end++;
        return end;
    }

    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
