// Stand-in for Curios' curio inventory of an entity (the mod cannot be had here).
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

// One stacks handler of size 1 per slot id the entity type's curios data file lists, in file order.
// Made empty as an attachment; the first lookup binds it to its entity and lays out the slots.
public class CurioInventory implements ICuriosItemHandler, INBTSerializable<CompoundTag> {
    private LivingEntity entity;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    // A save read before the slots were laid out, applied when they are.
    private CompoundTag pending;
    private HolderLookup.Provider pendingProvider;

    public CurioInventory bind(LivingEntity entity, List<String> slotIds) {
        if (this.entity != null) return this;
        this.entity = entity;
        // Each slot id gets exactly one stack here, while Curios sizes each slot from its slot
        // data plus slot attribute modifiers.
        for (String id : slotIds) curios.put(id, new CurioStacksHandler(1));
        if (pending != null) deserializeNBT(pendingProvider, pending);
        pending = null;
        return this;
    }

    @Override public Map<String, ICurioStacksHandler> getCurios() { return curios; }

    @Override public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override public boolean isEquipped(Predicate<ItemStack> filter) { return findFirstCurio(filter).isPresent(); }

    @Override public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            IItemHandlerModifiable stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.isEmpty() && filter.test(stack)) {
                    // Visible is always true here, even when the stack's render flag is off;
                    // Curios passes that render flag as the visible value.
                    return Optional.of(new SlotResult(new SlotContext(entry.getKey(), entity, i, false, true), stack));
                }
            }
        }
        return Optional.empty();
    }

    @Override public IItemHandlerModifiable getEquippedCurios() {
        return new Combined(curios.values());
    }

    // Saved per slot id; ids the data file no longer lists are dropped on load.
    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        if (pending != null) return pending;
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            CompoundTag slot = ((CurioStacksHandler) entry.getValue()).serializeNBT(provider);
            List<Boolean> renders = entry.getValue().getRenders();
            for (int i = 0; i < renders.size(); i++) slot.putBoolean("Render" + i, renders.get(i));
            tag.put(entry.getKey(), slot);
        }
        return tag;
    }

    @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        if (entity == null) {
            pending = tag;
            pendingProvider = provider;
            return;
        }
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            if (!tag.contains(entry.getKey())) continue;
            CompoundTag slot = tag.getCompound(entry.getKey());
            ((CurioStacksHandler) entry.getValue()).deserializeNBT(provider, slot);
            List<Boolean> renders = entry.getValue().getRenders();
            for (int i = 0; i < renders.size(); i++) {
                if (slot.contains("Render" + i)) renders.set(i, slot.getBoolean("Render" + i));
            }
        }
    }

    // All slots end to end; flat slot n maps to one stacks handler and its own slot index.
    private static final class Combined implements IItemHandlerModifiable {
        private final List<IItemHandlerModifiable> owner = new ArrayList<>();
        private final List<Integer> local = new ArrayList<>();

        Combined(Collection<ICurioStacksHandler> handlers) {
            for (ICurioStacksHandler handler : handlers) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    owner.add(handler.getStacks());
                    local.add(i);
                }
            }
        }

        @Override public int getSlots() { return owner.size(); }

        @Override public ItemStack getStackInSlot(int slot) { return owner.get(slot).getStackInSlot(local.get(slot)); }

        @Override public void setStackInSlot(int slot, ItemStack stack) { owner.get(slot).setStackInSlot(local.get(slot), stack); }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return owner.get(slot).insertItem(local.get(slot), stack, simulate);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return owner.get(slot).extractItem(local.get(slot), amount, simulate);
        }

        @Override public int getSlotLimit(int slot) { return owner.get(slot).getSlotLimit(local.get(slot)); }

        @Override public boolean isItemValid(int slot, ItemStack stack) { return owner.get(slot).isItemValid(local.get(slot), stack); }
    }
}
