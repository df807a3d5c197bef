// Stand-in for Minecraft's ChargedProjectiles component, the ammo loaded in a crossbow (the game cannot be had here).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(ItemStack stack) { return new ChargedProjectiles(List.of(stack.copy())); }

    public boolean isEmpty() { return items.isEmpty(); }

    // Copies, so the loaded ammo cannot be changed through them.
    public List<ItemStack> getItems() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : items) out.add(stack.copy());
        return out;
    }
}
