// Stand-in for Minecraft's SmithingRecipe (the game cannot be had here).
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

// No smithing recipe is loaded here; the mod only tests recipes against this type.
public interface SmithingRecipe extends Recipe<Container> {
}
