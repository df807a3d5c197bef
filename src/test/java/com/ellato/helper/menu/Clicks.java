/*
 * Turns menu slot positions into "!click" commands for the helper's inventory screen. wear uses
 * them to move an item from the player's inventory into a curio slot. Fixed slots take their
 * positions from HelperMenu's constants, and curio slots from the open menu's slot list, so curio,
 * eye and wear need that menu open.
 */
package com.ellato.helper.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

// Clicks into her inventory screen as a player does, at the GUI positions of its slots: her panel
// (306x210) sits centred on the 427x240 GUI; "!click" goes to a slot's centre, 8 px in.
public final class Clicks {
    /**
     * Left edge of the panel: (427 - 306) / 2 = 121 / 2 = 60 in integer division.
     */
    private static final int LEFT = (427 - 306) / 2;
    /**
     * Top edge of the panel: (240 - 210) / 2 = 15.
     */
    private static final int TOP = (240 - 210) / 2;

    private Clicks() {
    }

    /** The "!click" line for the menu position (slot corner) x, y. */
    public static String at(int x, int y) {
        // A slot corner at (0, 0) gives a click at 68, 23.
        return "!click " + (LEFT + x + 8) + " " + (TOP + y + 8);
    }

    /** Dev's inventory slot (0-8 hotbar, 9-35 main rows) in her menu. */
    public static String inv(int slot) {
        // Hotbar slots lie on HOTBAR_Y. Main slots start at 9: slot 9 is column 0 on INV_Y, and
        // slot 20 is column 2, one row (18 px) lower.
        return slot < 9 ? at(HelperMenu.GRID_X + 18 * slot, HelperMenu.HOTBAR_Y)
                : at(HelperMenu.GRID_X + 18 * (slot % 9), HelperMenu.INV_Y + 18 * (slot / 9 - 1));
    }

    /** The curio slot of that id in the open menu. */
    public static String curio(String id) {
        Slot slot = curioSlot(id);
        return at(slot.x, slot.y);
    }

    /** The render eye of that curio slot: a 10 px box 12 px left of the slot and 3 px down. */
    public static String eye(String id) {
        Slot slot = curioSlot(id);
        // Aims at the centre of the eye box: 12 px left plus half of its 10 px gives slot.x - 7,
        // and 3 px down plus 5 gives slot.y + 8.
        return "!click " + (LEFT + slot.x - 7) + " " + (TOP + slot.y + 8);
    }

    /** Gives Dev the item, then puts it into her curio slot through her menu and closes it. */
    public static void wear(String item, String curioId) {
        // The free slot is read before the /give, since that is where the given item lands.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give " + item);
        Game.run("/hp inventory");
        // Picks the item up from that inventory slot; the next click drops it onto the curio slot.
        Game.run(inv(slot));
        Game.run(curio(curioId));
        Game.run("!key escape");
    }

    /** The item id of a stack, e.g. "minecraft:air" for an empty one. */
    public static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static Slot curioSlot(String id) {
        // Casts the player's open container, so the helper menu must be open or the cast fails.
        HelperMenu menu = (HelperMenu) Minecraft.getInstance().player.containerMenu;
        for (int i = 0; i < menu.curios.size(); i++) {
            // The i-th curio entry maps to menu slot CURIO_START + i.
            if (menu.curios.get(i).id.equals(id)) return menu.slots.get(HelperMenu.CURIO_START + i);
        }
        throw new AssertionError("no curio slot " + id);
    }
}
