// Stand-in for Mojang's Brigadier (not served by any registry here): checked error for a line that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
