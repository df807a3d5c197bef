/*
 * Checks the three stances through commands and empty-hand right-clicks, reading each result from
 * the command output and from helper.getStance(). STAY and FOLLOW are also checked by movement
 * over game ticks. Each test summons a helper of its own.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

// Job 4: stance.
class StanceTest {
    // R stay keeps her in place while Dev walks off; R follow brings her back to him (FollowOwner).
    @Test
    void staySheHoldsFollowSheComes() {
        HelperEntity helper = Game.summon();
        assertTrue(Game.run("/hp stay").contains("is holding this spot."));
        // The spot is taken after the stay command, so her distance is measured from where she was
        // told to hold.
        Vec3 spot = helper.position();
        // Moves the player 16 blocks off, far enough that a helper who followed would leave the
        // 1-block radius.
        Game.run("/tp 16.5 64 0.5");
        Game.tick(100);
        assertTrue(helper.position().distanceTo(spot) < 1.0, "she left her spot on STAY");
        assertTrue(Game.run("/hp follow").contains("is following you."));
        // 150 ticks give her time to close the 16-block gap to within 6 blocks.
        Game.tick(150);
        assertTrue(helper.distanceTo(Game.dev()) < 6.0, "she did not follow: " + helper.distanceTo(Game.dev()));
    }

    // R stance <mode> takes follow/stay/aggressive and refuses anything else; R stop ends AGGRESSIVE.
    @Test
    void stanceArgumentAndStop() {
        HelperEntity helper = Game.summon();
        Game.run("/hp stance stay");
        // An unknown mode is refused and leaves the STAY set just before untouched.
        assertTrue(Game.run("/hp stance sideways").contains("Stance must be follow, stay or aggressive."));
        assertEquals(HelperEntity.Stance.STAY, helper.getStance());
        assertTrue(Game.run("/hp stance aggressive").contains("is hunting nearby threats."));
        assertEquals(HelperEntity.Stance.AGGRESSIVE, helper.getStance());
        assertTrue(Game.run("/hp stop").contains("stopped attacking and is holding fire."));
        // Stop sets FOLLOW, not the STAY that preceded AGGRESSIVE.
        assertEquals(HelperEntity.Stance.FOLLOW, helper.getStance());
    }

    // Right-click with an empty hand: anything but STAY goes to STAY, STAY goes to FOLLOW.
    @Test
    void emptyHandRightClickTogglesStance() {
        HelperEntity helper = Game.summon();
        // Selecting the first free inventory slot gives the player an empty hand for the
        // right-clicks.
        Game.run("!slot " + Game.dev().getInventory().getFreeSlot()); // empty hand
        // Starting from AGGRESSIVE shows that a stance other than STAY goes to STAY on the first
        // click.
        Game.run("/hp aggressive");
        assertTrue(Game.run("!interact").contains("[actionbar] " + helper.getName().getString() + " is holding this spot."));
        assertEquals(HelperEntity.Stance.STAY, helper.getStance());
        assertTrue(Game.run("!interact").contains("is following you."));
        assertEquals(HelperEntity.Stance.FOLLOW, helper.getStance());
    }
}
