/*
 * Drives the helper's leveling inside a running game, in declared order: a kill, the xp command
 * and the level command each change her level, xp, stats or size. Each test summons a helper with
 * Game.summon and checks the result both on the entity and in the command output. Stats are
 * compared as before/after ratios, so the assertions hold whatever values the level table starts
 * from.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 7: leveling.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelingTest {
    /**
     * Reads the base value rather than the modified value, so temporary attribute modifiers can't
     * skew the level ratios checked below.
     */
    private static float attack(HelperEntity helper) {
        return (float) helper.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue();
    }

    // A zombie she kills (HelperManager.onLivingDeath) gives max(15, 0.75 x 20 HP) = 15 XP.
    @Test
    @Order(1)
    void herKillGivesXp() {
        HelperEntity helper = Game.summon();
        Zombie zombie = CombatTest.summonZombie(helper, 4);
        CombatTest.fightUntilDead(helper, zombie, 400);
        assertFalse(zombie.isAlive());
        assertEquals(1, helper.getLevel());
        assertEquals(15, helper.getXp());
    }

    // R xp: XP carries over several levels (15 + 170 = 75 to L2, 110 to L3, 0 left); the level-up
    // shows on the actionbar, max health and attack follow the level table, and only the increase
    // in max health is healed.
    @Test
    @Order(2)
    void xpCommandLevelsUpAndStatsFollow() {
        HelperEntity helper = Game.summon();
        // Waits up to 1200 ticks for her to regenerate to full health and stops as soon as she is
        // full, so the damage below leaves a known gap.
        for (int i = 0; i < 1200 && helper.getHealth() < helper.getMaxHealth(); i++) Game.tick(1);
        // Taking 3 health off lets the check below tell a heal of only the max-health increase
        // from a full refill.
        Game.run("/damage @e[type=blighted_helper:helper] 3");
        float hp = helper.getHealth(), max = helper.getMaxHealth(), atk = attack(helper);
        String out = Game.run("/hp xp 170");
        assertTrue(out.contains("Level Up!") && out.contains("reached Level 3"), out);
        assertTrue(out.contains("Granted 170 XP"), out);
        assertEquals(3, helper.getLevel());
        assertEquals(0, helper.getXp());
        assertEquals(max * 12 / 10, helper.getMaxHealth(), 0.01F); // 10 -> 12 base HP
        // Only the increase is healed: if max goes from 20 to 24, health rises by 4 from its
        // damaged value instead of refilling.
        assertEquals(hp + max * 2 / 10, helper.getHealth(), 0.01F);
        // Two levels raise attack from 1.5 to 1.5 + 2 × 0.155 = 1.81, so the base value scales by
        // 1.81 / 1.5 ≈ 1.207.
        assertEquals(atk * (1.5F + 2 * 0.155F) / 1.5F, attack(helper), 0.01F);
        // 109 XP stays one short of the 110 that level 4 needs, so she remains at level 3 and
        // keeps all of it.
        assertTrue(Game.run("/hp xp 109").contains("(Level 3)"));
        assertEquals(109, helper.getXp());
    }

    // R level: milestone levels (multiples of 5) show the growth spurt and grow her; the range
    // 1..50 is enforced; at level 50 XP no longer counts.
    @Test
    @Order(3)
    void levelCommandMilestonesAndRanges() {
        HelperEntity helper = Game.summon();
        String out = Game.run("/hp level 10");
        assertTrue(out.contains("GROWTH SPURT") && out.contains("reached Level 10"), out);
        assertEquals(0.85F, helper.getScale(), 0.001F);
        // 51 and 0 fall outside 1..50 and are refused, so the level stays at 10.
        Game.run("/hp level 51");
        Game.run("/hp level 0");
        assertEquals(10, helper.getLevel());
        Game.run("/hp level 50");
        // At level 50 the 5000 XP is dropped instead of stored, which is why xp reads 0.
        Game.run("/hp xp 5000");
        assertEquals(50, helper.getLevel());
        assertEquals(0, helper.getXp());
        assertTrue(Game.run("/hp status").contains("Level 50 (MAX)"));
        // A player who is no operator can't level his companion by command.
        Game.run("!join Alex");
        Game.run("!as Alex /hp summon");
        HelperEntity alexs = HelperManager.find(Game.server().getPlayerList().getPlayerByName("Alex"));
        // Both commands come from the non-operator, so his companion stays at level 1 with 0 XP.
        Game.run("!as Alex /hp xp 170");
        Game.run("!as Alex /hp level 50");
        assertEquals(1, alexs.getLevel());
        assertEquals(0, alexs.getXp());
    }
}
