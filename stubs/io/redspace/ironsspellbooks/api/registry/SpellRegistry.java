// Stand-in for Iron's Spells' SpellRegistry (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.Spells;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

// The spells by id; an unknown id gives the "none" spell, as the real registry does.
public final class SpellRegistry {
    private static final Map<ResourceLocation, AbstractSpell> SPELLS = new LinkedHashMap<>();

    private static final AbstractSpell NONE = register(new Spells.None());
    public static final Supplier<AbstractSpell> FIREBOLT_SPELL = holder(new Spells.Firebolt());
    public static final Supplier<AbstractSpell> FIREBALL_SPELL = holder(new Spells.Fireball());
    public static final Supplier<AbstractSpell> HEAL_SPELL = holder(new Spells.Heal());
    public static final Supplier<AbstractSpell> GREATER_HEAL_SPELL = holder(new Spells.GreaterHeal());
    public static final Supplier<AbstractSpell> GUIDING_BOLT_SPELL = holder(new Spells.GuidingBolt());
    public static final Supplier<AbstractSpell> RAISE_DEAD_SPELL = holder(new Spells.RaiseDead());

    private SpellRegistry() {}

    public static AbstractSpell none() { return NONE; }

    public static AbstractSpell getSpell(ResourceLocation id) { return SPELLS.getOrDefault(id, NONE); }

    // A bare name such as "heal" is read in the irons_spellbooks namespace.
    public static AbstractSpell getSpell(String id) {
        return getSpell(id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("irons_spellbooks", id));
    }

    private static AbstractSpell register(AbstractSpell spell) {
        SPELLS.put(spell.getSpellResource(), spell);
        return spell;
    }

    private static Supplier<AbstractSpell> holder(AbstractSpell spell) {
        register(spell);
        return () -> spell;
    }
}
