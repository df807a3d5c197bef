/*
 * Runs five ordered mining and gathering scenarios on one shared helper. Each scenario moves her
 * to a fresh spot along x 60 so earlier block edits stay out of the way. The tests build on each
 * other: the iron pickaxe handed over in test 2 is used in tests 3 and 4, the raw iron count
 * carries into test 5, and the name set in test 4 is what lets the chat orders in tests 4 and 5
 * reach her. Orders end with /hp stop or a wait for her task to clear, so the next scenario starts
 * idle.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 11, gathering: R mine / gather / chop and a chat order, run by EmilyAgent on the world.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatheringTasksTest {
    /**
     * Set only by the first test; the others reuse it and would fail run on their own.
     */
    private static HelperEntity emily;

    // Mine task refusals: ancient debris outside the Nether, and no pickaxe.
    @Test
    @Order(1)
    void mineRefusals() {
        emily = Play.start();
        String out = Play.order("/hp mine ancient debris", 2);
        assertTrue(out.contains("Ancient debris is in the Nether."), out);
        out = Play.order("/hp mine iron", 2);
        assertTrue(out.contains("I don't have a pickaxe. I can't mine like this."), out);
        // Both refusals must leave her without a task.
        assertNull(emily.agent().task());
    }

    // Ores within 10 blocks of the "base" waypoint (where she was first summoned) are left alone.
    // (8 blocks off, out of reach of her idle routine's 6-block ore search.)
    @Test
    @Order(2)
    void mineSparesBase() {
        Play.hand("minecraft:iron_pickaxe");
        // Reads the base waypoint stored under her owner at summon time, so the ore is placed
        // relative to the base and not to where she stands now.
        BlockPos base = EmilyMemory.get(Game.server().overworld()).find(emily.getOwnerId(), "base").pos();
        // Eight blocks along x, on the side away from the player. That is inside the 10-block
        // protected radius but past the 6-block idle ore search, so the ore surviving shows only
        // the mine order's base rule.
        BlockPos ore = base.offset(base.getX() >= Game.dev().blockPosition().getX() ? 8 : -8, 0, 0);
        Game.run("/setblock " + ore.getX() + " 64 " + ore.getZ() + " minecraft:iron_ore");
        // 120 ticks is long enough for the mine task to reach the ore if it were wrongly chosen.
        Play.order("/hp mine iron", 120);
        assertEquals("minecraft:iron_ore", Play.block(ore.getX(), 64, ore.getZ()));
        Play.order("/hp stop", 1);
    }

    // Mining away from base: with no ore in sight she tunnels at the ore's depth (coal: the
    // surface here) and lights it with torches from her bag (EmilyBlocks.placeTorch); exposed ores
    // are mined into her bag: one behind a dirt wall she digs through and walks into, then one
    // more in sight, taken without digging down in between.
    @Test
    @Order(3)
    void mineOreAndLightTunnel() {
        Play.toBag("minecraft:torch", 16);
        // x 60, z -40 is far from the base and has no ore placed, which forces her to tunnel.
        Game.run("/tp 60 64 -40");
        Play.order("/hp teleport me", 5);
        Play.order("/hp mine coal", 60);
        assertTrue(Play.bag(emily, "minecraft:torch") < 16);
        // Counts torches up to 20 blocks around her, reaching 12 below, which covers the tunnel
        // she dug.
        assertTrue(Play.countBlocks("minecraft:torch", emily.blockPosition(), 20) > 0);
        Play.order("/hp stop", 1);

        Game.run("/tp 60 64 0");
        Play.order("/hp teleport me", 5);
        // A two-high dirt wall at x 64 stands between her and the first ore at x 69; the second
        // ore, at z 3, is the one in sight.
        for (int y = 64; y <= 65; y++) Game.run("/setblock 64 " + y + " 0 minecraft:dirt");
        Game.run("/setblock 69 64 0 minecraft:iron_ore");
        Game.run("/setblock 69 64 3 minecraft:iron_ore");
        String out = Play.order("/hp mine iron", 1);
        assertTrue(out.contains("Mining iron."), out);
        // Ticks one at a time, up to 300 ticks, until she holds two raw iron, so the test moves on
        // as soon as both ores are in.
        for (int t = 0; t < 300 && Play.bag(emily, "minecraft:raw_iron") < 2; t++) Game.tick(1);
        assertEquals("minecraft:air", Play.block(69, 64, 0));
        assertEquals(2, Play.bag(emily, "minecraft:raw_iron"));
        assertEquals(2, Play.bag(emily, "minecraft:dirt")); // the wall's only
        Play.order("/hp stop", 1);
    }

    // Chop (as a chat order) takes logs; gather takes the named block or mature crops; an unknown target fails.
    @Test
    @Order(4)
    void chopAndGather() {
        Game.run("/hp name Emily");
        Game.run("/tp 60 64 40");
        Play.order("/hp teleport me", 5);
        // A two-log column at 63, 37 near her new spot; chop 2 logs should take exactly these two.
        for (int y = 64; y <= 65; y++) Game.run("/setblock 63 " + y + " 37 minecraft:oak_log");
        Play.order("Emily, chop 2 logs", 600);
        assertEquals("minecraft:air", Play.block(63, 64, 37));
        assertEquals("minecraft:air", Play.block(63, 65, 37));
        assertEquals(2, Play.bag(emily, "minecraft:oak_log"));

        // Unripe wheat is set first: gathering it by name breaks it and yields seeds. A fully
        // grown one (age 7) then checks the mature crops target.
        Game.run("/setblock 57 64 42 minecraft:wheat");
        Play.order("/hp gather wheat", 60);
        assertEquals("minecraft:air", Play.block(57, 64, 42));
        assertTrue(Play.bag(emily, "minecraft:wheat_seeds") > 0);
        Game.run("/setblock 57 64 42 minecraft:wheat[age=7]");
        Play.order("/hp gather mature crops", 60);
        assertTrue(Play.bag(emily, "minecraft:wheat") > 0);

        // An unknown target gets the nothing-nearby line and leaves no task; 120 ticks lets the
        // search run out.
        String out = Play.order("/hp gather unobtainium", 120);
        assertTrue(out.contains("I can't find any more unobtainium nearby."), out);
        assertNull(emily.agent().task());
    }

    // She stops at the count asked for with more ore in sight, and a wooden pickaxe takes no
    // diamond ore, neither on an order nor in her idle routine.
    @Test
    @Order(5)
    void mineStopsAtCountAndNeedsTheRightTier() {
        Game.run("/setblock 63 64 43 minecraft:iron_ore");
        Game.run("/setblock 63 64 46 minecraft:iron_ore");
        int before = Play.bag(emily, "minecraft:raw_iron");
        Play.order("Emily, mine 1 iron", 1);
        // Waits up to 300 ticks for the task to clear, so the count is read only after she stopped
        // on her own with the second ore still standing.
        for (int t = 0; t < 300 && emily.agent().task() != null; t++) Game.tick(1);
        assertEquals(before + 1, Play.bag(emily, "minecraft:raw_iron"));

        // From here she is handed a wooden pickaxe, below the tier diamond ore needs; the 200
        // ticks after the order cover both the order and her idle routine.
        Play.hand("minecraft:wooden_pickaxe");
        Game.run("/setblock 58 64 40 minecraft:diamond_ore");
        Play.order("/hp mine diamond", 200);
        assertEquals("minecraft:diamond_ore", Play.block(58, 64, 40));
        assertEquals(0, Play.bag(emily, "minecraft:diamond"));
    }
}
