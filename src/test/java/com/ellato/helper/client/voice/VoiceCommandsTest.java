/*
 * Drives /helpervoice through Game.run. It checks that a spoken line is synthesized into a WAV and
 * shown as both a chat subtitle and HUD text. It also checks that settings persist to the voice
 * config file and that bad input is rejected. Subtitles are switched on first so the spoken line
 * appears as "<name> text" in the output. The settings test turns the HUD, its top position and
 * proactive speech back on at the end, as the other tests expect.
 */
package com.ellato.helper.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.ellato.helper.VoiceConfig;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 17: her voice and the /helpervoice settings.
class VoiceCommandsTest {
    /**
     * The voice settings file under the run directory, read back to see what the commands wrote.
     */
    private static final Path CONFIG = Path.of("run", "config", "blighted_helper-voice.toml");

    @BeforeAll
    static void subtitles() throws Exception {
        VoiceOutput.subtitlesOn();
    }

    // Job 17: a line is synthesized and played (a 16-bit WAV with sound, of a length that fits the
    // words) and shown; with no helper of his near, nothing is voiced; stop clears the HUD box.
    @Test
    void lineIsSynthesizedPlayedAndShown() throws Exception {
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon");
        // With her unsummoned, a say must produce no "[sound]" line, so nothing is played.
        assertFalse(Game.run("/helpervoice say nobody hears this").contains("[sound]"));
        Game.run("/hp resetcooldown");
        Game.summon();
        Game.run("/hp name Emily");
        Game.tick(40);

        // The sound line and subtitle come in the 20 ticks after the say, so both outputs are
        // joined before checking.
        String out = Game.run("/helpervoice say hello there friend") + Game.tick(20);
        assertTrue(out.contains("Speaking: hello there friend") && out.contains("<Emily> hello there friend"), out);
        short[] wav = VoiceOutput.lastWav(out);
        assertTrue(VoiceOutput.peak(wav) > 1000, "silent");
        // Sample count over the sample rate gives the length in seconds; these four words must
        // last between 0.3 and 2 s.
        double seconds = wav.length / (double) MumbleSynthesizer.SAMPLE_RATE;
        assertTrue(seconds > 0.3 && seconds < 2.0, seconds + " s");

        Game.run("/helpervoice say a much longer line that goes on and on for quite a few more words");
        // The longer line is still on screen right after the say, so stop has something to clear.
        assertTrue(Game.run("!frame").contains("hud: [Emily]"));
        Game.run("/helpervoice stop");
        assertFalse(HelperVoice.isSpeaking());
        assertFalse(Game.run("!frame").contains("hud: [Emily]"));
    }

    // Settings change and are written to the voice config file; bad arguments are refused and
    // leave the setting as it was.
    @Test
    void settingsAreSavedAndBadArgumentsRefused() throws Exception {
        Game.run("/helpervoice bubble true");
        Game.run("/helpervoice bubblescale 2");
        Game.run("/helpervoice holdtime 3");
        Game.run("/helpervoice hudpos above_hotbar");
        Game.run("/helpervoice hud false");
        Game.run("/helpervoice proactive false");
        // Read after all six commands, so each command must already have written its setting to
        // disk.
        String file = Files.readString(CONFIG);
        for (String line : new String[]{"speechBubbles = true", "bubbleScale = 2.0", "hudHoldScale = 3.0",
                "hudPosition = \"above_hotbar\"", "actionBarHud = false", "proactiveAi = false"}) {
            assertTrue(file.contains(line), line + " not in\n" + file);
        }
        assertTrue(Game.run("/helpervoice status").contains(
                "Voice config: enabled=true, hud=false (above_hotbar), bubbles=true, proactiveAi=false"));

        // These three are expected to be refused, since the values read back below are still the
        // ones set above.
        Game.run("/helpervoice bubblescale 3");
        Game.run("/helpervoice holdtime 0.4");
        Game.run("/helpervoice hud maybe");
        // An unknown subcommand is refused by the command parser with its usual message.
        assertTrue(Game.run("/helpervoice mood happy").contains("Unknown or incomplete command"));
        assertEquals(2.0, VoiceConfig.bubbleScale());
        assertEquals(3.0, VoiceConfig.hudHoldScale());
        assertFalse(VoiceConfig.actionBarHud());

        Game.run("/helpervoice hud true");
        Game.run("/helpervoice hudpos top");
        Game.run("/helpervoice proactive true");
    }
}
