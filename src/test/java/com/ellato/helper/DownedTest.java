/*
 * Tests the helper's downed state end to end on a freshly summoned helper: being downed by a fatal
 * hit, the stand-up timer and stand-up health, the grace period after standing, the doubled timer
 * when a hostile is near, and regeneration out of combat. setConfig rewrites one key of the common
 * config and reloads the spec so a test can change settings mid-run. Whether damage applied is
 * read from the text Game.run returns for a damage command.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

// Job 6: downed and stand-up; regeneration and the stand-up health setting.
class DownedTest {
    /**
     * The damage amount is appended to this prefix, which targets every helper entity.
     */
    private static final String HIT = "/damage @e[type=blighted_helper:helper] ";

    // Edits the common config file as a player would, then reloads it as NeoForge does on a change.
    static void setConfig(String key, int value) throws IOException {
        // The game is started before its run directory's config file is read.
        Game.start();
        Path file = Game.runDir().resolve("config/blighted_helper-common.toml");
        // The regex runs in multiline mode, so it replaces the value on every line that begins
        // with the key. For example, key regenSeconds with value 0 gives "regenSeconds = 0". If no
        // line matches, the file is left unchanged.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
        HelperConfig.SPEC.load(file);
    }

    // A fatal hit downs her at 1 HP (untouchable), she stands up after standUpSeconds with
    // standUpHealthPercent of her max health, then has graceSeconds of immunity.
    @Test
    void fatalHitDownsHerAndSheStandsUpWithConfiguredHealth() throws IOException {
        setConfig("standUpHealthPercent", 50);
        HelperEntity helper = Game.summon();
        float max = helper.getMaxHealth();
        assertTrue(Game.run(HIT + "100").contains("is down!"));
        assertTrue(helper.isDowned());
        assertEquals(1.0F, helper.getHealth());
        assertTrue(Game.run(HIT + "5").contains("cannot take damage"));
        // standUpSeconds of 10 s is 200 ticks, so after 190 ticks she must still be down and after
        // 210 ticks she must be up.
        Game.tick(190);
        assertTrue(helper.isDowned(), "up before standUpSeconds (10 s)");
        Game.tick(20);
        assertFalse(helper.isDowned());
        assertEquals(max * 0.5F, helper.getHealth(), 0.01F);
        assertTrue(Game.run(HIT + "2").contains("cannot take damage"), "no grace after stand-up");
        // 60 ticks later damage applies again, so the grace period ends within 3 s.
        Game.tick(60);
        assertTrue(Game.run(HIT + "2").contains("Applied 2.0 damage"));
    }

    // With a hostile within 5 blocks she stays down until twice the timer has passed.
    @Test
    void hostileNearbyKeepsHerDownUntilTwiceTheTimer() {
        HelperEntity helper = Game.summon();
        Game.tick(80);
        // x is 3 blocks from her along the x axis. The owner is then moved 6 blocks the other way,
        // which puts him 3 blocks on her other side.
        int x = helper.blockPosition().getX() + 3, z = helper.blockPosition().getZ();
        Game.run("/tp " + (x - 6) + " 64 " + z);
        // Stone is placed on all four sides of the zombie's column at heights 64 and 65, which
        // pens it in 3 blocks from her.
        for (int y = 64; y <= 65; y++) {
            Game.run("/setblock " + (x + 1) + " " + y + " " + z + " stone");
            Game.run("/setblock " + (x - 1) + " " + y + " " + z + " stone");
            Game.run("/setblock " + x + " " + y + " " + (z + 1) + " stone");
            Game.run("/setblock " + x + " " + y + " " + (z - 1) + " stone");
        }
        Game.run("/summon minecraft:zombie " + (x + 0.5) + " 64 " + (z + 0.5));
        Game.run(HIT + "100");
        assertTrue(helper.isDowned());
        // 230 ticks is past the normal 200, and 230 + 180 = 410 is past twice the timer, 400.
        Game.tick(230);
        assertTrue(helper.isDowned(), "stood up with a zombie 3 blocks away");
        Game.tick(180);
        assertFalse(helper.isDowned(), "still down after twice the timer");
        // The penned zombie is killed so it does not remain in the world.
        Game.run("/damage @e[type=minecraft:zombie] 100");
    }

    // Out of combat she heals 1 health every regenSeconds (default 4 s = 80 ticks); 0 turns it off.
    @Test
    void sheRegeneratesOutOfCombatAsConfigured() throws IOException {
        HelperEntity helper = Game.summon();
        // Waits up to 1200 ticks for full health, so the 4 damage starts from a known value.
        for (int i = 0; i < 1200 && helper.getHealth() < helper.getMaxHealth(); i++) Game.tick(1);
        Game.run(HIT + "4");
        float hurt = helper.getHealth();
        // The first heal can come anywhere within 80 ticks because the regeneration timer's phase
        // is unknown. The next one must then take exactly 80.
        int first = ticksUntilHealthChanges(helper, 100);
        assertEquals(hurt + 1.0F, helper.getHealth(), 0.01F, "no regeneration within 100 ticks");
        assertTrue(first <= 80);
        assertEquals(80, ticksUntilHealthChanges(helper, 100));
        assertEquals(hurt + 2.0F, helper.getHealth(), 0.01F);
        setConfig("regenSeconds", 0);
        Game.tick(200);
        assertEquals(hurt + 2.0F, helper.getHealth(), 0.01F, "healed with regenSeconds = 0");
        // The default of 4 s is restored for the tests that run afterwards.
        setConfig("regenSeconds", 4);
    }

    /**
     * Returns the tick count from 1 to limit at which her health first changes, or limit + 1 if it
     * never changes.
     */
    private static int ticksUntilHealthChanges(HelperEntity helper, int limit) {
        float start = helper.getHealth();
        for (int i = 1; i <= limit; i++) {
            Game.tick(1);
            if (helper.getHealth() != start) return i;
        }
        return limit + 1;
    }
}
