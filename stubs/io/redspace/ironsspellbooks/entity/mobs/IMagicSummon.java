// Stand-in for Iron's Spells' IMagicSummon (the mod cannot be had here).
package io.redspace.ironsspellbooks.entity.mobs;

// A creature a spell summoned; it leaves the world its own way when unsummoned.
public interface IMagicSummon {
    void onUnSummon();
}
