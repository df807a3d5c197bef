/*
 * Tests how chat typed on the client is recognised as addressed to her and turned into orders the
 * server carries out. say sends a line and collects 35 ticks of output, then the tests read the
 * task label, stance or memory of the server-side helper kept from setup. face turns Dev's server
 * player to test the rule that unnamed chat is for her while he looks at her, and the last test
 * sends payloads straight to the server to check its own handling of verbs and stance names. All
 * tests share one helper, so each order's effect persists into the next one.
 */
package com.ellato.helper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.client.voice.VoiceOutput;
import com.ellato.helper.network.HelperPayloads;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 15: plain chat addressed to her becomes an order the server carries out (HelperAutoAi).
class ChatOrdersTest {
    /**
     * The entity returned by summon, shared by every test and read directly for its task label and
     * stance.
     */
    private static HelperEntity emily;

    @BeforeAll
    static void summonEmily() throws Exception {
        VoiceOutput.subtitlesOn();
        emily = Game.summon();
        Game.run("/hp name Emily");
        Game.tick(40);
    }

    // Turns Dev towards her or away from her.
    private static void face(boolean towards) {
        ServerPlayer dev = Game.dev();
        double x = emily.getX() - dev.getX(), z = emily.getZ() - dev.getZ();
        // Uses the game's yaw convention, in which yaw 0 faces +Z: with her 5 blocks along +Z (x =
        // 0, z = 5), atan2(-0, 5) is 0° and faces her, while atan2(0, -5) is 180° and faces away.
        dev.setYRot((float) Math.toDegrees(towards ? Math.atan2(-x, z) : Math.atan2(x, -z)));
        // Level pitch, so only the yaw decides whether he is looking at her.
        dev.setXRot(0);
        // One tick lets the new rotation take effect before the next chat is sent.
        Game.tick(1);
    }

    private static String say(String chat) {
        return Game.run(chat) + Game.tick(35);
    }

    // Job 15: "Emily, get 20 logs" is intercepted (not sent as chat) and she starts on 20 logs.
    @Test
    void chatOrderIsCarriedOut() {
        String out = say("Emily, get 20 logs");
        // The order is shown as a line from Dev to her instead of being sent as ordinary chat.
        assertFalse(out.contains("<Dev> Emily, get 20 logs"), out);
        assertTrue(out.contains("<Dev -> Emily> get 20 logs"), out);
        assertEquals("gathering logs (0/20)", emily.getTaskLabel());
        say("Emily, halt");
        // "halt" counts as a stop, and "resting" is the idle label.
        assertEquals("resting", emily.getTaskLabel());
    }

    // The ways of addressing her, and chat that is not for her.
    @Test
    void addressingForms() {
        Game.run("/hp resetcooldown");
        Game.run("/hp summon"); // recalled to Dev's side, where she then stays
        say("@emily stay");
        assertEquals(HelperEntity.Stance.STAY, emily.getStance());
        say("hey Emily, follow me");
        assertEquals(HelperEntity.Stance.FOLLOW, emily.getStance());
        say("Emily: stay put");
        assertEquals(HelperEntity.Stance.STAY, emily.getStance());
        // chat without her name is for her only while Dev looks at her
        face(true);
        say("follow me everyone");
        assertEquals(HelperEntity.Stance.FOLLOW, emily.getStance());
        say("Emily, stay");
        face(false);
        String out = say("follow me everyone");
        assertTrue(out.contains("<Dev> follow me everyone"), out);
        // her name alone after @ goes to the server as chat too
        assertTrue(say("@Emily").contains("<Dev> @Emily"));
        // Her stance is unchanged because "@Emily" alone carries no order.
        assertEquals(HelperEntity.Stance.STAY, emily.getStance());
        // with proactive AI off she is not listening
        Game.run("/helpervoice proactive false");
        // With proactive AI off, the line goes out as plain chat and her stance stays STAY.
        assertTrue(say("Emily, follow me").contains("<Dev> Emily, follow me"));
        assertEquals(HelperEntity.Stance.STAY, emily.getStance());
        Game.run("/helpervoice proactive true");
        say("Emily, follow");
        assertEquals(HelperEntity.Stance.FOLLOW, emily.getStance());
    }

    // How an order's words become a directive: amounts, stacks, defaults, labels.
    @Test
    void orderParsing() {
        say("Emily, chop 2 stacks of wood");
        // Two stacks of 64 make 128.
        assertEquals("gathering logs (0/128)", emily.getTaskLabel());
        say("Emily, please gather food!");
        // Food with no amount becomes mature crops, 16 by default.
        assertEquals("gathering mature crops (0/16)", emily.getTaskLabel());
        // any stop word wins over the rest of the order
        say("Emily, stop gathering");
        assertEquals("resting", emily.getTaskLabel());
        say("Emily, remember this place as home");
        assertNotNull(emily.agent().memory().find(Game.dev().getUUID(), "home"));
        // "get <thing>" with no such mob in sight is a gather order
        say("Emily, get wood");
        // Wood with no amount defaults to 32 logs, unlike food's 16.
        assertEquals("gathering logs (0/32)", emily.getTaskLabel());
    }

    // Anything that is no order is forwarded as an "ask" directive and answered by the brain.
    @Test
    void questionIsForwardedToTheBrain() {
        String out = say("Emily, what quests are there");
        assertTrue(out.contains("<Emily> The pack opens with \"Punch a Tree\""), out);
        // the server takes the verb "ask" in any case
        int from = Game.output().length();
        // Sent directly with the verb in upper case, skipping the client's chat parsing.
        PacketDistributor.sendToServer(new HelperPayloads.AgentDirective("ASK", "quests about magic", 0, ""));
        Game.tick(35);
        out = Game.output().substring(from);
        assertTrue(out.contains("\"Spell Book\" is in the Magic and Spells chapter"), out);
        // an unknown stance name is ignored
        HelperEntity.Stance before = emily.getStance();
        // "FLY" is no stance name, so the stance read back must equal the one before.
        PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("stance", "FLY"));
        assertEquals(before, emily.getStance());
    }
}
