// Stand-in for Minecraft's PotionContents component (the game cannot be had here).
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

// The effects a potion gives; no potion registry exists here, so they are carried directly.
public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    public Iterable<MobEffectInstance> getAllEffects() { return customEffects; }
}
