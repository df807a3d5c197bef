// Stand-in for Minecraft's BaseContainerBlockEntity, a block entity holding item slots (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        clearContent();
    }

    @Override public int getContainerSize() { return items.length; }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Neither removeItem nor setItem calls setChanged or clamps the stack size, as vanilla's
        // container does.
        ItemStack out = items[slot].split(amount);
        if (items[slot].isEmpty()) items[slot] = ItemStack.EMPTY;
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = items[slot];
        items[slot] = ItemStack.EMPTY;
        return out;
    }

    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /**
     * Checks only that the player is within 8 blocks (64 squared) of the centre, not that this
     * block entity is still in the level.
     */
    @Override public boolean stillValid(Player player) { return player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64; }

    @Override public void clearContent() { java.util.Arrays.fill(items, ItemStack.EMPTY); }
}
