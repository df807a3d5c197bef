// Stand-in for Minecraft's CraftingRecipe (the game cannot be had here).
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public interface CraftingRecipe extends Recipe<Container> {
    @Override
    default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
