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
        assertTrue(status.contains("Level 1 (0/75 XP)"), status);
        Game.run("/hp name Luna");
        assertEquals("Luna", helper.getCustomName().getString());
    }
}
