/*
 * Checks that the helper greets the player on her own after each summon. The game is driven
 * through Game.run commands and Game.tick, and the greeting is looked for in the returned output.
 * resummon is shared by both tests so that each summon starts clear of the cooldowns. Subtitles
 * must be switched on in subtitles() first, because the greeting is matched in its chat form,
 * "<name> text".
 */
package com.ellato.helper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import com.ellato.helper.client.voice.VoiceOutput;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 16: lines she says on her own (HelperAutoAi.onClientTick).
class ProactiveLinesTest {
    /**
     * Matches a chat-style subtitle: a one-word name in angle brackets, then exactly one of the
     * four greeting texts. No other line counts as a greeting.
     */
    private static final Pattern GREETING = Pattern.compile("<\\w+> (Hey! Ready to explore whenever you are\\."
            + "|Right behind you\\. Let's see what we find today!|Here! Don't worry, got your back as always\\."
            + "|Ready when you are, partner\\. Lead the way\\.)");

    @BeforeAll
    static void subtitles() throws Exception {
        VoiceOutput.subtitlesOn();
    }

    // Unsummons her if she is there, then summons her, past the summon cooldowns.
    private static String resummon() {
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon");
        Game.run("/hp resetcooldown");
        // The 40 ticks after the summon give her time to greet, and their output is appended so
        // the greeting is in the returned text.
        return Game.run("/hp summon") + Game.tick(40);
    }

    // Job 16: once summoned near Dev she greets him, spoken aloud.
    @Test
    void summonGreetingIsSpoken() throws Exception {
        String out = resummon();
        // Counting the matches, rather than only finding one, also catches a greeting said twice
        // for one summon.
        assertEquals(1, GREETING.matcher(out).results().count(), "one subtitle per line:\n" + out);
        assertTrue(VoiceOutput.peak(VoiceOutput.lastWav(out)) > 1000, "the greeting is silent");
    }

    // She greets once per summon: not again while she stays, again after a new summon (the
    // server's voice reset), and never with proactive AI turned off.
    @Test
    void greetingOncePerSummon() {
        Game.summon();
        Game.tick(40);
        // Any greeting after the summon falls within the first 40 ticks, so the next 100 ticks
        // while she stays must hold none.
        assertFalse(GREETING.matcher(Game.tick(100)).find());
        assertTrue(GREETING.matcher(resummon()).find());
        Game.run("/helpervoice proactive false");
        assertFalse(GREETING.matcher(resummon()).find());
        // Turns proactive speech back on so that later tests see it enabled.
        Game.run("/helpervoice proactive true");
    }
}
