/*
 * Runs in declared order over one companion. The first test summons, configures and unsummons her;
 * the second times the summon cooldown; the third recalls her across distance; the fourth recalls
 * her across dimensions while she is downed. Every later test relies on Mira at level 4 left by
 * the first. resetcooldown precedes most summon and unsummon calls because both share one
 * cooldown.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 3: summon, unsummon and recall; her saved level/xp/name come back; cooldowns; R resetcooldown.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SummonTest {
    @Test
    @Order(1)
    void summonUnsummonAndSummonBack() {
        String out = Game.run("/hp summon");
        HelperEntity helper = Game.helper();
        assertNotNull(helper, out);
        // Never chosen: the default variant (0, Dragoness) at level 1, next to Dev.
        assertTrue(out.contains("(Dragoness, Lv 1)!") && out.contains("answers your call."), out);
        // A fresh summon places her within 5 blocks of the player.
        assertTrue(helper.distanceTo(Game.dev()) < 5.0F);
        Game.run("/hp level 4");
        Game.run("/hp xp 10");
        Game.run("/hp name Mira");
        // Unsummon shares the summon cooldown; resetcooldown clears it.
        has(Game.run("/hp unsummon"), "Companion unsummon is on cooldown (5s remaining).");
        has(Game.run("/h resetcooldown"), "cooldowns have been reset");
        has(Game.run("/hp unsummon"), "Mira has returned to the Dream Charm.");
        assertNull(Game.helper());
        // A second unsummon finds no companion and says so.
        has(Game.run("/hp unsummon"), "No companion is currently summoned.");
        Game.run("/hp resetcooldown");
        // Summoned through the /helper alias, she returns with the saved name, level 4 and 10 xp.
        out = Game.run("/helper summon");
        assertTrue(out.contains("You have summoned Mira (Dragoness, Lv 4)!"), out);
        assertEquals(10, Game.helper().getXp());
    }

    @Test
    @Order(2)
    void cooldownCountsTicksAndRoundsSecondsUp() {
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon");
        // 41 ticks left: 3 s; 40 left: 2 s; 0: summoned.
        Game.tick(58);
        has(Game.run("/hp summon"), "Companion summon is on cooldown (3s remaining).");
        has(Game.run("/hp summon"), "(2s remaining)");
        // 39 ticks plus the command's own tick bring 40 down to 0, so the summon goes through.
        Game.tick(39);
        has(Game.run("/hp summon"), "You have summoned Mira");
        // A player who is no operator can't clear his own cooldowns.
        Game.run("!join Alex");
        Game.run("!as Alex /hp summon");
        Game.run("!as Alex /hp resetcooldown");
        // The non-operator's output is not read; his cooldown is checked through HelperManager
        // instead.
        assertTrue(HelperManager.isSummonOnCooldown(Game.server().getPlayerList().getPlayerByName("Alex")));
    }

    @Test
    @Order(3)
    void recallBringsTheSameHelperToDev() {
        HelperEntity helper = Game.helper();
        // STAY keeps her behind while the player moves 30 blocks away, so the later closeness can
        // only come from the recall.
        Game.run("/hp stay");
        Game.run("/tp 30.5 64 0.5");
        Game.tick(40);
        assertTrue(helper.distanceTo(Game.dev()) > 20.0F);
        Game.run("/hp resetcooldown");
        // With her already summoned, a summon recalls the same entity, which assertEquals on the
        // next line confirms.
        String out = Game.run("/emily summon");
        assertTrue(out.contains("Called Mira to your side."), out);
        assertEquals(helper, Game.helper());
        assertTrue(helper.distanceTo(Game.dev()) < 5.0F);
    }

    // Recalled from another dimension while downed, the helper rebuilt next to Dev
    // is the one stood up (summon uses the entity relocate returns).
    @Test
    @Order(4)
    void recallAcrossDimensionsStandsTheNewHelperUp() {
        Game.run("/hp follow");
        // In FOLLOW she reaches the Nether within 40 ticks, as the dimension check shows.
        Game.run("/execute in minecraft:the_nether run tp 0.5 64 0.5");
        Game.tick(40);
        assertEquals(Level.NETHER, Game.helper().level().dimension());
        // 1000 damage leaves her downed instead of killing her.
        Game.run("/damage @e[type=blighted_helper:helper] 1000");
        assertTrue(Game.helper().isDowned());
        Game.run("/execute in minecraft:overworld run tp 0.5 64 0.5");
        Game.tick(5);
        Game.run("/hp resetcooldown");
        has(Game.run("/hp summon"), "Called Mira to your side.");
        // Read again after the recall, because the helper in the overworld is a different entity
        // from the downed one.
        HelperEntity helper = Game.helper();
        assertEquals(Level.OVERWORLD, helper.level().dimension());
        assertFalse(helper.isDowned());
        // Health above 1 shows she was stood up with health, not only moved.
        assertTrue(helper.getHealth() > 1.0F);
    }

    private static void has(String out, String part) {
        assertTrue(out.contains(part), () -> "expected '" + part + "' in:\n" + out);
    }
}
