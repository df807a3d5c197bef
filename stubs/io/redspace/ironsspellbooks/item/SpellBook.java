// Stand-in for Iron's Spells' SpellBook (the mod cannot be had here).
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.item.ISpellbook;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

// A spell book holding a fixed set of spells; worn in the spellbook curio slot it adds mana and power.
public class SpellBook extends Item implements ISpellbook, ICurioItem {
    private final ISpellContainer spells;

    public SpellBook(Properties properties, ISpellContainer spells) {
        super(properties);
        this.spells = spells;
    }

    public ISpellContainer getSpells() { return spells; }

    @Override
    public CuriosApi.Modifiers getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        // Every book gives these same two modifiers here, while in Iron's Spells each kind of book
        // sets its own.
        return new CuriosApi.Modifiers(List.of(
                Map.entry(AttributeRegistry.MAX_MANA, new AttributeModifier(id, 200.0, AttributeModifier.Operation.ADD_VALUE)),
                Map.entry(AttributeRegistry.SPELL_POWER, new AttributeModifier(id, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE))));
    }
}
