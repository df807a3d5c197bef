/*
 * Checks the self-care orders on a helper summoned once for the whole class. eat refuses with no
 * food, then heals by bread's nutrition. equip puts a diamond sword in her hand, and report then
 * reads out her state. The two tests share her bag and health, and neither fixes the order they
 * run in.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 11, self-care: R eat / equip / report.
class SelfTasksTest {
    private static HelperEntity emily;

    @BeforeAll
    static void summon() {
        emily = Play.start();
    }

    // R eat (EmilyGear.eat): no food is refused; bread from her bag is eaten and heals its nutrition.
    @Test
    void eat() {
        // 8 damage first leaves room for the heal to show; the selector hits every helper entity.
        Game.run("/damage @e[type=blighted_helper:helper] 8");
        String out = Play.order("/hp eat", 1);
        assertTrue(out.contains("I don't have any food."), out);
        Play.toBag("minecraft:bread", 3);
        // The speech cooldown is waited out here rather than through order, so health is read just
        // before /hp eat runs.
        Game.tick(31);
        float before = emily.getHealth();
        out = Game.run("/hp eat");
        assertTrue(out.contains("That hit the spot."), out);
        assertEquals(before + 5, emily.getHealth(), 1.01); // bread: 5 (1 more if natural regen ticks)
        assertEquals(2, Play.bag(emily, "minecraft:bread"));
    }

    // R equip puts on the best weapon and armor from her bag; R report states what she's doing.
    @Test
    void equipAndReport() {
        Play.toBag("minecraft:diamond_sword", 1);
        String out = Play.order("/hp equip", 2);
        assertTrue(out.contains("Checking my gear."), out);
        assertTrue(emily.getItemBySlot(EquipmentSlot.MAINHAND).is(Play.item("minecraft:diamond_sword")));
        // One iron sword in her bag afterwards is the weapon the diamond sword took the place of
        // in her hand.
        assertEquals(1, Play.bag(emily, "minecraft:iron_sword"));

        out = Play.order("/hp report", 2);
        // The distance is rounded to whole blocks, the same way the report line is expected to
        // show it.
        long away = Math.round(Math.sqrt(emily.distanceToSqr(Game.dev())));
        // "1 places" is the base waypoint on its own.
        assertTrue(out.contains("I'm resting. Autonomy: off. You're " + away + " blocks away. I remember 1 places."), out);
    }
}
