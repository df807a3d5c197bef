// Stand-in for Iron's Spells' AbstractSpell (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractSpell {
    private final ResourceLocation id;
    private final SchoolType school;
    private final int cooldownTicks;
    private final float baseSpellPower;
    private final float spellPowerPerLevel;

    protected AbstractSpell(String name, SchoolType school, int cooldownTicks, float baseSpellPower, float spellPowerPerLevel) {
        this.id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        this.school = school;
        this.cooldownTicks = cooldownTicks;
        this.baseSpellPower = baseSpellPower;
        this.spellPowerPerLevel = spellPowerPerLevel;
    }

    // Does the spell's effect now, from the caster.
    public abstract void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData);

    public ResourceLocation getSpellResource() { return id; }

    public String getSpellId() { return id.toString(); }

    public SchoolType getSchoolType() { return school; }

    public int getSpellCooldown() { return cooldownTicks; }

    // "greater_heal" reads "Greater Heal".
    public MutableComponent getDisplayName(Player player) {
        // Builds a literal from the id path, while Iron's Spells gives a translatable name keyed
        // by the spell id, so the shown text may differ.
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    // Base power grows per level past 1, times the entity's spell power and its school power.
    public float getSpellPower(int spellLevel, Entity entity) {
        float power = baseSpellPower + spellPowerPerLevel * (spellLevel - 1);
        if (entity instanceof LivingEntity living) {
            power *= (float) (attribute(living, AttributeRegistry.SPELL_POWER)
                    * (school == null ? 1.0 : attribute(living, school.powerAttribute)));
        }
        return power;
    }

    private static double attribute(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 1.0 : instance.getValue();
    }

    // Mob casters aim at their current target.
    protected static LivingEntity target(LivingEntity caster) {
        return caster instanceof Mob mob ? mob.getTarget() : null;
    }
}
