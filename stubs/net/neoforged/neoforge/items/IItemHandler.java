// Stand-in for NeoForge's IItemHandler (NeoForge cannot be had here).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

// A row of item slots; insert/extract return what did not fit / what was taken, and change nothing when simulating.
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
