package com.ellato.helper.ai;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Single source of truth for Helper's mood palette.
 *
 * <p>The list is fixed in Java; unknown mood strings are normalised to {@link #DEFAULT}.
 */
public final class HelperMoods {

    private HelperMoods() {}

    /** The neutral fallback mood. */
    public static final String DEFAULT = "calm";

    /** All moods, in stable registry order (the canonical listing). */
    private static final List<String> ALL = List.of(
        "calm",
        "cheerful",
        "worried",
        "battle",
        "whisper",
        "smug",
        "tease",
        "flirt",
        "mock",
        "sincere"
    );

    /**
     * Unordered copy used only for membership tests; ALL keeps the order.
     */
    private static final Set<String> SET = Set.copyOf(ALL);

    /** The mood labels, in stable order. */
    public static List<String> all() {
        // The list from List.of is unmodifiable, so it is returned directly without copying.
        return ALL;
    }

    /** The mood labels as a set, for membership checks. */
    public static Set<String> set() {
        return SET;
    }

    /** True if {@code mood} is a known mood (case-insensitive, surrounding whitespace ignored). */
    public static boolean isKnown(String mood) {
        // Null is reported as unknown rather than throwing.
        return mood != null && SET.contains(mood.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Normalise a mood string to a known mood; anything missing or unrecognised falls
     * back to {@link #DEFAULT}.
     */
    public static String normalize(String mood) {
        // Returns the trimmed lowercase form, e.g. " Smug " becomes "smug".
        return isKnown(mood) ? mood.trim().toLowerCase(Locale.ROOT) : DEFAULT;
    }

    /** Short register nudge per mood. */
    private static final Map<String, String> HINT = Map.of(
        "calm",     "default",
        "cheerful", "bright",
        "worried",  "afraid for them",
        "battle",   "fighting",
        "whisper",  "quiet",
        "smug",     "you were right",
        "tease",    "needling",
        "flirt",    "low, sly",
        "mock",     "ribbing",
        "sincere",  "honest, soft"
    );

    /** The one-line register nudge for {@code mood}, or {@code null} if unrecognised. */
    public static String hint(String mood) {
        // No trimming or lowercasing happens here, so "Calm" returns null. Pass the output of
        // normalize.
        return HINT.get(mood);
    }
}
