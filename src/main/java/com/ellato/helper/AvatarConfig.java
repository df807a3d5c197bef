package com.ellato.helper;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-only cosmetic options for the skin NPC, stored in config/blighted_helper-avatar.toml.
 * Both are on by default; set a value to false to turn that feature off:
 *   dragonParts   3D Minecraft horns + articulated bat wings + swaying tail
 *   envShading    shading from world light, with emissive eyes and gems
 */
public class AvatarConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue DRAGON_PARTS;
    private static final ModConfigSpec.BooleanValue ENV_SHADING;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        DRAGON_PARTS = b.comment("Show 3D Minecraft dragon horns, articulated bat wings, and swaying dragon tail on the skin NPC.")
                .define("dragonParts", true);
        ENV_SHADING = b.comment("Shade her with world light and emissive eyes/gems so she blends into the environment.")
                .define("envShading", true);
        SPEC = b.build();
    }

    private AvatarConfig() {
    }

    /**
     * Read from the CLIENT config file registered in BlightedHelper, so the value reflects the
     * file only once that config has loaded.
     */
    public static boolean dragonParts() {
        return DRAGON_PARTS.get();
    }

    /**
     * Each setter writes the whole file at once through save(), so toggling both options writes
     * the file twice.
     */
    public static void setDragonParts(boolean value) {
        DRAGON_PARTS.set(value);
        save();
    }

    public static boolean envShading() {
        return ENV_SHADING.get();
    }

    public static void setEnvShading(boolean value) {
        ENV_SHADING.set(value);
        save();
    }

    /** Writes the changed values to the config file right away. */
    private static void save() {
        SPEC.save();
    }
}
