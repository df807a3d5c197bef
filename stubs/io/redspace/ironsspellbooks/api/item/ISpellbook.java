// Stand-in for Iron's Spells' ISpellbook (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.item;

// Marks spell book items.
public interface ISpellbook {
}
