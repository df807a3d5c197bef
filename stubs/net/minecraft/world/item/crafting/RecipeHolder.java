// Stand-in for Minecraft's RecipeHolder, a recipe with its id (the game cannot be had here).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
