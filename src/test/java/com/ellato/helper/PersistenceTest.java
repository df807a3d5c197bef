/*
 * Builds one companion state in the first test and checks, in declared order, that it survives
 * unsummoning, the player's death and a relog. Each later test depends on what the earlier ones
 * left. The state is a Seraph named Iris at level 6 with 15 xp, three diamonds in her bag and a
 * "camp" waypoint at 30 64 0. The helpers summonedAsSheWas, assertCamp and diamonds read back
 * through Game.helper(), so they always inspect whichever entity is current.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 22: her level, xp, name, variant, bag and Dev's waypoints survive unsummon/summon, Dev's death
// (PlayerEvent.Clone) and a relog (logged out, saved, loaded, logged in).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PersistenceTest {
    @Test
    @Order(1)
    void stateSurvivesUnsummonAndSummon() throws InterruptedException {
        // Seraph (key 2) named Iris, from the starter screen of the first login.
        Game.tick(30);
        // Key 2 picks the card, the click focuses the name field and the text is typed; only the
        // output of the second enter is checked for the summon message.
        Game.run("!key 2");
        Game.run("!click 213 150");
        Game.run("!type Iris");
        Game.run("!key enter");
        has(Game.run("!key enter"), "You have summoned Iris (Seraph, Lv 1)!");
        // Waits real time for the starter screen's closing flash to end before more commands run.
        Thread.sleep(600);
        Game.run("/hp level 6");
        // Level 6 with 15 xp; the relog test later adds 5 and expects the status to read "(20/".
        Game.run("/hp xp 15");
        // A diamond shift-clicked from Dev's hotbar slot 1 into her bag.
        Game.run("/give diamond 3");
        Game.run("/hp inventory");
        Game.run("!click 220 200 shift");
        Game.run("!key escape");
        // All three given diamonds must have moved, counted across every bag slot.
        assertEquals(3, diamonds());
        // Dev's waypoint "camp", remembered where she stands after a teleport 30 blocks away.
        Game.run("/hp teleport 30 64 0");
        Game.run("/hp remember camp");
        // Unsummon and summon share a cooldown, so it is reset before and after the unsummon;
        // without that both calls would be refused.
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon");
        Game.run("/hp resetcooldown");
        summonedAsSheWas();
    }

    @Test
    @Order(2)
    void stateSurvivesDevsDeath() {
        // Unsummoned when Dev dies, so only the cloned player data can bring her back.
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon");
        ServerPlayer before = Game.dev();
        // 1000 damage kills the player; after 25 ticks the respawned player must be a different
        // ServerPlayer object, proving the clone path was taken.
        Game.run("/damage @p 1000");
        Game.tick(25);
        assertNotSame(before, Game.dev());
        // The summon cooldown came along too.
        has(Game.run("/hp summon"), "Companion summon is on cooldown");
        Game.run("/hp resetcooldown");
        summonedAsSheWas();
    }

    @Test
    @Order(3)
    void stateSurvivesRelog() {
        HelperEntity before = Game.helper();
        // The 5 xp added here is only saved by the relog, so "(20/" after it shows xp changed
        // since the last summon is kept.
        Game.run("/hp xp 5");
        Game.relog();
        // She was chosen before, so no starter screen this time.
        assertFalse(Game.tick(30).contains("[screen]"));
        assertNotSame(before, Game.helper());
        // A new entity object with the old UUID shows she was loaded from saved data.
        assertEquals(before.getUUID(), Game.helper().getUUID());
        has(Game.run("/hp status"), "Iris: Level 6 (20/");
        // The Seraph chosen on the screen is stored as HelperVariant.ANGEL.
        assertEquals(HelperVariant.ANGEL, Game.helper().getVariant());
        assertEquals(3, diamonds());
        assertCamp();
    }

    // Summoned back as she was: Iris the Seraph at level 6 with 15 xp and her diamonds, and Dev's
    // waypoint still known to her.
    private static void summonedAsSheWas() {
        // Level 6 and 15 xp must return; this helper is called before the relog adds its 5 xp.
        has(Game.run("/hp summon"), "You have summoned Iris (Seraph, Lv 6)!");
        assertEquals(15, Game.helper().getXp());
        assertEquals(3, diamonds());
        assertCamp();
    }

    private static void assertCamp() {
        // Teleporting her to the waypoint must land exactly on 30 64 0, the block where she stood
        // when it was remembered.
        Game.run("/hp teleport camp");
        assertEquals(new BlockPos(30, 64, 0), Game.helper().blockPosition());
    }

    private static int diamonds() {
        int n = 0;
        // Counts are summed over every slot, so diamonds split across slots still total 3.
        for (int i = 0; i < Game.helper().bag().getSlots(); i++) {
            if (Game.helper().bag().getStackInSlot(i).is(Items.DIAMOND)) n += Game.helper().bag().getStackInSlot(i).getCount();
        }
        return n;
    }

    private static void has(String out, String part) {
        // The message supplier is only evaluated on failure and prints the whole output after the
        // expected text.
        assertTrue(out.contains(part), () -> "expected '" + part + "' in:\n" + out);
    }
}
