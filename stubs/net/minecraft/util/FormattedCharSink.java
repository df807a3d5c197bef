// Stand-in for Minecraft's FormattedCharSink (the game cannot be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

// Receives the characters of a FormattedCharSequence; false stops the walk.
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
