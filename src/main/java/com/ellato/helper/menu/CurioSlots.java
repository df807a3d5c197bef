package com.ellato.helper.menu;

import com.ellato.helper.HelperEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.network.server.sync.SPacketSyncRender;

/**
 * Every curios touchpoint the helper menu makes lives here, and this class is
 * touched only behind a {@code ModList.isLoaded("curios")} guard, so without
 * curios none of this class's references are ever resolved.
 */
final class CurioSlots {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CurioSlots() {}

    /**
     * The visible curio stacks the helper can equip, in the order the curios
     * inventory lists them, so the client's {@code CurioEntry} list and the server's match.
     */
    static List<HelperMenu.CurioEntry> entries(LivingEntity helper) {
        List<HelperMenu.CurioEntry> result = new ArrayList<>();
        // No curios inventory gives an empty list, so the menu gets no curio slots at all.
        Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(helper);
        if (opt.isEmpty()) return result;

        for (var entry : opt.get().getCurios().entrySet()) {
            ICurioStacksHandler stacks = entry.getValue();
            // Hidden stacks are left out, so the list position of an entry is not its index within
            // the curios inventory.
            if (!stacks.isVisible()) continue;
            for (int i = 0; i < stacks.getSlots(); i++) {
                // getRenders may be shorter than getSlots; missing flags count as rendered.
                boolean render = i >= stacks.getRenders().size() || stacks.getRenders().get(i);
                result.add(new HelperMenu.CurioEntry(entry.getKey(), i, render));
            }
        }
        return result;
    }

    /** Server-side slot backed by the actual curios storage, with placement rules. */
    static Slot slot(HelperEntity helper, String id, int index, int x, int y) {
        // If the stacks handler can't be found, a detached handler with index + 1 slots keeps the
        // slot index in range. Items placed there never reach the curios inventory.
        IItemHandlerModifiable handler = CuriosApi.getCuriosInventory(helper)
                .flatMap(inv -> inv.getStacksHandler(id))
                .<IItemHandlerModifiable>map(ICurioStacksHandler::getStacks)
                .orElseGet(() -> new ItemStackHandler(index + 1));
        return new CurioSlot(handler, index, x, y, helper, id);
    }

    /** Client-side placeholder so slot indices stay aligned with the server menu. */
    static Slot clientSlot(LivingEntity helper, String id, int x, int y) {
        // The helper may be null here when the entity isn't loaded on the client. mayPlace then
        // accepts any non-empty stack.
        return new CurioSlot(new ItemStackHandler(1), 0, x, y, helper, id);
    }

    /** Client-side mirror of the container's curios stacks and render flags. */
    static void mirror(LivingEntity helper, String id, int index, ItemStack contents, boolean render) {
        CuriosApi.getCuriosInventory(helper)
                .flatMap(inv -> inv.getStacksHandler(id))
                .ifPresent(stacks -> {
                    // The live stack count can be smaller than when the menu opened. Out-of-range
                    // indices are ignored.
                    if (index >= stacks.getSlots()) return;
                    // Only writes on a difference. The copy keeps the curios stack from sharing an
                    // instance with the menu slot's stack.
                    if (!ItemStack.matches(stacks.getStacks().getStackInSlot(index), contents)) {
                        stacks.getStacks().setStackInSlot(index, contents.copy());
                    }
                    // The render list can be shorter than the slot count. A missing flag is left
                    // as is.
                    if (index < stacks.getRenders().size()) stacks.getRenders().set(index, render);
                });
    }

    /** Server: applies a toggle and pushes it to watching clients. */
    static void setRender(HelperEntity helper, String id, int index, boolean render) {
        CuriosApi.getCuriosInventory(helper)
                .flatMap(inv -> inv.getStacksHandler(id))
                .ifPresent(stacks -> {
                    // An out-of-range toggle is dropped without sending anything to clients.
                    if (index >= stacks.getRenders().size()) return;
                    stacks.getRenders().set(index, render);
                    PacketDistributor.sendToPlayersTrackingEntity(
                            helper, new SPacketSyncRender(helper.getId(), id, index, render));
                });
    }

    /** A curio slot with curios' own {@code canEquip} rules plus the 1-per-slot cap. */
    private static final class CurioSlot extends SlotItemHandler {
        private final LivingEntity helper;
        private final String id;
        private final int curioIndex;

        CurioSlot(IItemHandlerModifiable handler, int slot, int x, int y, LivingEntity helper, String id) {
            super(handler, slot, x, y);
            this.helper = helper;
            this.id = id;
            this.curioIndex = slot;
        }

        @Override public boolean mayPlace(ItemStack stack) {
            if (stack.isEmpty()) return false;
            if (helper == null) return true; // client-side prediction only
            // A non-cosmetic, visible slot at this entry's index.
            SlotContext ctx = new SlotContext(id, helper, curioIndex, false, true);
            // Stacks with no curio get no canEquip veto, but must still pass isStackValid.
            return CuriosApi.isStackValid(ctx, stack)
                    && CuriosApi.getCurio(stack).map(curio -> curio.canEquip(ctx)).orElse(true);
        }

        /**
         * One item per curio slot, whatever the stack's own limit.
         */
        @Override public int getMaxStackSize() { return 1; }

        @Override public int getMaxStackSize(ItemStack stack) { return 1; }
    }
}
