// Stand-in for Curios' SlotContext (the mod cannot be had here).
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

// Where a curio sits: slot id, wearer, index in that slot's stacks, cosmetic row, visible slot.
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
