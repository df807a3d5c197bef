// Stand-in for Minecraft's Recipe (the game cannot be had here).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * It lacks matches, assemble and getSerializer, which Minecraft's Recipe declares.
 */
public interface Recipe<C extends Container> {
    NonNullList<Ingredient> getIngredients();

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();

    default boolean isSpecial() { return false; }
}
