/*
 * Connects the helper mob to the Irons Spellbooks magic API when that mod is loaded, and uses
 * vanilla effects when it is not or when an API call throws. registerAttributes and applyStats
 * give the helper mana, spell power and resist attributes, then set modifiers from a stats
 * profile. The three cast methods aim the helper, run a real spell with the data from
 * getMagicData, and return the ticks until the next cast. Every spell API call sits in a catch of
 * Throwable, so a missing class or a failed cast drops to the fallback. init registers a listener
 * that removes creatures a helper summons, and dismissAllSummons clears summons already tracked
 * for a helper.
 */
package com.ellato.helper.magic;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperStats;
import com.ellato.helper.agent.EmilySpells;

import io.redspace.ironsspellbooks.api.events.SpellSummonEvent;
import io.redspace.ironsspellbooks.api.item.ISpellbook;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.Set;
import java.util.UUID;

import net.hazen.hazentouvelib.Registries.HLAttributeRegistry;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/** Thin compatibility bridge to the installed Irons Spellbooks API. */
public final class HelperIronsCompat {
    private HelperIronsCompat() {}

    /**
     * Checked on every call rather than cached; each public method that uses the spell API tests
     * it first.
     */
    public static boolean isAvailable() { return ModList.get().isLoaded("irons_spellbooks"); }

