/*
 * Checks the Dream Charm item across ordered tests on one game session. The first use with no
 * helper opens the starter picker, and later uses summon or unsummon her under a 5 s cooldown. A
 * sneak-use opens the picker with a shorter 15-tick cooldown. The charm also appears in the tools
 * creative tab and shows its tooltip lines. The helper chosen in the first test carries into the
 * later ones.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 26: the Dream Charm toggles her, sneak-use opens the starter screen; tooltip; creative tab.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DreamCharmTest {
    @Test
    @Order(1)
    void firstUseOpensThePickerThenUseTogglesHer() {
        // 30 ticks passes the first login, and escape closes any screen still open.
        Game.tick(30);
        Game.run("!key escape");
        Game.run("/give blighted_helper:dream_charm");
        // Never chose and no helper: the picker opens instead of a summon.
        assertTrue(Game.run("!use").contains("[screen] HelperStarterScreen"));
        assertNull(Game.helper());
        // Enter confirms the picker, and a helper exists only after that.
        Game.run("!key enter");
        assertNotNull(Game.helper());
        // The charm cools down with the summon cooldown: a use within 5 s does nothing.
        assertFalse(Game.run("!use").contains("returned"));
        // 100 ticks is the 5 s cooldown, after which the use unsummons her, and another 100 ticks
        // are needed before she can be summoned again.
        Game.tick(100);
        assertTrue(Game.run("!use").contains("has returned to the Dream Charm."));
        assertNull(Game.helper());
        Game.tick(100);
        assertTrue(Game.run("!use").contains("You have summoned"));
        assertNotNull(Game.helper());
    }

    @Test
    @Order(2)
    void sneakUseOpensThePickerWithAShortCooldown() {
        // Waits out the summon cooldown left by the previous test.
        Game.tick(100);
        Game.run("!sneak on");
        assertTrue(Game.run("!use").contains("[screen] HelperStarterScreen"));
        // Opening the picker by sneak-use leaves the current helper in the world.
        assertNotNull(Game.helper());
        Game.run("!key escape");
        // 15 ticks on the picker path only.
        assertFalse(Game.run("!use").contains("[screen]"));
        // 15 ticks is enough for the picker's cooldown, even though the 5 s summon cooldown has
        // not passed.
        Game.tick(15);
        assertTrue(Game.run("!use").contains("[screen] HelperStarterScreen"));
        Game.run("!key escape");
        Game.run("!sneak off");
    }

    @Test
    @Order(3)
    void tooltipLinesAndToolsTab() {
        assertTrue(ModLoader.tabContents(CreativeModeTabs.TOOLS_AND_UTILITIES).stream()
                .anyMatch(stack -> stack.getItem() instanceof DreamCharmItem));
        // Hover the charm (hotbar slot 0) in her inventory screen: pick it up and put it back.
        Game.run("/hp inventory");
        Game.run("!click 200 200");
        Game.run("!click 200 200");
        // The screen dump lists each hovered tooltip line with a "tooltip: " prefix, and the whole
        // dump serves as the failure message.
        String screen = Game.run("!screen");
        assertTrue(screen.contains("tooltip: Dream Charm"), screen);
        assertTrue(screen.contains("tooltip: Right-click to Summon or Unsummon your companion. (5s cooldown)"), screen);
        assertTrue(screen.contains("tooltip: Shift + Right-click to choose companion & view sanctuary."), screen);
        assertTrue(screen.contains("tooltip: Each companion keeps her own separate level, inventory & gear."), screen);
    }
}
