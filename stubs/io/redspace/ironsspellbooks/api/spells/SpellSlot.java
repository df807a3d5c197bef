// Stand-in for Iron's Spells' SpellSlot (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.spells;

// One spell and its level in a spell container.
public final class SpellSlot {
    private final AbstractSpell spell;
    private final int level;

    public SpellSlot(AbstractSpell spell, int level) {
        this.spell = spell;
        this.level = level;
    }

    public AbstractSpell getSpell() { return spell; }

    public int getLevel() { return level; }
}
