// Stand-in for Minecraft's FurnaceBlockEntity: slot 0 input, 1 fuel, 2 result (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Smelts one input at a time with a few hard-coded fuels, and gives no experience.
 */
public class FurnaceBlockEntity extends BaseContainerBlockEntity {
    private int litTime;
    private int cookingProgress;

    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }

    // Burn time in ticks (one item smelts in 200).
    private static int burnTime(ItemStack fuel) {
        Item item = fuel.getItem();
        if (item == Items.COAL || item == Items.CHARCOAL) return 1600;
        if (item == Items.BLAZE_ROD) return 2400;
        if (item == Items.LAVA_BUCKET) return 20000;
        if (fuel.is(ItemTags.LOGS) || fuel.is(ItemTags.PLANKS) || item == Items.CRAFTING_TABLE || item == Items.CHEST) return 300;
        if (item == Items.STICK) return 100;
        return 0;
    }

    @Override
    public void tick() {
        if (litTime > 0) litTime--;
        SmeltingRecipe recipe = recipeFor(items[0]);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.getResultItem(level.registryAccess());
        boolean fits = recipe != null && (items[2].isEmpty()
                || ItemStack.isSameItemSameComponents(items[2], result) && items[2].getCount() + result.getCount() <= items[2].getMaxStackSize());
        if (fits && litTime == 0 && burnTime(items[1]) > 0) {
            litTime = burnTime(items[1]);
            items[1].shrink(1);
            // A used lava bucket leaves no empty bucket behind, unlike vanilla.
            if (items[1].isEmpty()) items[1] = ItemStack.EMPTY;
        }
        if (!fits || litTime == 0) {
            // Progress drops straight to zero, where vanilla winds it back two ticks at a time
            // once the fuel runs out.
            cookingProgress = 0;
            return;
        }
        if (++cookingProgress < recipe.getCookingTime()) return;
        cookingProgress = 0;
        if (items[2].isEmpty()) items[2] = result.copy();
        else items[2].grow(result.getCount());
        items[0].shrink(1);
        if (items[0].isEmpty()) items[0] = ItemStack.EMPTY;
    }

    private SmeltingRecipe recipeFor(ItemStack input) {
        if (input.isEmpty() || !(level instanceof ServerLevel server)) return null;
        for (RecipeHolder<SmeltingRecipe> holder : server.getRecipeManager().getAllRecipesFor(RecipeType.SMELTING)) {
            if (holder.value().getIngredients().get(0).test(input)) return holder.value();
        }
        return null;
    }
}
