/*
 * Checks what happens when Dev right-clicks her with an item held, in ordered tests that share one
 * helper. A weapon goes to her main hand and armor to its slot, with whatever she held returned to
 * Dev. A scroll is refused with a message. Food and shields stay with Dev and the click does not
 * change her stance. While she is downed nothing is handed over. hand gives Dev an item and
 * selects it, ready for the "!interact" that follows.
 */
package com.ellato.helper;

import static com.ellato.helper.menu.Clicks.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 10: gear handed to her by right-click (HelperEntity.mobInteract).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GearByHandTest {
    @Test
    @Order(1) // Job 10: a weapon goes to her main hand and the one she held comes back to Dev
    void weaponToMainHand() {
        HelperEntity helper = Game.summon();
        Game.run("/give minecraft:diamond_sword"); // hotbar 1
        Game.run("!slot 1");
        Game.run("!interact");
        assertEquals("minecraft:diamond_sword", id(helper.getMainHandItem()));
        // The iron sword she held before lands in the hotbar slot the diamond sword left.
        assertEquals("minecraft:iron_sword", id(Game.dev().getInventory().getItem(1)));
    }

    @Test
    @Order(2) // Job 10 rules: armor to its slot (swapped back), a scroll refused with advice, food and shields not taken
    void armorScrollAndOthers() {
        // This is the helper summoned in the first test, so the order annotations matter.
        HelperEntity helper = Game.helper();
        hand("minecraft:iron_chestplate");
        Game.run("!interact");
        // The first chestplate is equipped. The second then displaces it, and the first one comes
        // back to Dev's hand.
        hand("minecraft:diamond_chestplate");
        Game.run("!interact");
        assertEquals("minecraft:diamond_chestplate", id(helper.getItemBySlot(EquipmentSlot.CHEST)));
        assertEquals("minecraft:iron_chestplate", id(Game.dev().getMainHandItem())); // the displaced one
        hand("irons_spellbooks:scroll");
        assertTrue(Game.run("!interact").contains("I don't learn spells directly from scrolls!"));
        assertEquals("irons_spellbooks:scroll", id(Game.dev().getMainHandItem()));
        HelperEntity.Stance stance = helper.getStance();
        for (String item : new String[] {"minecraft:bread", "minecraft:shield"}) {
            hand(item);
            Game.run("!interact");
            assertEquals(item, id(Game.dev().getMainHandItem()));
        }
        assertEquals(stance, helper.getStance()); // holding something, the click is no stance toggle
    }

    @Test
    @Order(3) // Job 10: while she is downed nothing is handed over
    void notWhileDowned() {
        HelperEntity helper = Game.helper();
        // A fatal hit downs her, so the handing-over below can be tested in that state.
        Game.run("/damage @e[type=blighted_helper:helper] 100");
        assertTrue(helper.isDowned());
        hand("minecraft:netherite_sword");
        Game.run("!interact");
        assertEquals("minecraft:netherite_sword", id(Game.dev().getMainHandItem()));
    }

    // Gives Dev the item and selects it.
    private static void hand(String item) {
        // The free slot is chosen before the give so the item lands in it and can then be
        // selected.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give " + item);
        Game.run("!slot " + slot);
    }
}
