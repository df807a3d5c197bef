/*
 * Catalogs the five companion variants: each constant bundles its display strings, two colors, a
 * body texture and a glow texture in the blighted_helper namespace, and a name pool. The
 * constructor builds each pool as the variant's own eight names followed by a shared list of
 * common names, and getRandomName draws uniformly from that combined pool. byId turns any stored
 * integer back into a constant by wrapping it into the ordinal range. usesXlModel marks which
 * variants HelperVariantFx gives particle effects.
 */
package com.ellato.helper;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;

public enum HelperVariant {
    GAIA(0,
        "Dragoness",
        "Dragon Warrior & Tank",
        0xFFE082,
        0x38E885,
        "textures/entity/xl_gaia.png",
        "textures/entity/xl_gaia_glow.png",
        "Master of ancient draconic might. Poised, disciplined, and unwavering.",
        "Draconic Combat",
        "★ Dragon Warrior: High armor, heavy melee strikes, and dragon breath. Protects you in frontline combat.",
        new String[]{"Kaida", "Dracona", "Rayna", "Tiamat", "Pyra", "Ember", "Vritra", "Saphira"}),
    DEMON(1,
        "Infernal Fiend",
        "Hellfire Mage & Slayer",
        0xFF3D5A,
        0xFF1744,
        "textures/entity/xl_demon.png",
        "textures/entity/xl_demon_glow.png",
        "Fierce infernal warrior born of hellfire. Aggressive, relentless, and mocking.",
        "Fire Magic",
        "★ Fire Mage: Rains firebolts and explosive hellfire upon enemies. High burst AoE damage.",
        new String[]{"Lilith", "Morrigan", "Carmilla", "Raven", "Scarlett", "Nyx", "Malice", "Vespera"}),
    ANGEL(2,
        "Seraph",
        "Radiant Healer & Valkyrie",
        0xFFF8E7,
        0x38E1FF,
        "textures/entity/xl_angel.png",
        "textures/entity/xl_angel_glow.png",
        "Divine guardian of radiant light. Pure, protective, and benevolent.",
        "Healing Magic",
        "★ Radiant Healer: Heals you and herself in battle, casts holy protective auras, and shields against death.",
        new String[]{"Seraphina", "Celeste", "Aurelia", "Lumina", "Dawn", "Aurora", "Evangelina", "Faith"}),
    ASTRAL(3,
        "Astral Mystic",
        "Cosmic Void Sorceress",
        0xC084FC,
        0xD638FF,
        "textures/entity/xl_gaia.png",
        "textures/entity/xl_gaia_glow.png",
        "Mystic empress channeling cosmic void energy. Enigmatic, otherworldly, and elegant.",
        "Astral Magic",
        "★ Void Sorceress: Warps gravity to slow enemies, pierces magic armor, and controls the battlefield.",
        new String[]{"Nova", "Nebula", "Lyra", "Astra", "Stella", "Vesper", "Andromeda", "Selene"}),
    JESTER(4,
        "Harlequin",
        "Chaos Trickster",
        0xB06CFF,
        0xFF3C4E,
        "textures/entity/xl_jester.png",
        "textures/entity/xl_jester_glow.png",
        "Court fool with a dragon's grin. Playful, unpredictable, and dangerous when the bells stop ringing.",
        "Trickster Magic",
        "★ Chaos Trickster: Slows and withers enemies from a distance, then vanishes in a flurry of bells when hurt.",
        new String[]{"Harley", "Pepper", "Jinx", "Giggles", "Pierrette", "Belle", "Motley", "Joker"});

    /**
     * For every constant here id equals the ordinal, which is what lets byId index values()
     * directly.
     */
    public final int id;
    public final String title;
    public final String subtitle;
    public final int titleColor;
    public final int glowColor;
    public final ResourceLocation texture;
    public final ResourceLocation glowTexture;
    public final String description;
    public final String magicSpecialty;
    public final String footnote;
    public final String[] namePool;

    HelperVariant(int id, String title, String subtitle, int titleColor, int glowColor, String tex, String glow,
                  String description, String magicSpecialty, String footnote, String[] supernaturalPool) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.titleColor = titleColor;
        this.glowColor = glowColor;
        // The texture strings are relative paths resolved under the blighted_helper namespace.
        this.texture = ResourceLocation.fromNamespaceAndPath("blighted_helper", tex);
        this.glowTexture = ResourceLocation.fromNamespaceAndPath("blighted_helper", glow);
        this.description = description;
        this.magicSpecialty = magicSpecialty;
        this.footnote = footnote;

        // The common list lives in a nested holder class because enum constants are constructed
        // before the enum's own later static fields are assigned. A static array declared on the
        // enum itself would still be null at this point, while the nested class is initialized on
        // first access.
        String[] common = CommonNames.WESTERN_FEMALE;
        // With 8 variant names and 47 common names, each pool holds 55 entries, so a
        // variant-specific name comes up about 8 times in 55 draws.
        this.namePool = new String[supernaturalPool.length + common.length];
        System.arraycopy(supernaturalPool, 0, this.namePool, 0, supernaturalPool.length);
        System.arraycopy(common, 0, this.namePool, supernaturalPool.length, common.length);
    }

    public boolean usesXlModel() {
        // ASTRAL is the only constant left out, so HelperVariantFx.tick returns before emitting
        // anything for it.
        return this == GAIA || this == DEMON || this == ANGEL || this == JESTER;
    }

    public static HelperVariant byId(int id) {
        HelperVariant[] values = values();
        // floorMod keeps the index in 0..4 even for negative or large ids, so no input throws. For
        // example, byId(7) gives ANGEL and byId(-1) gives JESTER.
        int idx = Math.floorMod(id, values.length);
        return values[idx];
    }

    private static final class CommonNames {
        private static final String[] WESTERN_FEMALE = {
            "Abigail", "Adelaide", "Alice", "Amelia", "Anna", "Audrey", "Bella", "Bethany",
            "Brielle", "Caroline", "Charlotte", "Chloe", "Clara", "Daisy", "Eleanor", "Eliza",
            "Ella", "Emma", "Esther", "Evelyn", "Grace", "Hannah", "Hazel", "Hope",
            "Isabelle", "Ivy", "Josephine", "Julia", "Katherine", "Leah", "Lily", "Lucy",
            "Madeline", "Margaret", "Maria", "Natalie", "Nora", "Olivia", "Penelope", "Rachel",
            "Rose", "Ruth", "Sarah", "Sophie", "Violet", "Willow", "Zoe"
        };
    }

    /**
     * A shared generator for the no-argument overload, created once when the enum class
     * initializes.
     */
    private static final Random STATIC_RAND = new Random();
    
    public String getRandomName() {
        return getRandomName(STATIC_RAND);
    }

    public String getRandomName(Random rand) {
        // The pool always contains at least the common names, so nextInt never receives zero.
        return namePool[rand.nextInt(namePool.length)];
    }
}