    /**
     * Adds the Irons attributes with fixed defaults (100 for max mana, 1.0 for the rest), then the
     * hazentouvelib ones, then a sweep of the whole attribute registry. Each block has its own
     * catch, so a failure in one still lets the next run, and nothing is added when Irons is
     * absent.
     */
    public static void registerAttributes(AttributeSupplier.Builder builder) {
        if (!isAvailable()) return;
        try {
            builder.add(AttributeRegistry.MAX_MANA, 100.0);
            builder.add(AttributeRegistry.MANA_REGEN, 1.0);
            builder.add(AttributeRegistry.COOLDOWN_REDUCTION, 1.0);
            builder.add(AttributeRegistry.SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.SPELL_RESIST, 1.0);
            builder.add(AttributeRegistry.CAST_TIME_REDUCTION, 1.0);
            builder.add(AttributeRegistry.SUMMON_DAMAGE, 1.0);
            builder.add(AttributeRegistry.CASTING_MOVESPEED, 1.0);
            builder.add(AttributeRegistry.FIRE_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.ICE_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.LIGHTNING_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.HOLY_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.ENDER_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.BLOOD_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.EVOCATION_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.NATURE_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.ELDRITCH_MAGIC_RESIST, 1.0);
            builder.add(AttributeRegistry.FIRE_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.ICE_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.LIGHTNING_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.HOLY_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.ENDER_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.BLOOD_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.EVOCATION_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.NATURE_SPELL_POWER, 1.0);
            builder.add(AttributeRegistry.ELDRITCH_SPELL_POWER, 1.0);
        } catch (Throwable ignored) {}
        // Only reached when Irons is loaded, so these six extra school attributes need both mods
        // present.
        if (ModList.get().isLoaded("hazentouvelib")) {
            try {
                builder.add(HLAttributeRegistry.RADIANCE_SPELL_POWER, 1.0);
                builder.add(HLAttributeRegistry.SHADOW_SPELL_POWER, 1.0);
                builder.add(HLAttributeRegistry.COSMIC_SPELL_POWER, 1.0);
                builder.add(HLAttributeRegistry.RADIANCE_SPELL_RESIST, 1.0);
                builder.add(HLAttributeRegistry.SHADOW_SPELL_RESIST, 1.0);
                builder.add(HLAttributeRegistry.COSMIC_SPELL_RESIST, 1.0);
            } catch (Throwable ignored) {}
        }
        // Also add every registered magic-related attribute (by namespace or path) with its default value.
        try {
            // Keeps attributes from the listed namespaces, or any whose path contains spell_power,
            // spell_resist or mana, and adds each with its own registered default value. Each add
            // has its own catch, so one rejected entry does not stop the sweep.
            BuiltInRegistries.ATTRIBUTE.holders().forEach(h -> {
                ResourceLocation id = h.key().location();
                String ns = id.getNamespace();
                if (!"irons_spellbooks".equals(ns) && !"hazentouvelib".equals(ns) &&
                        !"hazennstuff".equals(ns) && !"cataclysm_spellbooks".equals(ns) &&
                        !"aces_spell_utils".equals(ns) && !id.getPath().contains("spell_power") &&
                        !id.getPath().contains("spell_resist") && !id.getPath().contains("mana")) return;
                // The raw Holder cast lets the registry's wildcard-typed holder be passed where
                // the builder expects an attribute holder.
                try { builder.add((Holder) h, h.value().getDefaultValue()); } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * True for scrolls and for any stack the API reports as a spell container; false for empty
     * stacks, when Irons is absent, or if the check throws.
     */
    public static boolean isSpellItem(ItemStack stack) {
        if (stack.isEmpty() || !isAvailable()) return false;
        try { return stack.getItem() instanceof Scroll || ISpellContainer.isSpellContainer(stack); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Accepts either the concrete spell book item or anything implementing the spellbook
     * interface; false on empty stacks, a missing mod, or a thrown check.
     */
    public static boolean isSpellBook(ItemStack stack) {
        if (stack.isEmpty() || !isAvailable()) return false;
        try { return stack.getItem() instanceof SpellBook || stack.getItem() instanceof ISpellbook; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Summary of the first usable spell on an item: the school id as a string (empty when the
     * spell has no school), its display name, and the slot's level.
     */
    public record SpellUpgrade(String school, String spellName, int level) {}

    /**
     * Walks the active slots in order and returns on the first slot holding a spell other than the
     * registry's none spell. Returns null for empty or non-container stacks, when no slot
     * qualifies, or when the API throws.
     */
    public static SpellUpgrade inspectSpell(ItemStack stack) {
        if (stack.isEmpty() || !isAvailable()) return null;
        try {
            if (!ISpellContainer.isSpellContainer(stack)) return null;
            ISpellContainer container = ISpellContainer.get(stack);
            if (container == null || container.isEmpty()) return null;
            for (SpellSlot slot : container.getActiveSpells()) {
                if (slot != null && slot.getSpell() != null && slot.getSpell() != SpellRegistry.none()) {
                    AbstractSpell spell = slot.getSpell();
                    ResourceLocation school = spell.getSchoolType() == null ? null : spell.getSchoolType().getId();
                    return new SpellUpgrade(school == null ? "" : school.toString(), spell.getDisplayName(null).getString(), slot.getLevel());
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the ticks until the helper may cast again; 40 when the target is missing or dead,
     * and 40 after the fallback fireball.
     */
    public static int castFire(HelperEntity helper, LivingEntity target, int level) {
        if (helper == null || target == null || !target.isAlive()) return 40;
        helper.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        helper.getLookControl().setLookAt(target, 45.0F, 45.0F);
        if (isAvailable()) {
            try {
                // From level 5, 40% of casts use fireball; below level 5 it is always firebolt.
                // Example: level 6 with a roll of 0.3 picks fireball, and the same roll at level 4
                // picks firebolt.
                AbstractSpell spell = level >= 5 && helper.getRandom().nextFloat() < 0.40F
                        ? SpellRegistry.FIREBALL_SPELL.get() : SpellRegistry.FIREBOLT_SPELL.get();
                spell.onCast(helper.level(), level, helper, CastSource.MOB, getMagicData(helper));
                if (helper.level() instanceof ServerLevel server) server.sendParticles(ParticleTypes.FLAME, helper.getX(), helper.getEyeY() - 0.2D, helper.getZ(), 10, 0.2D, 0.2D, 0.2D, 0.05D);
                int cd = spell.getSpellCooldown();
                // A non-positive cooldown from the spell becomes 500 ticks for fireball or 20 for
                // firebolt before the multiplier; e.g. 20 ticks with a multiplier of 0.75 returns
                // 15.
                if (cd <= 0) cd = spell == SpellRegistry.FIREBALL_SPELL.get() ? 500 : 20;
                return Math.round(cd * EmilySpells.getCooldownMultiplier(helper, spell, "fire"));
            } catch (Throwable ignored) {}
        }
        // Fallback if Iron's is missing or the cast fails: still a real projectile.
        if (helper.level() instanceof ServerLevel server) {
            // Unit vector from the helper's eyes to the target's eyes; the fireball is placed 0.8
            // blocks along it from the helper and flies in that direction.
            Vec3 d = target.getEyePosition().subtract(helper.getEyePosition()).normalize();
            SmallFireball fb = new SmallFireball(server, helper, d);
            fb.setPos(helper.getX() + d.x * 0.8D, helper.getEyeY() + d.y * 0.8D, helper.getZ() + d.z * 0.8D);
            server.addFreshEntity(fb);
            server.sendParticles(ParticleTypes.FLAME, helper.getX(), helper.getEyeY(), helper.getZ(), 8, 0.2D, 0.2D, 0.2D, 0.05D);
        }
        return 40;
    }

    /**
     * Returns a cooldown in ticks: 240 when the ally is missing or dead, 450 after the fallback
     * heal.
     */
    public static int castHeal(HelperEntity caster, LivingEntity ally, int level) {
        if (caster == null || ally == null || !ally.isAlive()) return 240;
        caster.lookAt(EntityAnchorArgument.Anchor.EYES, ally.getEyePosition());
        caster.getLookControl().setLookAt(ally, 45.0F, 45.0F);
        if (isAvailable()) {
            try {
                // Rank 4 and above use the greater heal.
                AbstractSpell spell = level >= 4 ? SpellRegistry.GREATER_HEAL_SPELL.get() : SpellRegistry.HEAL_SPELL.get();

                // The heal is cast as the target; if the caster's spell power is higher than the
                // target's, top up the healed amount by the ratio between the two.
                MagicData data = getMagicData(caster);
                float before = ally.getHealth();
                spell.onCast(caster.level(), level, ally, CastSource.MOB, data);
                // Health actually gained from the cast; only a positive gain triggers the top-up.
                float viaCaster = ally.getHealth() - before;

                if (viaCaster > 0.0F) {
                    float ours = spell.getSpellPower(level, caster);
                    float theirs = Math.max(0.1F, spell.getSpellPower(level, ally));
                    // The extra heal is the gain times (ours / theirs − 1): a 6-point heal with
                    // powers 1.5 and 1.0 adds 3 more, for 9 in total. The 0.1 floor on the ally's
                    // power keeps the ratio finite.
                    if (ours > theirs) ally.heal(viaCaster * (ours / theirs - 1.0F));
                }

                if (caster.level() instanceof ServerLevel server) {
                    server.sendParticles(ParticleTypes.HEART, ally.getX(), ally.getY(0.7D), ally.getZ(), 6, 0.3D, 0.3D, 0.3D, 0.02D);
                    server.sendParticles(ParticleTypes.END_ROD, ally.getX(), ally.getY(0.5D), ally.getZ(), 8, 0.3D, 0.4D, 0.3D, 0.04D);
                }
                int cd = spell.getSpellCooldown();
                // Used when the spell reports no cooldown: 900 ticks at rank 4 or more, otherwise
                // 600.
                if (cd <= 0) cd = level >= 4 ? 900 : 600;
                return Math.round(cd * EmilySpells.getCooldownMultiplier(caster, spell, "heal"));
            } catch (Throwable ignored) {}
        }
        // Fallback: direct heal scaled by rank plus regeneration.
        ally.heal(4.0F + level * 2.0F);
        // The heal above is 4 plus 2 per level (10 at level 3); regeneration lasts 120 ticks with
        // amplifier level − 1, capped at 2.
        ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 120, Math.min(2, level - 1)));
        if (caster.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART, ally.getX(), ally.getY(0.7D), ally.getZ(), 6, 0.3D, 0.3D, 0.3D, 0.02D);
        }
        return 450;
    }

    /**
     * Returns a cooldown in ticks: 160 for a missing or dead target, 240 after the fallback
     * damage.
     */
    public static int castSmite(HelperEntity helper, LivingEntity target, int level) {
        if (helper == null || target == null || !target.isAlive()) return 160;
        helper.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        helper.getLookControl().setLookAt(target, 45.0F, 45.0F);
        if (isAvailable()) {
            // Sometimes use a Terraprisma spell instead when its mod is present.
            if (HelperHazenCompat.isAvailable() && helper.getRandom().nextFloat() < 0.50F) {
                // Of those casts, 65% use the barrage and the rest the summoning spell, so about
                // 32.5% and 17.5% of all casts when both mods are loaded.
                boolean terraprisma = helper.getRandom().nextFloat() < 0.65F;
                int cast = EmilySpells.castSpellGetCooldown(helper,
                        terraprisma ? "hazennstuff:terraprismic_barrage" : "hazennstuff:call_forth_terraprisma",
                        target, Math.max(1, Math.min(6, level)));
                // The level passed is clamped to 1–6; only a positive cooldown is returned,
                // otherwise control falls through to the guiding bolt cast.
                if (cast > 0) return cast;
            }
            try {
                AbstractSpell spell = SpellRegistry.GUIDING_BOLT_SPELL.get();
                spell.onCast(helper.level(), level, helper, CastSource.MOB, getMagicData(helper));
                if (helper.level() instanceof ServerLevel server) server.sendParticles(ParticleTypes.END_ROD, helper.getX(), helper.getEyeY() - 0.2D, helper.getZ(), 8, 0.2D, 0.2D, 0.2D, 0.05D);
                int cd = spell.getSpellCooldown();
                // Default of 160 ticks when the spell reports no cooldown, before the holy
                // multiplier.
                if (cd <= 0) cd = 160;
                return Math.round(cd * EmilySpells.getCooldownMultiplier(helper, spell, "holy"));
            } catch (Throwable ignored) {}
        }
        // Fallback: direct magic damage scaled by rank, plus a short burn.
        target.hurt(helper.damageSources().indirectMagic(helper, helper), 4.0F + level * 2.5F);
        // The damage above is 4 plus 2.5 per level, e.g. 9 at level 2; the 60 fire ticks are three
        // seconds of burning.
        target.setRemainingFireTicks(60);
        if (helper.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY(0.6D), target.getZ(), 12, 0.3D, 0.4D, 0.3D, 0.1D);
        }
        return 240;
    }

    /**
     * Each school's power modifier is set to the sum of that school's bonuses in the profile, so
     * two fire bonuses of 0.1 and 0.05 give 0.15, and a school with no bonuses gets 0 rather than
     * being skipped. The profile's cooldown value feeds both cooldown reduction and cast time
     * reduction.
     */
    public static void applyStats(HelperEntity helper, HelperStats.Profile profile) {
        if (!isAvailable()) return;
        try {
            for (HelperStats.School school : HelperStats.School.values()) {
                Holder<Attribute> power = schoolAttribute(school);
                // Schools with no mapped attribute, or whose lookup in HelperHazenCompat returns
                // null, get no modifier.
                if (power == null) continue;
                float percent = 0.0F;
                for (HelperStats.Bonus b : profile.schools()) if (b.school() == school) percent += b.amount();
                // The modifier id depends only on the school key, so applying a new profile
                // targets the same modifier as before.
                HelperStats.setMod(helper.getAttribute(power), modId("school_" + school.key), percent);
            }
            HelperStats.setMod(helper.getAttribute(AttributeRegistry.SPELL_POWER), modId("spell_power"), profile.spellPower());
            HelperStats.setMod(helper.getAttribute(AttributeRegistry.COOLDOWN_REDUCTION), modId("cooldown"), profile.cooldown());
            HelperStats.setMod(helper.getAttribute(AttributeRegistry.CAST_TIME_REDUCTION), modId("cast_time"), profile.cooldown());
        } catch (Throwable ignored) {}
    }

    /**
     * All modifier ids share the blighted_helper namespace and a variant_ prefix.
     */
    private static ResourceLocation modId(String suffix) { return ResourceLocation.fromNamespaceAndPath("blighted_helper", "variant_" + suffix); }

    /**
     * Six schools map straight to Irons attributes; radiance, shadow and cosmic are resolved by
     * HelperHazenCompat, and any other school maps to null.
     */
    private static Holder<Attribute> schoolAttribute(HelperStats.School school) {
        return switch (school) {
            case FIRE -> AttributeRegistry.FIRE_SPELL_POWER;
            case LIGHTNING -> AttributeRegistry.LIGHTNING_SPELL_POWER;
            case HOLY -> AttributeRegistry.HOLY_SPELL_POWER;
            case ENDER -> AttributeRegistry.ENDER_SPELL_POWER;
            case ELDRITCH -> AttributeRegistry.ELDRITCH_SPELL_POWER;
            case EVOCATION -> AttributeRegistry.EVOCATION_SPELL_POWER;
            case RADIANCE, SHADOW, COSMIC -> HelperHazenCompat.power(school);
            default -> null;
        };
    }

    /**
     * Returns the API's magic data for the helper; if that is null or the lookup throws, a fresh
     * MagicData is passed so the cast still gets a non-null argument.
     */
    private static MagicData getMagicData(HelperEntity helper) {
        try { MagicData data = MagicData.getPlayerMagicData(helper); if (data != null) return data; }
        catch (Throwable ignored) {}
        return new MagicData();
    }

    /**
     * Runs only on the server and when Irons is loaded; dead or unloaded summons in the set are
     * left untouched.
     */
    public static void dismissAllSummons(HelperEntity helper) {
        if (!isAvailable() || helper == null || !(helper.level() instanceof ServerLevel server)) return;
        try {
            Set<UUID> summons = SummonManager.getSummons(helper);
            if (summons == null || summons.isEmpty()) return;
            for (UUID id : summons) {
                Entity entity = server.getEntity(id);
                if (entity == null || !entity.isAlive()) continue;
                // Creatures implementing the summon interface get their own unsummon handling;
                // anything else is simply discarded, and either way it is then removed from the
                // manager.
                if (entity instanceof IMagicSummon magic) magic.onUnSummon(); else entity.discard();
                SummonManager.removeSummon(entity);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The listener's event type comes from Irons, so it is registered only when that mod is
     * loaded.
     */
    public static void init() {
        if (!isAvailable()) return;
        NeoForge.EVENT_BUS.register(SummonSafetyListener.class);
    }

    /** Immediately unsummons and discards any creature summoned by a helper's spell. */
    public static final class SummonSafetyListener {
        /**
         * Only creatures whose caster is a helper are touched; discard runs even after onUnSummon,
         * so the creature is removed whatever that handler does.
         */
        @SubscribeEvent
        public static void onSpellSummon(SpellSummonEvent<?> event) {
            if (event.getCaster() instanceof HelperEntity && event.getCreature() != null) {
                LivingEntity creature = event.getCreature();
                if (creature instanceof IMagicSummon magic) magic.onUnSummon();
                creature.discard();
            }
        }
    }
}
