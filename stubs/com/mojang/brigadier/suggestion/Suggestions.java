// Stand-in for Brigadier's Suggestions (Brigadier cannot be had here).
package com.mojang.brigadier.suggestion;

import java.util.List;

// The completions offered for the word being typed.
public class Suggestions {
    /**
     * Plain strings here; Brigadier keeps Suggestion objects that carry the text range each one
     * replaces.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
