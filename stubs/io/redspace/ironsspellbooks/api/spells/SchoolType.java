// Stand-in for Iron's Spells' SchoolType (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

// A school names its power attribute, which scales the spells of that school.
public final class SchoolType {
    /**
     * Only three schools here; Iron's Spells also has ice, lightning, ender, evocation, nature and
     * eldritch.
     */
    public static final SchoolType FIRE = new SchoolType("fire", AttributeRegistry.FIRE_SPELL_POWER);
    public static final SchoolType HOLY = new SchoolType("holy", AttributeRegistry.HOLY_SPELL_POWER);
    public static final SchoolType BLOOD = new SchoolType("blood", AttributeRegistry.BLOOD_SPELL_POWER);

    private final ResourceLocation id;
    final Holder<Attribute> powerAttribute;

    private SchoolType(String name, Holder<Attribute> powerAttribute) {
        this.id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        this.powerAttribute = powerAttribute;
    }

    public ResourceLocation getId() { return id; }
}
