/*
 * Maps a HelperStats school to the matching HazenToUveLib spell-power attribute holder only when
 * that mod is loaded, returning null otherwise, so callers must handle null.
 */
package com.ellato.helper.magic;

import com.ellato.helper.HelperStats;

import net.hazen.hazentouvelib.Registries.HLAttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.fml.ModList;

/** Optional HazenToUveLib compatibility. Helper works without it. */
public final class HelperHazenCompat {
    private HelperHazenCompat() {}

    public static boolean isAvailable() {
        return ModList.get().isLoaded("hazentouvelib");
    }

    /**
     * Only COSMIC, SHADOW and RADIANCE map; any other school, an absent mod, or any Throwable
     * raised while reaching the registry gives null.
     */
    public static Holder<Attribute> power(HelperStats.School school) {
        if (!isAvailable()) return null;
        try {
            return switch (school) {
                case COSMIC -> HLAttributeRegistry.COSMIC_SPELL_POWER;
                case SHADOW -> HLAttributeRegistry.SHADOW_SPELL_POWER;
                case RADIANCE -> HLAttributeRegistry.RADIANCE_SPELL_POWER;
                default -> null;
            };
        } catch (Throwable ignored) {
            return null;
        }
    }
}
