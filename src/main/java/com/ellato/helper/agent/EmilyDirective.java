/*
 * Holds a command split into verb, target, amount and extra text, with every field normalised at
 * construction so none is ever null. It offers checks and formatting on that verb, and can read
 * three integer coordinates from the extra text.
 */
package com.ellato.helper.agent;

import java.util.Locale;

/** A parsed command: a verb with an optional target, amount and extra text. */
public record EmilyDirective(String verb, String target, int amount, String extra) {
    /**
     * Null strings become empty. Only the verb is lowercased, and a negative amount becomes 0.
     */
    public EmilyDirective {
        String safeVerb = verb == null ? "" : verb.trim().toLowerCase(java.util.Locale.ROOT);
        String safeTarget = target == null ? "" : target.trim();
        String safeExtra = extra == null ? "" : extra.trim();
        if (amount < 0) amount = 0;
        verb = safeVerb;
        target = safeTarget;
        extra = safeExtra;
    }

    public EmilyDirective(String verb, String target) {
        this(verb, target, 0, "");
    }

    public EmilyDirective(String verb) {
        this(verb, "", 0, "");
    }

    /**
     * This is an exact match against the lowercased verb, so `wanted` must itself be lowercase.
     */
    public boolean is(String wanted) {
        return verb.equals(wanted);
    }

    /**
     * For example, verb "mine", target "iron", amount 5 and extra "near base" give "mine iron x5
     * (near base)".
     */
    public String describe() {
        StringBuilder out = new StringBuilder(verb);
        if (!target.isBlank()) out.append(' ').append(target);
        if (amount > 0) out.append(" x").append(amount);
        if (!extra.isBlank()) out.append(" (").append(extra).append(')');
        return out.toString();
    }

    /**
     * Commas count as spaces, so "10, 64,-3" gives [10, 64, -3]. Tokens after the third are
     * ignored. The result is null when there are fewer than three tokens or one of the first three
     * is not an integer.
     */
    public int[] coordinates() {
        String clean = extra.replace(',', ' ').trim();
        if (clean.isEmpty()) return null;
        String[] parts = clean.split("\\s+");
        if (parts.length < 3) return null;
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
