// Stand-in for Iron's Spells' main class (the mod cannot be had here).
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.CuriosApi;

public final class IronsSpellbooks {
    private IronsSpellbooks() {}

    // Called once by the game at startup, before the mod's attribute events and any /give.
    public static void bootstrap() {
        List<SpellSlot> spells = List.of(
                new SpellSlot(SpellRegistry.FIREBOLT_SPELL.get(), 3),
                new SpellSlot(SpellRegistry.FIREBALL_SPELL.get(), 3),
                new SpellSlot(SpellRegistry.HEAL_SPELL.get(), 3),
                new SpellSlot(SpellRegistry.GREATER_HEAL_SPELL.get(), 1),
                new SpellSlot(SpellRegistry.GUIDING_BOLT_SPELL.get(), 3),
                new SpellSlot(SpellRegistry.RAISE_DEAD_SPELL.get(), 1));
        // Every diamond book made here holds these six spells at these levels, while in Iron's
        // Spells a spell book starts empty and gains spells inscribed from scrolls.
        Item book = register("diamond_spell_book", new SpellBook(new Item.Properties().stacksTo(1), () -> spells));
        CuriosApi.slotTag("spellbook").bind(book);
        register("scroll", new Scroll(new Item.Properties().stacksTo(1)));
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name), item);
    }
}
