package com.ellato.helper.menu;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperInventory;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Helper inventory screen: four armor slots and two hand slots, columns of curio
 * slots to the left of them, and the helper's backpack over the player's own
 * inventory on the right.
 */
public class HelperMenu extends AbstractContainerMenu {

    public static final EquipmentSlot[] GEAR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };
    /**
     * Menu slot layout: gear 0-5, backpack 6-32, curios from 33, then the player inventory.
     */
    public static final int BAG_START = GEAR.length;
    /**
     * 6 + 27 = 33.
     */
    public static final int CURIO_START = BAG_START + 27;
    public final int helperId;
    /** Null on the client, where the real entity stays on the server. */
    @Nullable private final HelperEntity helper;
    public final List<CurioEntry> curios;
    /** Player inventory + hotbar slots begin here. */
    private final int playerStart;

    // Curio slots fill columns of CURIO_ROWS downward, the columns growing to the
    // left of the gear column.
    public static final int CURIO_ROWS = 8;
    /** Gear column. */
    public static final int GEAR_X = 12;
    public static final int GEAR_Y = 42;
    public static final int GEAR_STEP = 21;
    /** Helper hand slots. */
    public static final int HAND_X = 110;
    public static final int GRID_X = 136;
    public static final int BAG_Y = 50;
    public static final int INV_Y = 124;
    public static final int HOTBAR_Y = 182;

    /** One curios stack the helper can equip, with its current render (visibility) flag. */
    public static final class CurioEntry {
        public final String id;
        public final int index;
        public boolean render;
        CurioEntry(String id, int index, boolean render) {
            this.id = id;
            this.index = index;
            this.render = render;
        }
    }

    /** Server-side constructor: binds to the real helper and scans its curios. */
    public HelperMenu(int containerId, Inventory playerInv, HelperEntity helper) {
        // This list must match what writeOpenData sends, or client and server slot indices drift
        // apart.
        this(containerId, playerInv, helper, helper.getId(),
                ModList.get().isLoaded("curios") ? CurioSlots.entries(helper) : List.of());
    }

    /** Client-side factory: the curio layout rides along in the spawn data so both sides match. */
    public static HelperMenu fromNetwork(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The read order must mirror writeOpenData: helper id, count, then id/index/render for
        // each entry.
        int helperId = buf.readVarInt();
        int count = buf.readVarInt();
        List<CurioEntry> curios = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            curios.add(new CurioEntry(buf.readUtf(), buf.readVarInt(), buf.readBoolean()));
        }
        return new HelperMenu(containerId, playerInv, null, helperId, curios);
    }

    /** Writes the layout fromNetwork() reads. */
    public static void writeOpenData(RegistryFriendlyByteBuf buf, HelperEntity helper) {
        // Any change here must be matched in fromNetwork.
        buf.writeVarInt(helper.getId());
        List<CurioEntry> curios = ModList.get().isLoaded("curios")
                ? CurioSlots.entries(helper) : List.of();
        buf.writeVarInt(curios.size());
        for (CurioEntry entry : curios) {
            buf.writeUtf(entry.id);
            buf.writeVarInt(entry.index);
            buf.writeBoolean(entry.render);
        }
    }

    private HelperMenu(int containerId, Inventory playerInv, @Nullable HelperEntity helper,
                       int helperId, List<CurioEntry> curios) {
        super(HelperInventory.MENU.get(), containerId);
        this.helper = helper;
        this.helperId = helperId;
        this.curios = curios;

        // Equipment: the entity is the storage. No duplicate copy to drift out of sync.
        var gear = helper != null
                ? (Container) new Container() {
                    @Override public int getContainerSize() { return GEAR.length; }
                    @Override public boolean isEmpty() {
                        for (EquipmentSlot s : GEAR) if (!helper.getItemBySlot(s).isEmpty()) return false;
                        return true;
                    }
                    @Override public ItemStack getItem(int i) { return helper.getItemBySlot(GEAR[i]); }
                    @Override public ItemStack removeItem(int i, int n) {
                        ItemStack s = helper.getItemBySlot(GEAR[i]);
                        // split mutates the entity's stack in place. When the whole stack is
                        // taken, it is replaced with EMPTY.
                        if (s.isEmpty() || n <= 0) return ItemStack.EMPTY;
                        ItemStack out = s.split(n);
                        helper.setItemSlot(GEAR[i], s.isEmpty() ? ItemStack.EMPTY : s);
                        return out;
                    }
                    @Override public ItemStack removeItemNoUpdate(int i) {
                        ItemStack s = helper.getItemBySlot(GEAR[i]);
                        helper.setItemSlot(GEAR[i], ItemStack.EMPTY);
                        return s;
                    }
                    @Override public void setItem(int i, ItemStack s) { helper.setItemSlot(GEAR[i], s); }
                    // Nothing to flush, since every write already goes through setItemSlot.
                    @Override public void setChanged() {}
                    @Override public boolean stillValid(Player p) { return true; }
                    @Override public void clearContent() {
                        for (EquipmentSlot s : GEAR) helper.setItemSlot(s, ItemStack.EMPTY);
                    }
                }
                : new SimpleContainer(GEAR.length);
        // The first four GEAR entries are the armor slots.
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = GEAR[i];
            addSlot(new Slot(gear, i, GEAR_X, GEAR_Y + i * GEAR_STEP) {
                @Override public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
                    // Armor getIndex runs feet 0 to head 3, so HEAD picks the helmet icon.
                    return Pair.of(InventoryMenu.BLOCK_ATLAS, ARMOR_ICONS[slot.getIndex()]);
                }
                @Override public boolean mayPlace(ItemStack stack) {
                    // The equipment slot is judged by the player's rule, not the helper's.
                    return stack.getEquipmentSlot() == slot
                            || playerInv.player.getEquipmentSlotForItem(stack) == slot;
                }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        // Main hand sits one step below the gear top and offhand two steps: y 63 and 84. These
        // hand slots have no placement rule.
        addSlot(new Slot(gear, 4, HAND_X, GEAR_Y + 21));
        addSlot(new Slot(gear, 5, HAND_X, GEAR_Y + GEAR_STEP * 2) {
            @Override public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
                return Pair.of(InventoryMenu.BLOCK_ATLAS, InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD);
            }
        });

        // Backpack: the entity's data attachment.
        IItemHandlerModifiable bag = helper != null
                ? (IItemHandlerModifiable) helper.getData(HelperInventory.BAG) : new ItemStackHandler(27);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Backpack indices 0-26, row-major.
                addSlot(new SlotItemHandler(bag, c + r * 9, GRID_X + c * 18, BAG_Y + r * 18));
            }
        }

        // Curio slots, filling each column top to bottom.
        for (int col = 0; col < curios.size(); col++) {
            // For example, entry 10 lands in column 1, row 2, at x -56, y 44.
            int column = col / CURIO_ROWS;
            int row = col % CURIO_ROWS;
            int rightX = curioX(column);
            int rightY = 8 + row * 18;
            CurioEntry entry = curios.get(col);
            // Every branch adds exactly one slot, so indices stay aligned with the server.
            if (helper != null) {
                addSlot(CurioSlots.slot(helper, entry.id, entry.index, rightX, rightY));
            } else {
                addSlot(ModList.get().isLoaded("curios")
                        ? CurioSlots.clientSlot(
                                playerInv.player.level().getEntity(helperId) instanceof HelperEntity h ? h : null,
                                entry.id, rightX, rightY)
                        : new SlotItemHandler(new ItemStackHandler(1), 0, rightX, rightY));
            }
        }

        // Player inventory (main rows then hotbar, standard vanilla order).
        playerStart = slots.size();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Main inventory is indices 9-35 and the hotbar is 0-8.
                addSlot(new Slot(playerInv, c + r * 9 + 9, GRID_X + c * 18, INV_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            addSlot(new Slot(playerInv, c, GRID_X + c * 18, HOTBAR_Y));
        }
    }

    // Indexed by EquipmentSlot.getIndex() of the armor slots: feet, legs, chest, head.
    private static final ResourceLocation[] ARMOR_ICONS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET
    };

    /** Client: copies the screen's curios snapshot onto the predicting stacks. */
    public void mirrorCurios(HelperEntity live) {
        // Without curios there are no stacks to mirror onto.
        if (!ModList.get().isLoaded("curios")) return;
        for (int i = 0; i < curios.size(); i++) {
            CurioEntry entry = curios.get(i);
            // Curio slots were added in list order, so slot CURIO_START + i holds entry i.
            CurioSlots.mirror(live, entry.id, entry.index,
                    slots.get(CURIO_START + i).getItem(), entry.render);
        }
    }

    /** X of a curio column, counted leftward from the gear column. */
    public static int curioX(int column) {
        // Negative x lies left of the menu origin: column 0 is at -24, column 1 at -56.
        return -24 - column * 32;
    }

    /** Columns the curio bank occupies, for sizing the panel. */
    public int curioColumns() {
        // Ceiling division, so 9 entries give 2 columns and 0 entries give 0.
        return (curios.size() + CURIO_ROWS - 1) / CURIO_ROWS;
    }

    /** Server: a curio slot's visibility dot was clicked. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is the entry's position in curios, not its curios index. The client half
        // never applies toggles.
        if (id < 0 || id >= curios.size() || helper == null) return false;
        CurioEntry entry = curios.get(id);
        // The menu's copy flips even when curios is absent.
        entry.render = !entry.render;
        if (ModList.get().isLoaded("curios")) {
            CurioSlots.setRender(helper, entry.id, entry.index, entry.render);
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index >= playerStart) {
            // Armor slots, then curios, then the backpack; the hand slots are skipped.
            if (!moveItemStackTo(stack, 0, 4, false)
                    && !moveItemStackTo(stack, CURIO_START, playerStart, false)
                    && !moveItemStackTo(stack, BAG_START, CURIO_START, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, playerStart, slots.size(), true)) {
            return ItemStack.EMPTY;
        }
        // An emptied source is cleared through setByPlayer. A partly moved one is only marked
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client half always reports valid.
        if (helper == null) return true; // client half; server revalidates
        // Only the owner, within ten blocks.
        return helper.isAlive() && !helper.isRemoved() && helper.isOwner(player)
                && helper.distanceToSqr(player) < 100.0;
    }

    /** The bound helper; null on the client. */
    @Nullable
    public HelperEntity helper() {
        return helper;
    }

    public static void open(ServerPlayer player, HelperEntity helper) {
        // The buffer written here is what fromNetwork reads on the client.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new HelperMenu(id, inv, helper),
                helper.getDisplayName()), buf -> writeOpenData(buf, helper));
    }
}
