/*
 * Test helpers shared by the voice and magic tests. subtitlesOn starts the game, flips the
 * subtitles setting in the voice config file and reloads it, so spoken lines then show in the game
 * output. lastWav finds the last voice WAV path named in that output and reads its samples, after
 * checking their format. peak reduces those samples to one loudness figure. Tests call subtitlesOn
 * before anything that looks for a subtitle or WAV line.
 */
package com.ellato.helper.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.ellato.helper.VoiceConfig;
import net.minecraft.client.main.Game;

// Test helper: turns on spoken-line subtitles as a player would (edit the voice config file, which
// is then re-read), and reads the WAV a spoken line was played into.
public final class VoiceOutput {
    /**
     * Captures the path after the arrow in a sound line for the helper's voice event. The path
     * must end in .wav and contain no whitespace.
     */
    private static final Pattern WAV = Pattern.compile("\\[sound] blighted_helper:emily_voice -> (\\S+\\.wav)");

    private VoiceOutput() {
    }

    /** Sets subtitles = true in run/config/blighted_helper-voice.toml and reloads it. */
    public static void subtitlesOn() throws IOException {
        // Game.start runs first, so the game is up before its config file is edited and reloaded.
        Game.start();
        Path file = Path.of("run", "config", "blighted_helper-voice.toml");
        // Only an exact "subtitles = false" is replaced. If the file already reads true it is left
        // unchanged, and the check below still holds.
        Files.writeString(file, Files.readString(file).replace("subtitles = false", "subtitles = true"));
        // Loads the edited file into the spec so that VoiceConfig.subtitles returns the new value.
        VoiceConfig.SPEC.load(file);
        assertTrue(VoiceConfig.subtitles());
    }

    /** The samples of the last voice WAV named in the output: checks it is 16-bit mono PCM. */
    public static short[] lastWav(String output) throws Exception {
        Matcher m = WAV.matcher(output);
        String path = null;
        while (m.find()) path = m.group(1);
        assertTrue(path != null, "no voice WAV in:\n" + output);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(Path.of(path).toFile())) {
            AudioFormat format = in.getFormat();
            assertEquals(16, format.getSampleSizeInBits());
            assertEquals(1, format.getChannels());
            assertEquals(MumbleSynthesizer.SAMPLE_RATE, (int) format.getSampleRate());
            byte[] bytes = in.readAllBytes();
            // Two bytes per 16-bit sample; a trailing odd byte would be left out.
            short[] samples = new short[bytes.length / 2];
            // The byte order follows the file's own format, so big-endian and little-endian WAVs
            // read the same.
            ByteBuffer.wrap(bytes).order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().get(samples);
            return samples;
        }
    }

    public static int peak(short[] samples) {
        int peak = 0;
        // The largest absolute sample value, or 0 for an empty array. Each short widens to int
        // before Math.abs, so -32768 gives 32768 without overflowing.
        for (short s : samples) peak = Math.max(peak, Math.abs(s));
        return peak;
    }
}
