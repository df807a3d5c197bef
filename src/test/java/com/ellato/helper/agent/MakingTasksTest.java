/*
 * Runs craft, smelt and portal in order on one shared helper. Her bag is filled through
 * Play.toBag, and both her spoken lines and the exact bag counts are checked. Craft must chain
 * through planks: one log gives four planks, and two planks give four sticks, leaving two planks
 * and one log. Both its finished and failed runs must be noted in her memory. Smelt must build and
 * place its own furnace from cobblestone, and portal refuses until ten obsidian and flint and
 * steel are in her bag.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 11, making: R craft / smelt / portal from what is in her bag, and their refusals.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MakingTasksTest {
    /**
     * Set by the first test; the later ones rely on it.
     */
    private static HelperEntity emily;

    // Sticks from a log: the planks in between are crafted first; no materials is a failure.
    @Test
    @Order(1)
    void craft() {
        emily = Play.start();
        Play.toBag("minecraft:oak_log", 2);
        String out = Play.order("/hp craft stick", 40);
        assertTrue(out.contains("Let me see what I can make with what we have."), out);
        assertTrue(out.contains("Made 4 stick."), out);
        assertEquals(4, Play.bag(emily, "minecraft:stick"));
        // Worked counts: one of the two logs became four planks, and two of those planks became
        // four sticks.
        assertEquals(2, Play.bag(emily, "minecraft:oak_planks"));
        assertEquals(1, Play.bag(emily, "minecraft:oak_log"));
        out = Play.order("/hp craft diamond pickaxe", 40);
        assertTrue(out.contains("I don't have the materials or the recipe for"), out);
        assertEquals(0, Play.bag(emily, "minecraft:diamond_pickaxe"));
        assertEquals(4, Play.bag(emily, "minecraft:stick"));
        assertEquals(2, Play.bag(emily, "minecraft:oak_planks"));
        // The two latest notes come back in the order they were made: the stick craft finished,
        // then the diamond pickaxe craft failed.
        assertEquals(java.util.List.of("Finished craft.", "Could not finish craft."),
                EmilyMemory.get(Game.server().overworld()).recentNotes(emily.getOwnerId(), 2));
    }

    // Raw iron smelted in a furnace she crafts from cobblestone and places; nothing to smelt fails.
    @Test
    @Order(2)
    void smelt() {
        // Asked before any raw material is in her bag, so the gold request cannot be worked out.
        String out = Play.order("/hp smelt gold ingot", 2);
        assertTrue(out.contains("I can't figure out how to smelt gold ingot."), out);
        Play.toBag("minecraft:raw_iron", 2);
        Play.toBag("minecraft:coal", 2);
        // Eight cobblestone is what the furnace recipe takes; she crafts and places the furnace
        // herself.
        Play.toBag("minecraft:cobblestone", 8);
        // 800 ticks covers crafting and placing the furnace and smelting both items; afterwards
        // exactly one furnace must stand within 6 blocks.
        out = Play.order("/hp smelt 2 iron ingot", 800);
        assertTrue(out.contains("Smelting iron ingot."), out);
        assertTrue(out.contains("Smelted 2 Iron Ingot."), out);
        assertEquals(2, Play.bag(emily, "minecraft:iron_ingot"));
        assertEquals(0, Play.bag(emily, "minecraft:raw_iron"));
        assertEquals(1, Play.countBlocks("minecraft:furnace", emily.blockPosition(), 6));
    }

    // A portal frame needs ten obsidian and flint and steel; with them she builds and lights it.
    @Test
    @Order(3)
    void portal() {
        // The refusals come in order as items are added one at a time: first no obsidian, then
        // obsidian without flint and steel.
        String out = Play.order("/hp portal", 2);
        assertTrue(out.contains("I need ten obsidian blocks to build a portal."), out);
        Play.toBag("minecraft:obsidian", 10);
        out = Play.order("/hp portal", 2);
        assertTrue(out.contains("I need flint and steel to light it."), out);
        Play.toBag("minecraft:flint_and_steel", 1);
        out = Play.order("/hp portal", 200);
        assertTrue(out.contains("Building a nether portal."), out);
        assertEquals(0, Play.bag(emily, "minecraft:obsidian"));
        // All ten obsidian left her bag and now stand as blocks within 8 blocks of her, from 12
        // below to 6 above.
        assertEquals(10, Play.countBlocks("minecraft:obsidian", emily.blockPosition(), 8));
        assertTrue(out.contains("Portal's lit."), out);
    }
}
