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

// Job 12: R autonomy; with it off her idle routine (HelperGoals.AutonomousRoutine) runs, with it on
// EmilyPlanner picks her tasks when she has no orders.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutonomyTest {
    private static HelperEntity emily;

    // Autonomy off, no orders, a pickaxe in hand: the idle routine mines an exposed ore nearby.
    @Test
    @Order(1)
    void idleRoutineMinesWithAutonomyOff() {
        emily = Play.start();
        Play.hand("minecraft:iron_pickaxe");
        BlockPos ore = emily.blockPosition().offset(emily.getX() >= Game.dev().getX() ? 3 : -3, 0, 0);
        Game.run("/setblock " + ore.getX() + " " + ore.getY() + " " + ore.getZ() + " minecraft:iron_ore");
        Game.tick(150);
        assertEquals("minecraft:air", Play.block(ore.getX(), ore.getY(), ore.getZ()));
        assertEquals(1, Play.bag(emily, "minecraft:raw_iron"));
        assertNull(emily.agent().task());
    }

    // Autonomy on: with raw iron, fuel and a furnace in her bag the planner has her smelt iron
    // ingots on her own (its smelt request must resolve through EmilyCrafting.findSmelt).
    @Test
    @Order(2)
    void plannerSmeltsIronOnItsOwn() {
        Play.toBag("minecraft:raw_iron", 2);
        Play.toBag("minecraft:coal", 2);
        Play.toBag("minecraft:furnace", 1);
        String out = Play.order("/hp autonomy partner", 0);
        assertTrue(out.contains("Autonomy set to partner."), out);
        out = Game.tick(1000);
        assertTrue(out.contains("Smelting iron ingot. I'll tend the furnace."), out);
        assertEquals(3, Play.bag(emily, "minecraft:iron_ingot"));
        assertEquals(0, Play.bag(emily, "minecraft:raw_iron"));
    }

    // Autonomy off again: the planner no longer starts anything, even with raw iron to smelt.
    @Test
    @Order(3)
    void offStopsThePlanner() {
        Play.order("/hp teleport me", 1); // back from wherever the planner sent her
        // Whatever the planner had started last; stopping also holds the planner 100 ticks, so no
        // line of a new task takes her speech cooldown before the reply below.
        Game.run("/hp stop");
        String out = Play.order("/hp autonomy off", 0);
        assertTrue(out.contains("Autonomy set to off."), out);
        Play.toBag("minecraft:raw_iron", 3);
        Game.tick(600);
        assertNull(emily.agent().task());
        assertEquals(3, Play.bag(emily, "minecraft:raw_iron"));
    }
}
