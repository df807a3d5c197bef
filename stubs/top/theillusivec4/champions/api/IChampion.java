// Stand-in for Champions' IChampion (the mod cannot be had here).
package top.theillusivec4.champions.api;

import net.minecraft.world.entity.LivingEntity;

// A mob that may become a champion.
public record IChampion(LivingEntity entity) {
}
