/*
 * Checks how a spoken line is drawn in the dialogue HUD box and in the speech bubble, read from
 * the text dump that "!frame" returns. It covers the typewriter reveal, wrapping, placement,
 * switches and hold time. hud and bubble pick their lines out of a frame by prefix, and text, at
 * and y split a HUD line into its words and its "@x,y" position. summonQuietly summons the helper
 * once and keeps her still with proactive speech off, so only the lines the tests say appear.
 * Tests that change a setting set it back at the end, because the next test relies on it.
 */
package com.ellato.helper.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 18: the dialogue HUD box and the speech bubble over her head. Both reveal the line like a
// typewriter on the wall clock, so the tests wait real time between frames, as a player watches.
class DialogueHudTest {
    /**
     * The helper's display name, read after the summon. Every HUD line starts with it in brackets.
     */
    private static String name;

    @BeforeAll
    static void summonQuietly() {
        // Without a helper near, a spoken line shows nowhere.
        Game.run("/helpervoice say Nobody hears this.");
        // No helper has been summoned yet, so this frame must carry no HUD line at all.
        assertTrue(hud(Game.run("!frame")).isEmpty());
        name = Game.summon().getName().getString();
        // Proactive speech off, plus stay below, keep her own lines and her movement from changing
        // the frames the tests read.
        Game.run("/helpervoice proactive false");
        Game.run("/hp stay");
        Game.tick(20);
    }

    // Job 18: the line types into the HUD box over time, in a box that does not move while it types.
    @Test
    void spokenLineTypesIntoTheHud() throws InterruptedException {
        String line = "Meet me by the old oak tree at dawn.";
        // The time of the say, used to decide whether the first frame came early enough for a
        // partial reveal to be certain.
        long said = System.currentTimeMillis();
        Game.run("/helpervoice say " + line);
        List<String> first = hud(Game.run("!frame"));
        assertEquals(1, first.size(), first.toString());
        assertTrue(first.get(0).startsWith("[" + name + "] "), first.toString());
        // Reveal takes at least 400 ms, so a frame drawn sooner shows only a part of the line.
        if (System.currentTimeMillis() - said < 400) {
            // The revealed text, stripped of its "@x,y" position, must be shorter than the full
            // bracketed line.
            assertTrue(text(first.get(0)).length() < ("[" + name + "] " + line).length(), first.toString());
        }
        List<String> done = waitForHud("[" + name + "] " + line);
        // The position of the partly typed frame must equal the finished one, which shows the box
        // is laid out for the whole line from the start.
        assertEquals(at(first.get(0)), at(done.get(0)), "the box is sized by the whole line");
        // Bubbles are off by default: no text over her head.
        assertTrue(bubble(Game.run("!frame")).isEmpty());
    }

    // A long line wraps: the HUD at 340 px, the bubble (once turned on) at 145 px, same words.
    @Test
    void longLineWrapsInHudAndBubble() throws InterruptedException {
        Game.run("/helpervoice bubble true");
        String line = "The river bends twice before the village, so follow the east bank until you see "
                + "the mill and then turn toward the hills where the iron is.";
        Game.run("/helpervoice say " + line);
        String full = "[" + name + "] " + line;
        List<String> box = waitForHud(full);
        // the bubble started its reveal just after the box
        List<String> bubble = bubble(Game.run("!frame"));
        // Polls up to 30 times, 200 ms apart (about 6 s), until the bubble's lines joined by
        // spaces read the whole line.
        for (int i = 0; i < 30 && !String.join(" ", bubble).equals(full); i++) {
            Thread.sleep(200);
            bubble = bubble(Game.run("!frame"));
        }
        assertTrue(box.size() >= 2, box.toString());
        // The bubble wraps at a narrower width than the HUD, so the same words need more bubble
        // lines.
        assertTrue(bubble.size() > box.size(), bubble + " vs " + box);
        // Joining with single spaces only gives back the original line if wrapping breaks at
        // spaces and drops them.
        assertEquals(full, String.join(" ", bubble));
        // Each wrapped HUD line sits one line height (11 px) under the previous one.
        assertEquals(y(box.get(0)) + 11, y(box.get(1)));
        // Beyond 28 blocks the bubble hides; the HUD stays.
        Game.run("/tp " + (Game.helper().getX() + 32) + " 64 " + Game.helper().getZ());
        String far = Game.run("!frame");
        assertTrue(bubble(far).isEmpty(), far);
        assertFalse(hud(far).isEmpty(), far);
        // Returns to the starting point and turns bubbles off, so later tests start from the same
        // place and settings.
        Game.run("/tp 0.5 64 0.5");
        Game.run("/helpervoice bubble false");
    }

