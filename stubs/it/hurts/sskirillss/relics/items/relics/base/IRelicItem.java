// Stand-in for Relics' IRelicItem (the mod cannot be had here).
package it.hurts.sskirillss.relics.items.relics.base;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

// A relic gains experience on its stack as it is used; every 100 experience is a level, up to 10.
public interface IRelicItem {
    DataComponentType<Integer> EXPERIENCE = new DataComponentType<>();

    default int getRelicLevel(ItemStack stack) {
        return Math.min(10, stack.getOrDefault(EXPERIENCE, 0) / 100);
    }

    default void spreadRelicExperience(LivingEntity entity, ItemStack stack, int amount) {
        stack.set(EXPERIENCE, stack.getOrDefault(EXPERIENCE, 0) + amount);
    }
}
