// Stand-in for Minecraft's Component (the game cannot be had here).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

// A piece of chat text: literal or translated, styled, with appended siblings.
public interface Component {
    // The plain text with translations resolved, siblings included.
    String getString();

    MutableComponent copy();

    /**
     * Plain text only, with styles dropped; the game builds this through Language and keeps each
     * run's style.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.of(getString());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
