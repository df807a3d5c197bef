// Stand-in for Iron's Spells' ISpellContainer (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.item.SpellBook;
import java.util.List;
import net.minecraft.world.item.ItemStack;

// The spells a spell book holds; here each book kind carries its own fixed list.
public interface ISpellContainer {
    List<SpellSlot> getActiveSpells();

    default boolean isEmpty() { return getActiveSpells().isEmpty(); }

    /**
     * Judged by item class here; Iron's Spells reads the spell data on the stack itself.
     */
    static boolean isSpellContainer(ItemStack stack) { return stack.getItem() instanceof SpellBook; }

    static ISpellContainer get(ItemStack stack) {
        return stack.getItem() instanceof SpellBook book ? book.getSpells() : null;
    }
}
