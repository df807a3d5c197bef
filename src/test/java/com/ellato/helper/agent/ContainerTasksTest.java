/*
 * Checks the deposit and loot orders in one sequence. Deposit fails with no chest, then fills a
 * chest two blocks from the summon spot while keeping the bread. Loot leaves that chest alone, and
 * far from the base a chest she deposited into is looted back. Counts are read on both sides, her
 * bag through Play.bag and the chest through chestCount, so each step shows items moved rather
 * than vanished or doubled.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import org.junit.jupiter.api.Test;

// Job 11, containers: R deposit stores her junk (keeping food and tools) in a chest, R loot empties
// a chest into her bag but leaves chests near the base alone.
class ContainerTasksTest {
    /**
     * Sums the stack sizes of one item over every slot of the block entity at pos. The cast
     * expects a container there, and a position with no block entity fails when the null is used.
     */
    private static int chestCount(BlockPos pos, String item) {
        Container chest = (Container) Game.server().overworld().getBlockEntity(pos);
        int n = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(Play.item(item))) n += chest.getItem(i).getCount();
        }
        return n;
    }

    @Test
    void depositAndLoot() {
        HelperEntity emily = Play.start();
        Play.toBag("minecraft:cobblestone", 20);
        Play.toBag("minecraft:bread", 2);
        // No chest in reach: nothing is stored, and she says so.
        String out = Play.order("/hp deposit", 5);
        assertTrue(out.contains("I couldn't find a chest to store things in."), out);
        assertEquals(20, Play.bag(emily, "minecraft:cobblestone"));

        // Near the base: deposit fills the chest, loot won't touch it.
        BlockPos home = emily.blockPosition().offset(2, 0, 0);
        Game.run("/setblock " + home.getX() + " 64 " + home.getZ() + " minecraft:chest");
        out = Play.order("/hp deposit", 60);
        assertTrue(out.contains("Stored 20 items."), out);
        assertEquals(20, chestCount(home, "minecraft:cobblestone"));
        assertEquals(0, Play.bag(emily, "minecraft:cobblestone"));
        assertEquals(2, Play.bag(emily, "minecraft:bread"));
        // Loot near the base must do nothing: the chest still holds all 20 cobblestone afterwards.
        Play.order("/hp loot", 60);
        assertEquals(20, chestCount(home, "minecraft:cobblestone"));

        // Away from it: a chest she filled is looted back into her bag.
        Play.toBag("minecraft:cobblestone", 12);
        // Moving the player to x 60 and calling her over takes both well away from the base, where
        // loot is allowed.
        Game.run("/tp 60 64 0");
        Play.order("/hp teleport me", 5);
        Game.run("/setblock 62 64 2 minecraft:chest");
        Play.order("/hp deposit", 60);
        // These 12 are the only cobblestone she had, so the loot result below traces back to
        // exactly them.
        assertEquals(12, chestCount(new BlockPos(62, 64, 2), "minecraft:cobblestone"));
        out = Play.order("/hp loot", 60);
        assertTrue(out.contains("Found a chest. Took 12 items."), out);
        assertEquals(0, chestCount(new BlockPos(62, 64, 2), "minecraft:cobblestone"));
        assertEquals(12, Play.bag(emily, "minecraft:cobblestone"));
    }
}
