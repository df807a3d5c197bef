package com.ellato.helper;

import com.ellato.helper.magic.HelperIronsCompat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Per-variant stat profiles, power ratings, and the attribute modifiers
 * applied from them.
 */
public final class HelperStats {

    private HelperStats() { }

    /**
     * NONE has an empty label and a null key.
     */
    public enum School {
        NONE("", null),
        FIRE("Fire", "fire"),
        HOLY("Holy", "holy"),
        ENDER("Ender", "ender"),
        LIGHTNING("Lightning", "lightning"),
        ELDRITCH("Eldritch", "eldritch"),
        EVOCATION("Arcane", "evocation"),
        COSMIC("Cosmic", "cosmic"),
        SHADOW("Shadow", "shadow"),
        RADIANCE("Radiance", "radiance");

        /** Display name for the GUI. */
        public final String label;

        /** School key, or null for none. */
        public final String key;

        School(String label, String key) {
            this.label = label;
            this.key = key;
        }
    }

    /** A fractional power bonus to one school,
     *  i.e. 0.3 = +30% spell power. */

    public record Bonus(School school, float amount) { }



    /**
     * A variant's full stat profile: health and attack multipliers, flat
     * armor, toughness and knockback resistance, a speed multiplier,
     * spell power and cooldown adjustments, school bonuses and perk lines.
     */
    public record Profile(float health, float attack, float armor, float toughness,
                          float speed, float knockbackResist,
                          float spellPower, float cooldown, Bonus[] schools,
                          String[] perks) { }

    private static final Bonus[] NONE = new Bonus[0];

    /**
     * The zero Lightning bonus adds nothing, since schoolPeak stays 1. Its ratings are melee 10,
     * vitality 9 (6.75 + 2 + 0.7 = 9.45), power 3 (0.6 × 4.5 = 2.7), swift 5 and support 2.
     */
    private static final Profile GAIA = new Profile(
            1.35f, 1.50f, 4.0f, 1.0f, 1.0f, 0.35f,
            -0.40f, 0f, new Bonus[]{new Bonus(School.LIGHTNING, 0f)},
            new String[]{
                "Brawler: heavy armor and knockback resistance",
                "Hardest melee hitter of the four"
            });

    private static final Profile DEMON = new Profile(
            1.15f, 1.25f, 1.0f, 0f, 1.05f, 0.10f,
            0.15f, 0f, new Bonus[]{new Bonus(School.FIRE, 0.6f)},
            new String[]{
                "Hellfire hybrid: melee hits set foes ablaze",
                "Fire spells hit 60% harder"
            });

    private static final Profile ANGEL = new Profile(
            1.00f, 0.55f, 1.0f, 0f, 1.0f, 0f,
            0f, -0.50f, new Bonus[]{
            new Bonus(School.HOLY, 0.50f),
            new Bonus(School.RADIANCE, 0.60f)},
            new String[]{
                "Radiance: holy light and healing",
                "Holy and Radiance heals with longer prayer cooldowns"
            });

    /**
     * The Ender bonus makes schoolPeak 1.5, so power is 1.6 × 1.5 × 4.5 = 10.8, which clamps to
     * 10. Support is 2 + 0.2 × 15 = 5.
     */
    private static final Profile ASTRAL = new Profile(
            0.85f, 0.65f, 0f, 0f, 1.10f, 0f,
            0.60f, 0.20f, new Bonus[]{
            new Bonus(School.ENDER, 0.50f),
            new Bonus(School.EVOCATION, 0.30f)}, // Arcane
            new String[]{
                "Cosmic surge: strongest spell power",
                "Ender and arcane spells hit harder, shorter cooldowns"
            });

    /**
     * The peak bonus is 0.6, so power is 1.3 × 1.6 × 4.5 = 9.36, which rounds to 9. Swiftness is
     * (1.2 - 0.5) × 10 = 7.
     */
    private static final Profile JESTER = new Profile(
            0.95f, 1.20f, 0f, 0f, 1.20f, 0f,
            0.30f, 0.15f, new Bonus[]{
            new Bonus(School.COSMIC, 0.60f),
            new Bonus(School.SHADOW, 0.60f),
            new Bonus(School.ENDER, 0.40f)},
            new String[]{
                "Cosmic trickster: fastest, hits briefly slow foes",
                "Cosmic, Shadow and Ender spells +40-60%, shorter cooldowns"
            });

