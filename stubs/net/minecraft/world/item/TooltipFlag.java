// Stand-in for Minecraft's TooltipFlag (the game cannot be had here).
package net.minecraft.world.item;

/**
 * Only NORMAL exists, with no methods, while Minecraft also has ADVANCED and isAdvanced.
 */
public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
