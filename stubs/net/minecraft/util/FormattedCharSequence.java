// Stand-in for Minecraft's FormattedCharSequence (the game cannot be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

// A line of text ready to draw, handed out one code point at a time.
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    // A line of plain text; the walk stops early when the sink answers false.
    static FormattedCharSequence of(String text) {
        return sink -> {
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                if (!sink.accept(i, Style.EMPTY, text.codePointAt(i))) return false;
            }
            return true;
        };
    }

    // The plain text, which fonts measure and GuiGraphics records.
    default String text() {
        StringBuilder out = new StringBuilder();
        accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
