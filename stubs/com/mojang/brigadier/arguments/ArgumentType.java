// Stand-in for Brigadier: how an argument is read from the command line.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Returns where the argument starting at start ends. */
    int parse(String input, int start);
}
