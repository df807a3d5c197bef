// Stand-in for Iron's Spells' CastSource (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    /**
     * Only MOB here; Iron's Spells also has sources such as SPELLBOOK and SCROLL.
     */
    MOB
}