    // HUD placement and switches: bottom measures up from the screen edge, off hides it, stop clears it.
    @Test
    void hudPositionSwitchesAndStop() {
        Game.run("/helpervoice say Short line.");
        // Read from the very first frame after the say. No wait for the reveal is needed, because
        // the box position is fixed from the start.
        int top = y(hud(Game.run("!frame")).get(0));
        // Top: the configured offset (28) plus 6 px padding.
        assertEquals(34, top);
        Game.run("/helpervoice hudpos above_hotbar");
        // Bottom: 240 - 28 - one-line box of 21 px, plus padding.
        assertEquals(197, y(hud(Game.run("!frame")).get(0)));
        // Off hides the box even though the line is still within its hold time.
        Game.run("/helpervoice hudpos off");
        assertTrue(hud(Game.run("!frame")).isEmpty());
        Game.run("/helpervoice hudpos top");
        // With the position back at top, the hud switch alone must hide the box and then bring it
        // back.
        Game.run("/helpervoice hud false");
        assertTrue(hud(Game.run("!frame")).isEmpty());
        Game.run("/helpervoice hud true");
        assertFalse(hud(Game.run("!frame")).isEmpty());
        // Stop clears the current line, so the box is gone at once rather than after its hold
        // time.
        Game.run("/helpervoice stop");
        assertTrue(hud(Game.run("!frame")).isEmpty());
    }

    // The box leaves after its hold time: at hold scale 0.5 a short line stays 3.75 s.
    @Test
    void hudExpiresAfterHoldTime() throws InterruptedException {
        Game.run("/helpervoice holdtime 0.5");
        // before and after bracket the say, so the timing checks hold however long the command
        // itself took.
        long before = System.currentTimeMillis();
        Game.run("/helpervoice say Bye.");
        long after = System.currentTimeMillis();
        Thread.sleep(3000);
        String held = Game.run("!frame");
        // Checked only when the frame came in under 3.7 s, since a slow run could push it past the
        // 3.75 s limit.
        if (System.currentTimeMillis() - before < 3700) assertFalse(hud(held).isEmpty(), "still held before 3.75 s");
        // Sleeps until 3.9 s after the say returned, 150 ms past the hold time. Math.max keeps the
        // sleep from going negative if that moment has already passed.
        Thread.sleep(Math.max(0, after + 3900 - System.currentTimeMillis()));
        assertTrue(hud(Game.run("!frame")).isEmpty(), "gone after 3.75 s");
        // Sets the hold scale back to 1.0 for later tests.
        Game.run("/helpervoice holdtime 1.0");
    }

    /** Frames until the HUD shows the whole line (at most 6 s); returns its lines. */
    private static List<String> waitForHud(String full) throws InterruptedException {
        // Starts empty so the failure message always has a list to show, even if no frame was
        // read.
        List<String> lines = List.of();
        for (int i = 0; i < 30; i++) {
            lines = hud(Game.run("!frame"));
            StringBuilder all = new StringBuilder();
            // Joins the wrapped lines' texts with single spaces, without their positions, for
            // comparison with the whole line.
            for (String l : lines) all.append(all.length() == 0 ? "" : " ").append(text(l));
            if (all.toString().equals(full)) return lines;
            Thread.sleep(200);
        }
        // After 30 tries (about 6 s) the test fails, showing the last lines seen.
        throw new AssertionError("HUD never showed '" + full + "': " + lines);
    }

    private static List<String> hud(String frame) {
        List<String> out = new ArrayList<>();
        // A HUD line is "  hud: " followed by the text and its position; the 7-character prefix is
        // dropped.
        for (String l : frame.split("\n")) if (l.startsWith("  hud: ")) out.add(l.substring(7));
        return out;
    }

    private static List<String> bubble(String frame) {
        List<String> out = new ArrayList<>();
        // Bubble text lines carry a deeper-indented "    text: " prefix, 10 characters, which is
        // dropped.
        for (String l : frame.split("\n")) if (l.startsWith("    text: ")) out.add(l.substring(10));
        return out;
    }

    private static String text(String hudLine) {
        // Cuts at the last " @", so text that itself contains " @" stays whole.
        return hudLine.substring(0, hudLine.lastIndexOf(" @"));
    }

    private static String at(String hudLine) {
        // The part after the last " @", an "x,y" pair.
        return hudLine.substring(hudLine.lastIndexOf(" @") + 2);
    }

    private static int y(String hudLine) {
        // The second comma-separated field of the position, which is the y coordinate.
        return Integer.parseInt(at(hudLine).split(",")[1]);
    }
}
