// Stand-in for Iron's Spells' AttributeRegistry (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

// The attributes go into BuiltInRegistries.ATTRIBUTE when this class is first touched.
public final class AttributeRegistry {
    public static final Holder<Attribute> MAX_MANA = register("max_mana", 100.0, 1_000_000.0);
    public static final Holder<Attribute> MANA_REGEN = register("mana_regen", 1.0, 100.0);
    public static final Holder<Attribute> COOLDOWN_REDUCTION = register("cooldown_reduction", 1.0, 100.0);
    public static final Holder<Attribute> SPELL_POWER = register("spell_power", 1.0, 100.0);
    public static final Holder<Attribute> SPELL_RESIST = register("spell_resist", 1.0, 100.0);
    public static final Holder<Attribute> CAST_TIME_REDUCTION = register("cast_time_reduction", 1.0, 100.0);
    public static final Holder<Attribute> SUMMON_DAMAGE = register("summon_damage", 1.0, 100.0);
    public static final Holder<Attribute> CASTING_MOVESPEED = register("casting_movespeed", 1.0, 100.0);
    public static final Holder<Attribute> FIRE_MAGIC_RESIST = register("fire_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> ICE_MAGIC_RESIST = register("ice_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> LIGHTNING_MAGIC_RESIST = register("lightning_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> HOLY_MAGIC_RESIST = register("holy_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> ENDER_MAGIC_RESIST = register("ender_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> BLOOD_MAGIC_RESIST = register("blood_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> EVOCATION_MAGIC_RESIST = register("evocation_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> NATURE_MAGIC_RESIST = register("nature_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> ELDRITCH_MAGIC_RESIST = register("eldritch_magic_resist", 1.0, 100.0);
    public static final Holder<Attribute> FIRE_SPELL_POWER = register("fire_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> ICE_SPELL_POWER = register("ice_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> LIGHTNING_SPELL_POWER = register("lightning_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> HOLY_SPELL_POWER = register("holy_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> ENDER_SPELL_POWER = register("ender_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> BLOOD_SPELL_POWER = register("blood_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> EVOCATION_SPELL_POWER = register("evocation_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> NATURE_SPELL_POWER = register("nature_spell_power", 1.0, 100.0);
    public static final Holder<Attribute> ELDRITCH_SPELL_POWER = register("eldritch_spell_power", 1.0, 100.0);

    private AttributeRegistry() {}

    private static Holder<Attribute> register(String name, double defaultValue, double max) {
        // The attribute goes straight into the built-in registry here, while Iron's Spells
        // registers its attributes through a NeoForge DeferredRegister.
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name),
                new RangedAttribute("attribute.irons_spellbooks." + name, defaultValue, 0.0, max));
    }
}