    /**
     * The enum switch has no default, so a new variant will not compile until it has a case here.
     */
    public static Profile of(HelperVariant variant) {
        return switch (variant) {
            case GAIA -> GAIA;
            case DEMON -> DEMON;
            case ANGEL -> ANGEL;
            case ASTRAL -> ASTRAL;
            case JESTER -> JESTER;
        };
    }

    // -- At-a-glance power ratings --

    /** Axis labels, in {@link #ratings} order. */
    public static final String[] LABELS = {"Melee", "Vitality", "Spell Power", "Swiftness", "Support"};

    /** 1-10 rating per {@link #LABELS} axis, derived from the profile. */
    public static int[] ratings(HelperVariant variant) {
        Profile p = of(variant);
        // Only the largest single school bonus scales power. An empty list leaves the factor at 1.
        float schoolPeak = 1f;
        for (Bonus bonus : p.schools()) {
            schoolPeak = Math.max(schoolPeak, 1f + bonus.amount());
        }
        float melee = p.attack() * 6.67f;                            // x1.5 -> 10
        float vitality = p.health() * 5f + p.armor() * 0.5f + p.knockbackResist() * 2f;
        float power = (1f + p.spellPower()) * schoolPeak * 4.5f;
        float swift = (p.speed() - 0.5f) * 10f;
        // If more than one HOLY bonus is listed, the last one wins.
        float holy = 1f;
        for (Bonus bonus : p.schools()) {
            if (bonus.school() == School.HOLY) holy = 1f + bonus.amount();
        }
        // Longer cooldowns and holy bonuses both count towards support.
        float support = 2f + p.cooldown() * 15f + Math.max(0f, holy - 1f) * 6f;
        return new int[]{clamp(melee), clamp(vitality), clamp(power),
                clamp(swift), clamp(support)};
    }

    /**
     * Rounds half up, then pins to 1..10, so 9.45 gives 9 and 10.8 gives 10.
     */
    private static int clamp(float value) {
        return Math.max(1, Math.min(10, Math.round(value)));
    }

    /**
     * This mod's own modifier ids, so reapplying a value replaces it instead of stacking another one.
     */

    private static final ResourceLocation MOD_ARMOR = id("variant_armor");
    private static final ResourceLocation MOD_TOUGH = id("variant_toughness");
    private static final ResourceLocation MOD_KB = id("variant_knockback");

    /**
     * Fixed namespace. Renaming these ids would leave permanent modifiers stored under the old ids
     * in place.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("blighted_helper", path);
    }

    /** Applies the variant's profile to the entity's attributes. */
    public static void apply(HelperEntity host) {
        Profile profile = of(host.getVariant());
        AttributeInstance hp = host.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(hp.getBaseValue() * profile.health());
        }
        AttributeInstance atk = host.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) {
            atk.setBaseValue(atk.getBaseValue() * profile.attack());
        }
        // JESTER, for example, gets 0.32 × 1.20 = 0.384.
        AttributeInstance spd = host.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) {
            // Speed scales from a fixed 0.32 baseline rather than the current value.
            spd.setBaseValue(0.32 * profile.speed());
        }

        setMod(host.getAttribute(Attributes.ARMOR), MOD_ARMOR, profile.armor());
        setMod(host.getAttribute(Attributes.ARMOR_TOUGHNESS), MOD_TOUGH, profile.toughness());
        setMod(host.getAttribute(Attributes.KNOCKBACK_RESISTANCE), MOD_KB, profile.knockbackResist());
        HelperIronsCompat.applyStats(host, profile);
    }

    /** Replaces one of our modifiers, or clears it at zero. */
    public static void setMod(AttributeInstance instance, ResourceLocation id, double value) {
        // An entity without this attribute is skipped.
        if (instance == null) return;
        // Removing first is what lets the same id be added again on reapply.
        instance.removeModifier(id);
        if (value != 0) {
            instance.addPermanentModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
        }
    }

}
