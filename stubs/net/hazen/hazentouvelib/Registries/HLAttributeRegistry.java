// Stand-in for HazenToUveLib's HLAttributeRegistry (the mod cannot be had here).
package net.hazen.hazentouvelib.Registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

// The attributes go into BuiltInRegistries.ATTRIBUTE when this class is first touched.
public final class HLAttributeRegistry {
    public static final Holder<Attribute> RADIANCE_SPELL_POWER = register("radiance_spell_power");
    public static final Holder<Attribute> SHADOW_SPELL_POWER = register("shadow_spell_power");
    public static final Holder<Attribute> COSMIC_SPELL_POWER = register("cosmic_spell_power");
    public static final Holder<Attribute> RADIANCE_SPELL_RESIST = register("radiance_spell_resist");
    public static final Holder<Attribute> SHADOW_SPELL_RESIST = register("shadow_spell_resist");
    public static final Holder<Attribute> COSMIC_SPELL_RESIST = register("cosmic_spell_resist");

    private HLAttributeRegistry() {}

    private static Holder<Attribute> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath("hazentouvelib", name),
                new RangedAttribute("attribute.hazentouvelib." + name, 1.0, 0.0, 100.0));
    }
}
