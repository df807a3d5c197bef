/*
 * Drives trust through empty-hand attacks by the owner, reading it from the actionbar, the chat
 * and getTrustScore. The first test runs her into rebellion and buys her back with a diamond,
 * leaving trust at 15. The second test, in declared order, counts down from that 15.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 27: trust and rebellion (owner hits lower trust).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrustTest {
    // Each owner hit costs at least 15 trust with a warning on the actionbar; at -50 or below
    // she rebels and attacks him; only a bribe (a diamond: +60, at least 15) wins her back.
    @Test
    @Order(1)
    void ownerHitsLowerTrustUntilSheRebelsAndABribeEndsIt() {
        HelperEntity helper = Game.summon();
        ServerPlayer dev = Game.dev();
        // An empty hand makes both the attack and the first interact itemless.
        Game.run("!slot " + dev.getInventory().getFreeSlot());
        String out = Game.run("!attack");
        assertTrue(out.contains("[actionbar] <" + helper.getName().getString() + "> ...Why are you hurting me?"), out);
        // The first two hits each cost 15 here: trust reads 35, then 20.
        assertTrue(out.contains("(Trust: 35)"), out);
        out = Game.run("!attack");
        assertTrue(out.contains("[actionbar]") && out.contains("(Trust: 20)"), out);
        // Four more hits take 20 to 20 − 4 × 15 = −40, still above the −50 line, so she does not
        // rebel yet.
        for (int i = 0; i < 4; i++) Game.run("!attack");
        assertEquals(-40, helper.getTrustScore());
        assertFalse(helper.isRebellious());
        // The fifth hit takes her to −55, past −50, and she rebels with a chat line instead of the
        // actionbar warning.
        assertTrue(Game.run("!attack").contains("[chat] <" + helper.getName().getString() + "> Treacherous mortal filth."));
        assertTrue(helper.isRebellious());
        // Waits up to 60 ticks, stopping at the player's first damage, then checks that the rebel
        // dealt it.
        for (int i = 0; i < 60 && dev.getHealth() == dev.getMaxHealth(); i++) Game.tick(1);
        assertSame(helper, dev.getLastHurtByMob(), "the rebel did not attack her owner");

        // An empty-hand interact while rebellious is refused.
        assertTrue(Game.run("!interact").contains("I'm not listening to you!"));
        assertTrue(helper.isRebellious());
        Game.run("!slot " + dev.getInventory().getFreeSlot());
        // The free slot selected is where the given diamond lands, so the interact offers it from
        // the main hand.
        Game.run("/give diamond");
        assertTrue(Game.run("!interact").contains("Consider yourself forgiven."));
        assertFalse(helper.isRebellious());
        assertEquals(15, helper.getTrustScore()); // -55 + 60 = 5, raised to 15
        assertTrue(dev.getMainHandItem().isEmpty(), "the diamond was not taken");
        Game.tick(40);
        // 40 ticks after the bribe she no longer targets the player.
        assertNotSame(dev, helper.getTarget());
    }

    // A rebel downed at trust -40 or lower leaves for good instead of kneeling.
    @Test
    @Order(2)
    void rebelDownedAtLowTrustLeaves() {
        HelperEntity helper = Game.summon();
        // 15 − 5 × 15 = −60: past −50 she rebels and past −40 she counts as low trust.
        for (int i = 0; i < 5; i++) Game.run("!attack"); // 15 -> -60
        assertTrue(helper.isRebellious());
        // Downed at −60 she speaks this line and leaves, and the entity is removed.
        assertTrue(Game.run("/damage @e[type=blighted_helper:helper] 100").contains("Rot alone..."));
        assertTrue(helper.isRemoved());
    }
}
