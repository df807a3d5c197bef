/*
 * Walks through the starter screen as a player would, in declared order; each test depends on the
 * companion the previous one left. Real sleeps cover the screen's wall-clock animations, while
 * Game.tick advances server time for the cooldowns. The second test sets those two clocks 8 ticks
 * apart to show the server's cooldown decides.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.client.starter.HelperStarterScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 2: the starter screen opens at first login; a card click and a typed name pick her; confirm
// summons that variant with that name; cooldown refusals are shown. The screen animates on the wall
// clock, so the test waits real milliseconds where a player would.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StarterChoiceTest {
    // GUI 427x240: cards at y 166-218 from x 135 (30 px wide, 40 apart); the name at (213, 146).
    private static final String DEMON_CARD = "!click 233 190";
    private static final String NAME = "!click 213 150";

    @Test
    @Order(1)
    void firstLoginChoiceSummonsThatVariantWithThatName() throws InterruptedException {
        assertTrue(Game.tick(30).contains("[screen] HelperStarterScreen"));
        // x 233 lies in the third card, which spans 215 to 245 (135 + 2 × 40, 30 wide), and y 190
        // lies within 166 to 218; the pick plays a chime.
        assertTrue(Game.run(DEMON_CARD).contains("amethyst_block.chime"));
        Game.run(NAME);
        Game.run("!type Vex");
        Game.run("!key enter");
        // Only the output of the second enter is checked for the summon message.
        String out = Game.run("!key enter");
        assertTrue(out.contains("You have summoned Vex (Infernal Fiend, Lv 1)!"), out);
        assertEquals(HelperVariant.DEMON, Game.helper().getVariant());
        // The screen closes on the first tick after its 560 ms closing flash.
        Thread.sleep(600);
        // One tick after the 600 ms sleep lets the screen notice its flash has ended and close.
        Game.tick(1);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    @Order(2)
    void cooldownsLockTheButtonAndTheServerRefuses() throws InterruptedException {
        assertTrue(Game.run("/hp choose").contains("[screen] HelperStarterScreen"));
        // The button fades in after 900 ms; the active companion shows the summon countdown, another
        // the selection countdown, and a locked confirm only plays the refusal sound.
        Thread.sleep(1000);
        assertTrue(Game.run("!screen").contains("UNSUMMON ("));
        // Key 1 selects a card other than the active DEMON, so the label switches from the summon
        // countdown to the selection countdown.
        Game.run("!key 1");
        assertTrue(Game.run("!screen").contains("CHOOSE ("));
        // A locked confirm only plays the refusal sound, and the variant stays DEMON.
        assertTrue(Game.run("!key enter").contains("entity.villager.no"));
        assertEquals(HelperVariant.DEMON, Game.helper().getVariant());
        Game.run("!key escape");
        // The screen counts down from when it opened; when it runs ahead of the server (8 ticks, 400
        // ms, left here), the server still refuses the choice.
        Game.tick((int) HelperManager.getChooseCooldownRemainingTicks(Game.dev()) - 8);
        Game.run("/hp choose");
        Thread.sleep(450);
        Game.run("!key 1");
        String out = Game.run("!key enter");
        assertTrue(out.contains("Companion selection is on cooldown (1s remaining)."), out);
        assertEquals(HelperVariant.DEMON, Game.helper().getVariant());
    }

    @Test
    @Order(3)
    void confirmingTheActiveCompanionUnsummonsHer() throws InterruptedException {
        // The 20 ticks outlast the 8 left on the server cooldown, so this choose is not refused.
        Thread.sleep(600);
        Game.tick(20);
        Game.run("/hp choose");
        assertTrue(Minecraft.getInstance().screen instanceof HelperStarterScreen);
        // Confirming straight away on the reopened screen unsummons the active companion, leaving
        // Game.helper() null.
        String out = Game.run("!key enter");
        assertTrue(out.contains("Vex has returned to the Dream Charm."), out);
        assertNull(Game.helper());
    }
}
