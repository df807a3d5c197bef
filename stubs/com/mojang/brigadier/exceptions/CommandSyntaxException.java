// Stand-in for Brigadier's CommandSyntaxException (Brigadier cannot be had here).
package com.mojang.brigadier.exceptions;

// Thrown for unknown commands and bad arguments; the message is shown to whoever typed it.
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    // Points at the place in the input, e.g. "Expected integer: hp xp <--[HERE]".
    public CommandSyntaxException(String message, String input, int position) {
        // Brigadier also adds " at position N", shows only the last ten characters before the
        // cursor, and clamps the position to the input length.
        super(message + ": " + input.substring(0, position) + "<--[HERE]");
    }
}
