// Stand-in for Minecraft's RecipeManager, holding the vanilla recipes the mod's jobs use (the game cannot be had here).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike the game, which loads recipes from data packs, this stub builds a fixed set of vanilla
 * crafting and smelting recipes in its constructor, so any recipe not listed here does not exist.
 */
public class RecipeManager {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry", "mangrove"};
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        Ingredient planks = Ingredient.of(ItemTags.PLANKS);
        for (String wood : WOODS) {
            shaped(wood + "_planks", 4, "L", 'L', item(wood + "_log"));
            smelt(wood + "_log", "charcoal");
        }
        shaped("stick", 4, "P/P", 'P', planks);
        shaped("crafting_table", 1, "PP/PP", 'P', planks);
        shaped("chest", 1, "PPP/P P/PPP", 'P', planks);
        shaped("furnace", 1, "CCC/C C/CCC", 'C', item("cobblestone"));
        shaped("torch", 4, "C/S", 'C', Ingredient.of(item("coal"), item("charcoal")), 'S', item("stick"));
        String[] tiers = {"wooden", "stone", "iron", "golden", "diamond"};
        Object[] materials = {planks, Ingredient.of(item("cobblestone"), item("cobbled_deepslate")), item("iron_ingot"), item("gold_ingot"), item("diamond")};
        for (int i = 0; i < tiers.length; i++) {
            Object m = materials[i];
            Item stick = item("stick");
            shaped(tiers[i] + "_pickaxe", 1, "MMM/ S / S ", 'M', m, 'S', stick);
            shaped(tiers[i] + "_axe", 1, "MM/MS/ S", 'M', m, 'S', stick);
            shaped(tiers[i] + "_shovel", 1, "M/S/S", 'M', m, 'S', stick);
            shaped(tiers[i] + "_sword", 1, "M/M/S", 'M', m, 'S', stick);
            shaped(tiers[i] + "_hoe", 1, "MM/ S/ S", 'M', m, 'S', stick);
        }
        String[] armors = {"leather", "iron", "golden", "diamond"};
        String[] armorMaterials = {"leather", "iron_ingot", "gold_ingot", "diamond"};
        for (int i = 0; i < armors.length; i++) {
            Item m = item(armorMaterials[i]);
            shaped(armors[i] + "_helmet", 1, "MMM/M M", 'M', m);
            shaped(armors[i] + "_chestplate", 1, "M M/MMM/MMM", 'M', m);
            shaped(armors[i] + "_leggings", 1, "MMM/M M/M M", 'M', m);
            shaped(armors[i] + "_boots", 1, "M M/M M", 'M', m);
        }
        shaped("bucket", 1, "I I/ I ", 'I', item("iron_ingot"));
        shaped("shield", 1, "PIP/PPP/ P ", 'P', planks, 'I', item("iron_ingot"));
        shaped("flint_and_steel", 1, "IF", 'I', item("iron_ingot"), 'F', item("flint"));
        shaped("bread", 1, "WWW", 'W', item("wheat"));
        shaped("arrow", 4, "F/S/E", 'F', item("flint"), 'S', item("stick"), 'E', item("feather"));
        shaped("bow", 1, " SX/S X/ SX", 'S', item("stick"), 'X', item("string"));
        shaped("blaze_powder", 2, "B", 'B', item("blaze_rod"));
        shaped("ender_eye", 1, "PB", 'P', item("ender_pearl"), 'B', item("blaze_powder"));

        for (String metal : new String[]{"iron", "gold", "copper"}) {
            smelt("raw_" + metal, metal + "_ingot");
            smelt(metal + "_ore", metal + "_ingot");
            smelt("deepslate_" + metal + "_ore", metal + "_ingot");
        }
        smelt("ancient_debris", "netherite_scrap");
        smelt("sand", "glass");
        smelt("cobblestone", "stone");
        for (String food : new String[]{"beef", "porkchop", "chicken", "mutton", "cod", "salmon"}) smelt(food, "cooked_" + food);
        smelt("potato", "baked_potato");
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        return out;
    }

    // pattern: grid rows split by '/', ' ' an empty cell; key: pairs of char and Ingredient/ItemLike.
    private void shaped(String result, int count, String pattern, Object... key) {
        Map<Character, Ingredient> keys = new HashMap<>();
        for (int i = 0; i < key.length; i += 2) {
            keys.put((Character) key[i], key[i + 1] instanceof Ingredient ing ? ing : Ingredient.of((ItemLike) key[i + 1]));
        }
        NonNullList<Ingredient> grid = NonNullList.create();
        // The rows are joined into one flat list, so unlike the game no width or height is kept:
        // "P/P" and "PP" give the same grid.
        for (char c : pattern.replace("/", "").toCharArray()) grid.add(c == ' ' ? Ingredient.EMPTY : keys.get(c));
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(result), new ShapedRecipe(grid, new ItemStack(item(result), count))));
    }

    private void smelt(String input, String result) {
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(result + "_from_smelting_" + input),
                new SmeltingRecipe(Ingredient.of(item(input)), new ItemStack(item(result)), 200)));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
    }
}
