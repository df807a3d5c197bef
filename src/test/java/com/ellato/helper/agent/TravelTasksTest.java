/*
 * Runs four ordered travel scenarios on one shared helper who is told to stay at the start. Each
 * task therefore leaves her where it ended, and the next test begins from there. dist measures to
 * the centre of a block column, and most arrival checks allow up to 3 blocks. The waypoints made
 * along the way (lookout, base, village, explored) are kept in EmilyMemory under her owner and
 * read back to confirm the tasks recorded them.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 11, travel: R goto / go / come / remember / teleport / find / explore. She is told to stay
// first, so she holds where a task leaves her instead of following Dev back.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TravelTasksTest {
    /**
     * Set in the first test; the later ones use it.
     */
    private static HelperEntity emily;

    /**
     * Adds 0.5 to x and z so distance is measured to the centre of the block rather than its
     * corner; y is used as given.
     */
    private static double dist(int x, int y, int z) {
        return Math.sqrt(emily.distanceToSqr(x + 0.5, y, z + 0.5));
    }

    // Coordinates are walked to; an unknown place is refused by goto and teleport.
    @Test
    @Order(1)
    void gotoCoordinates() {
        emily = Play.start();
        // Issued once here and it holds for the whole class.
        Game.run("/hp stay");
        String out = Play.order("/hp goto nowhere", 2);
        assertTrue(out.contains("I don't know where that is. Remember it first, or give me coordinates."), out);
        out = Play.order("/hp teleport nowhere", 2);
        assertTrue(out.contains("I don't know that place yet."), out);
        // 300 ticks to walk to 20 64 6; passing needs her within 3 blocks of that block's centre
        // and her arrival line.
        out = Play.order("/hp goto 20 64 6", 300);
        assertTrue(dist(20, 64, 6) < 3, "at " + emily.position());
        assertTrue(out.contains("I'm here."), out);
    }

    // A remembered waypoint can be walked back to after coming to Dev, and teleported to;
    // "home" falls back to the base waypoint recorded when she was summoned.
    @Test
    @Order(2)
    void rememberComeGoTeleportHome() {
        // Her block position after the goto becomes the lookout, and the reply must repeat it as x
        // y z.
        BlockPos spot = emily.blockPosition();
        String out = Play.order("/hp remember lookout", 2);
        assertTrue(out.contains("Remembered lookout at " + spot.getX() + " " + spot.getY() + " " + spot.getZ() + "."), out);
        // Coming to the player first moves her off the spot, so the go lookout order after it has
        // a real walk to make.
        Play.order("/hp come", 300);
        assertTrue(emily.distanceTo(Game.dev()) < 4, "at " + emily.position());
        Play.order("/hp go lookout", 300);
        assertTrue(dist(spot.getX(), spot.getY(), spot.getZ()) < 3, "at " + emily.position());

        BlockPos base = EmilyMemory.get(Game.server().overworld()).find(emily.getOwnerId(), "base").pos();
        Play.order("/hp go home", 300);
        assertTrue(dist(base.getX(), base.getY(), base.getZ()) < 3, "at " + emily.position());

        // Checked just one tick after the order, so the arrival must come from the teleport and
        // not from walking.
        out = Play.order("/hp teleport lookout", 1);
        assertTrue(out.contains("Travelling to lookout."), out);
        assertTrue(dist(spot.getX(), spot.getY(), spot.getZ()) < 3, "at " + emily.position());
    }

    // find: a placed structure is located and travelled to; one that isn't there is reported.
    @Test
    @Order(3)
    void findStructure() {
        // A plains village is placed about 200 blocks out, and find has 1200 ticks to locate it
        // and get there.
        Game.run("/place structure minecraft:village_plains 200 64 40");
        String out = Play.order("/hp find village", 1200);
        assertTrue(out.contains("Found a village about "), out);
        assertTrue(dist(200, 64, 40) < 3, "at " + emily.position());
        assertNotNull(EmilyMemory.get(Game.server().overworld()).find(emily.getOwnerId(), "village"));
        Game.run("/tp 197 64 42"); // she only speaks within 128 blocks of Dev
        // No fortress is placed anywhere, so this order must fail within 2 ticks.
        out = Play.order("/hp find fortress", 2);
        assertTrue(out.contains("I can't find a fortress from here."), out);
    }

    // explore: she walks off at least 32 blocks and marks the spot.
    @Test
    @Order(4)
    void explore() {
        net.minecraft.world.phys.Vec3 from = emily.position();
        // Asks for 32 blocks but checks only for more than 28 from the start, leaving 4 blocks of
        // slack for where she stops.
        String out = Play.order("/hp explore 32", 400);
        assertTrue(out.contains("That was a good scouting run."), out);
        assertTrue(emily.position().distanceTo(from) > 28, "at " + emily.position());
        assertNotNull(EmilyMemory.get(Game.server().overworld()).find(emily.getOwnerId(), "explored"));
    }
}
