/*
 * Checks the help, status and name commands, first with a helper and then without one. Replies are
 * read from the command output and the name from the entity. The second test unsummons first with
 * resetcooldown on both sides, since unsummon and summon share a cooldown.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

// Job 8: status, help and name.
class StatusCommandsTest {
    @Test
    void statusHelpAndName() {
        assertTrue(Game.run("/hp help").contains("=== Companion Commands"));
        HelperEntity helper = Game.summon();
        String status = Game.run("/hp status");
        // A fresh level-1 helper starts at 0 of the 75 XP that level 2 needs.
        assertTrue(status.contains("Level 1 (0/75 XP)"), status);
        Game.run("/hp name Luna");
        assertEquals("Luna", helper.getCustomName().getString());
    }

    // Job 8: the bare root and the name refusals, without her and with her.
    @Test
    void bareRootAndNameRefusals() {
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon");
        Game.run("/hp resetcooldown");
        assertTrue(Game.run("/hp").contains("Your companion is currently unsummoned."));
        // Naming needs a summoned helper, and status without one says none exists yet.
        assertTrue(Game.run("/hp name Bob").contains("must be summoned first"));
        assertTrue(Game.run("/hp status").contains("You have no companion yet."));
        HelperEntity helper = Game.summon();
        // With her, a bare root asks the brain what to do next: her field report.
        assertTrue(Game.run("/emily").contains("Field Report"));
        String before = helper.getName().getString();
        // 33 characters is one past the 32 limit; 32 B's are accepted below.
        String tooLong = "A".repeat(33);
        assertTrue(Game.run("/hp name " + tooLong).contains("Choose a name between 1 and 32 characters."));
        // A name of spaces trims to nothing (the console strips its lines, so only Game.run sends one).
        assertTrue(Game.run("/hp name    ").contains("Choose a name between 1 and 32 characters."));
        // Neither refusal changed her name.
        assertEquals(before, helper.getName().getString());
        Game.run("/hp name " + "B".repeat(32));
        assertEquals("B".repeat(32), helper.getName().getString());
    }
}
