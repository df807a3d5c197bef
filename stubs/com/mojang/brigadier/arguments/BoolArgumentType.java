// Stand-in for Brigadier's BoolArgumentType (Brigadier cannot be had here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier's reader also accepts a quoted "true" or "false" and moves the cursor back to
        // the word's start before throwing; this stub does neither.
        String word = reader.readUnquotedString();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        throw new CommandSyntaxException(word.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + word + "'", reader.getString(), start);
    }
}
