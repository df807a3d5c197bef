/*
 * Drives the helper's inventory screen the way a player would and checks the effects on her
 * equipment, curios and bag. Input goes through Clicks' "!click" lines, key presses and chat
 * commands. The tests run in order and share state. The first summons her, and the later ones take
 * her from Game.helper() and rely on items and placements made before. give records the free slot
 * before a /give so a test knows where the item landed. shown and curioIn read her curio state
 * through the Curios API.
 */
package com.ellato.helper.menu;

import static com.ellato.helper.menu.Clicks.curio;
import static com.ellato.helper.menu.Clicks.eye;
import static com.ellato.helper.menu.Clicks.id;
import static com.ellato.helper.menu.Clicks.inv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperCurioCompat;
import com.ellato.helper.HelperEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import top.theillusivec4.curios.api.CuriosApi;

// Job 9: her inventory menu (HelperMenu, CurioSlots) shown by HelperScreen.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HelperMenuTest {
    @Test
    @Order(1) // Job 9: R inventory opens it; click and shift-click move items; the eye hides a curio
    void inventoryMenu() {
        assertTrue(Game.run("/hp inventory").contains("Your companion must be within 10 blocks.")); // none yet
        HelperEntity helper = Game.summon();
        Game.tick(30); // the starter screen pops up 25 ticks after login; her menu replaces it
        Game.run("/give relics:holy_locket"); // hotbar 1 (the Dream Charm is in 0)
        Game.run("/give minecraft:diamond_helmet"); // hotbar 2
        assertTrue(Game.run("/hp inventory").contains("[screen] HelperScreen"));
        String screen = Game.run("!screen");
        // The health text the screen should show, both values rounded to whole numbers.
        String health = Math.round(helper.getHealth()) + " / " + Math.round(helper.getMaxHealth());
        assertTrue(screen.contains(helper.getName().getString()) && screen.contains(health)
                && screen.contains("[Iron Sword] @170,78"), screen); // her sword in the main-hand slot
        // Picks the locket up from hotbar slot 1 and places it in the necklace slot.
        Game.run(inv(1));
        Game.run(curio("necklace"));
        assertTrue(HelperCurioCompat.hasCurio(helper, "relics:holy_locket"));
        // Shift-click moves the helmet straight into her head slot.
        Game.run(inv(2) + " shift");
        assertEquals("minecraft:diamond_helmet", id(helper.getItemBySlot(EquipmentSlot.HEAD)));
        Game.run(eye("necklace"));
        // Her client-side entity with the same id, separate from the server-side helper object.
        LivingEntity copy = (LivingEntity) Minecraft.getInstance().level.getEntity(helper.getId());
        assertFalse(shown(helper, "necklace"));
        assertFalse(shown(copy, "necklace")); // the toggle reached her client copy
        assertTrue(Game.run("!screen").contains("Hidden (necklace)"));
        Game.run("!key escape");
    }

    @Test
    @Order(2) // Job 9 rules: armor and curio slots take only what fits; shift-click fills armor, curios, then the bag
    void slotRules() {
        HelperEntity helper = Game.helper();
        int belt = give("relics:leather_belt");
        int boots = give("minecraft:diamond_boots");
        int diamond = give("minecraft:diamond");
        int sword = give("minecraft:diamond_sword");
        int book = give("irons_spellbooks:diamond_spell_book");
        Game.run("/hp inventory");
        Game.run(inv(belt));
        Game.run(curio("ring")); // a belt is no ring
        assertTrue(curioIn(helper, "ring").isEmpty());
        assertFalse(Game.dev().containerMenu.getCarried().isEmpty()); // still in hand
        Game.run(curio("belt"));
        assertFalse(curioIn(helper, "belt").isEmpty());
        Game.run(inv(diamond));
        Game.run(curio("charm")); // not a curio at all
        assertTrue(curioIn(helper, "charm").isEmpty());
        // Clicking the diamond's slot again drops the carried diamond back, so the hand is free
        // for the boots.
        Game.run(inv(diamond)); // put it back
        Game.run(inv(boots));
        // Armor slots are GEAR_STEP apart from GEAR_Y, so one step down is the chest slot.
        Game.run(Clicks.at(HelperMenu.GEAR_X, HelperMenu.GEAR_Y + HelperMenu.GEAR_STEP)); // chest slot
        assertTrue(helper.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        // Three steps down is the feet slot, which accepts the boots.
        Game.run(Clicks.at(HelperMenu.GEAR_X, HelperMenu.GEAR_Y + 3 * HelperMenu.GEAR_STEP)); // feet slot
        assertEquals("minecraft:diamond_boots", id(helper.getItemBySlot(EquipmentSlot.FEET)));
        Game.run(inv(book) + " shift"); // no armor slot takes it: the spellbook curio slot does
        assertTrue(HelperCurioCompat.hasEquippedSpellBook(helper));
        Game.run(inv(sword) + " shift"); // the hand slots are skipped: into her bag
        assertEquals("minecraft:iron_sword", id(helper.getMainHandItem()));
        assertEquals("minecraft:diamond_sword", id(helper.bag().getStackInSlot(0)));
        // Her main-hand slot sits at HAND_X, 21 px below GEAR_Y.
        Game.run(Clicks.at(HelperMenu.HAND_X, HelperMenu.GEAR_Y + 21) + " shift"); // her sword back to Dev
        assertTrue(helper.getMainHandItem().isEmpty());
        // Slot 8 is the last hotbar slot; shift-click filled it before any other free slot.
        assertEquals("minecraft:iron_sword", id(Game.dev().getInventory().getItem(8))); // last hotbar slot first
        Game.run("!key escape");
    }

    @Test
    @Order(3) // Job 9: sneak right-click and the chat order open it; out of reach or downed it stays shut
    void openersAndReach() {
        HelperEntity helper = Game.helper();
        Game.run("/hp name Emily");
        // Selects hotbar slot 0 before the sneak right-click.
        Game.run("!slot 0");
        Game.run("!sneak on");
        assertTrue(Game.run("!interact").contains("[screen] HelperScreen"));
        Game.run("!key escape");
        assertTrue(Game.run("Emily, open your inventory").contains("[screen] HelperScreen")); // ActionRequest
        // Stay keeps her in place while the player teleports 20 blocks away, past the 10-block
        // reach.
        Game.run("/hp stay");
        Game.run("/tp " + (helper.getX() + 20) + " 64 " + helper.getZ());
        assertTrue(Game.run("!screen").contains("[render] none")); // the server closed it: too far
        assertTrue(Game.run("/hp inventory").contains("Your companion must be within 10 blocks."));
        assertFalse(Game.run("Emily, open your inventory").contains("[screen]"));
        Game.run("/tp " + helper.getX() + " 64 " + helper.getZ());
        // 100 damage to every helper leaves her downed rather than gone, which the next check
        // relies on.
        Game.run("/damage @e[type=blighted_helper:helper] 100");
        assertTrue(helper.isDowned());
        assertFalse(Game.run("!interact").contains("[screen]"));
        Game.run("!sneak off");
    }

    private static int give(String item) {
        // The free slot is taken before the give, since the item goes into it.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give " + item);
        return slot;
    }

    private static boolean shown(LivingEntity entity, String id) {
        // The first render flag of her slot group with that id. orElseThrow fails the test if she
        // has no such group.
        return CuriosApi.getCuriosInventory(entity).flatMap(i -> i.getStacksHandler(id)).orElseThrow().getRenders().get(0);
    }

    private static ItemStack curioIn(LivingEntity entity, String id) {
        // The stack in slot 0 of her slot group with that id.
        return CuriosApi.getCuriosInventory(entity).flatMap(i -> i.getStacksHandler(id)).orElseThrow().getStacks().getStackInSlot(0);
    }
}
