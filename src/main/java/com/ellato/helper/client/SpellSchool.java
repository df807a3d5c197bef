/*
 * Maps spell school names and numeric ids to a fixed RGB tint per school, with NONE as the white
 * fallback for unknown input.
 */
package com.ellato.helper.client;

import java.util.Locale;

/**
 * Spell school with its tint colour. Names are matched exactly first, then by keywords.
 */
public enum SpellSchool {
    /**
     * Each id equals the constant's position in the list, which byId relies on when it indexes
     * values(); a new constant has to keep that order.
     */
    NONE(0, "none", 1.00f, 1.00f, 1.00f),
    FIRE(1, "fire", 1.00f, 0.45f, 0.08f),
    HOLY(2, "holy", 1.00f, 0.85f, 0.28f),
    ICE(3, "ice", 0.35f, 0.85f, 1.00f),
    LIGHTNING(4, "lightning", 0.45f, 0.68f, 1.00f),
    ENDER(5, "ender", 0.70f, 0.15f, 0.95f),
    BLOOD(6, "blood", 0.88f, 0.05f, 0.14f),
    EVOCATION(7, "evocation", 0.18f, 0.94f, 0.58f),
    NATURE(8, "nature", 0.25f, 0.88f, 0.25f),
    ELDRITCH(9, "eldritch", 0.15f, 0.78f, 0.80f),
    COSMIC(10, "cosmic", 0.65f, 0.32f, 1.00f),
    HYDRO(11, "hydro", 0.12f, 0.72f, 0.96f);

    public final int id;
    public final String name;
    /**
     * Tint channels, each between 0 and 1 for every constant.
     */
    public final float r;
    public final float g;
    public final float b;

    SpellSchool(int id, String name, float r, float g, float b) {
        this.id = id;
        this.name = name;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public static SpellSchool byId(int id) {
        SpellSchool[] all = values();
        // Out-of-range ids such as -1 or 12 fall back to NONE instead of throwing.
        return id >= 0 && id < all.length ? all[id] : NONE;
    }

    public static SpellSchool fromString(String raw) {
        if (raw == null || raw.isBlank()) return NONE;
        // Lower-cased with the root locale so matching does not depend on the system language; the
        // exact pass compares against each school's lower-case name.
        String spell = raw.toLowerCase(java.util.Locale.ROOT);
        for (SpellSchool school : values()) {
            if (school.name.equals(spell)) return school;
        }
        // Keyword fallback; the first matching group wins.
        if (spell.contains("cosmic") || spell.contains("star") || spell.contains("comet") || spell.contains("moon") || spell.contains("astral")) return COSMIC;
        // Group order decides overlaps: "frost_star" hits COSMIC before ICE is tried, and
        // "blood_storm" becomes LIGHTNING because that group is checked before BLOOD.
        if (spell.contains("hydro") || spell.contains("water") || spell.contains("typhoon") || spell.contains("trident") || spell.contains("ocean") || spell.contains("bubble")) return HYDRO;
        if (spell.contains("fire") || spell.contains("pyro") || spell.contains("flame") || spell.contains("cinder") || spell.contains("scorch")) return FIRE;
        if (spell.contains("heal") || spell.contains("holy") || spell.contains("radiance") || spell.contains("priest") || spell.contains("divine") || spell.contains("bless")) return HOLY;
        if (spell.contains("ice") || spell.contains("cryo") || spell.contains("frost") || spell.contains("blizzard") || spell.contains("hail") || spell.contains("snow")) return ICE;
        if (spell.contains("lightning") || spell.contains("electro") || spell.contains("spark") || spell.contains("thunder") || spell.contains("shock") || spell.contains("storm")) return LIGHTNING;
        if (spell.contains("ender") || spell.contains("void") || spell.contains("shadow") || spell.contains("teleport") || spell.contains("rift")) return ENDER;
        if (spell.contains("blood") || spell.contains("sanguine") || spell.contains("cultist") || spell.contains("vampire") || spell.contains("flesh")) return BLOOD;
        if (spell.contains("evocation") || spell.contains("archevoker") || spell.contains("spectral") || spell.contains("fang") || spell.contains("axe") || spell.contains("vex")) return EVOCATION;
        if (spell.contains("nature") || spell.contains("plagued") || spell.contains("poison") || spell.contains("vine") || spell.contains("briar") || spell.contains("spore")) return NATURE;
        if (spell.contains("eldritch") || spell.contains("abyssal") || spell.contains("soul") || spell.contains("necro") || spell.contains("wither")) return ELDRITCH;
        // Reached only when neither an exact name nor any keyword matched, as with "arcane".
        return NONE;
    }
}
