// Stand-in for Minecraft's Ingredient: a set of items or an item tag (the game cannot be had here).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<Item> items;
    @Nullable private final TagKey<Item> tag;
    @Nullable private ItemStack[] stacks;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike item : items) list.add(item.asItem());
        return new Ingredient(list, null);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        // The empty ingredient matches no stack here, while Minecraft's matches an empty stack.
        if (stack == null || stack.isEmpty()) return false;
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    // The matching items; a tag is resolved against the item registry on first use.
    public ItemStack[] getItems() {
        if (stacks == null) {
            List<ItemStack> out = new ArrayList<>();
            if (tag == null) {
                for (Item item : items) out.add(new ItemStack(item));
            } else {
                for (Item item : BuiltInRegistries.ITEM) if (item.getDefaultInstance().is(tag)) out.add(new ItemStack(item));
            }
            stacks = out.toArray(new ItemStack[0]);
        }
        return stacks;
    }

    public boolean isEmpty() { return tag == null && items.isEmpty(); }

    public boolean hasNoItems() { return getItems().length == 0; }
}
