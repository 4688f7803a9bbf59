// Stand-in for Mojang's Brigadier (not served by any registry here): turns one word (or, if greedy, the rest of the line) into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Brigadier parses from a StringReader, not a String.
     */
    T parse(String text) throws CommandSyntaxException;

    default boolean greedy() { return false; }
}
