// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack and clicks (the game cannot be had here).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * There are no data slots, listeners or broadcastChanges here, so slot changes are never synced to
 * the client as the game does.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    @Nullable private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    public ItemStack getCarried() { return carried; }

    // The slot contents, as the server sends them to the client's copy of the menu.
    public List<ItemStack> getItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) items.add(slot.getItem().copy());
        return items;
    }

    /**
     * stateId is ignored here, whereas the game keeps it to match client and server states.
     */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
    }

    // Closing the menu puts the carried stack back into the player's inventory.
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }

    // Left (0) / right (1) pickup and place, shift quick-move, and number-key swap with the hotbar.
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Clicks outside the slots do nothing here, whereas the game drops the carried stack when
        // slotId is -999.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        // CLONE, THROW, QUICK_CRAFT and PICKUP_ALL fall through with no effect, unlike the game.
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (type == ClickType.SWAP) {
            Inventory inv = player.getInventory();
            ItemStack hot = inv.getItem(button);
            if (!hot.isEmpty() && (!slot.mayPlace(hot) || hot.getCount() > slot.getMaxStackSize(hot))) return;
            if (!here.isEmpty() && !slot.mayPickup(player)) return;
            inv.setItem(button, here);
            slot.set(hot);
        } else if (type == ClickType.PICKUP) {
            if (carried.isEmpty()) {
                if (here.isEmpty() || !slot.mayPickup(player)) return;
                carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (!slot.mayPlace(carried)) {
                return;
            } else if (here.isEmpty()) {
                slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
                if (n <= 0) return;
                here.grow(n);
                carried.shrink(n);
                slot.setChanged();
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = here;
            }
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        }
    }

    // Merges into matching stacks first, then the first empty slot that accepts the stack.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(stack, here)) continue;
                int add = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                if (add <= 0) continue;
                here.grow(add);
                stack.shrink(add);
                slot.setChanged();
                moved = true;
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            return true;
        }
        return moved;
    }
}
