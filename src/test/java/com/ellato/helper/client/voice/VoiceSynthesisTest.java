/*
 * Calls MumbleSynthesizer.synthesize and VoiceDsp.process directly, without the game, and measures
 * the PCM bytes they return. samples turns little-endian bytes into shorts. roughness, loudness
 * and VoiceOutput.peak each reduce a stretch of samples to one number, so the tests compare
 * outputs with each other rather than with fixed audio. The synthesis test checks length, sound,
 * repeatability, mood, voice, gain and the letter cap. The DSP test checks length handling,
 * muffling and a reverb tail.
 */
package com.ellato.helper.client.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// Job 17: MumbleSynthesizer and VoiceDsp make the audio her voice plays.
class VoiceSynthesisTest {
    /**
     * Samples per second of the synthesizer. At 2 bytes per sample, RATE bytes is half a second.
     */
    private static final int RATE = MumbleSynthesizer.SAMPLE_RATE;

    /**
     * Reads length bytes as little-endian shorts; an odd length loses its last byte.
     */
    private static short[] samples(byte[] pcm, int length) {
        short[] s = new short[length / 2];
        ByteBuffer.wrap(pcm, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    // Sum of sample-to-sample changes: how much high-frequency content a signal has.
    private static long roughness(short[] s, int from, int to) {
        long sum = 0;
        // Starts at from + 1 so that each step compares a sample with the one before it inside the
        // range.
        for (int i = from + 1; i < to; i++) sum += Math.abs(s[i] - s[i - 1]);
        return sum;
    }

    private static long loudness(short[] s, int to) {
        long sum = 0;
        // Sum of absolute sample values before index to, a rough measure of how loud that stretch
        // is.
        for (int i = 0; i < to; i++) sum += Math.abs(s[i]);
        return sum;
    }

    // Text becomes 16-bit little-endian PCM with sound in it, the same every time, longer for more
    // words, faster in battle than in a whisper, with the voice's own pitch, capped at 180 letters.
    @Test
    void synthesizerMakesSpeechLikeAudio() {
        // Text made only of whitespace gives an empty array.
        assertEquals(0, MumbleSynthesizer.synthesize("  ", "GAIA", "calm", 1.0).length);
        byte[] line = MumbleSynthesizer.synthesize("Right behind you, partner!", "GAIA", "calm", 1.0);
        // An even byte count means whole 16-bit samples.
        assertEquals(0, line.length % 2);
        // Bytes over 2 over the rate gives seconds; this line should last 0.4 to 2.5 s.
        double seconds = line.length / 2.0 / RATE;
        assertTrue(seconds > 0.4 && seconds < 2.5, seconds + " s");
        assertTrue(VoiceOutput.peak(samples(line, line.length)) > 3000, "silent");
        // A second call with the same arguments must give identical bytes, so synthesis is
        // deterministic.
        assertArrayEquals(line, MumbleSynthesizer.synthesize("Right behind you, partner!", "GAIA", "calm", 1.0));

        String words = "la la la la la la la la";
        int calm = MumbleSynthesizer.synthesize(words, "GAIA", "calm", 1.0).length;
        assertTrue(MumbleSynthesizer.synthesize(words + " la la la la", "GAIA", "calm", 1.0).length > calm);
        // Same words in a different mood: battle must come out shorter than calm, and whisper
        // longer.
        assertTrue(MumbleSynthesizer.synthesize(words, "GAIA", "battle", 1.0).length < calm);
        assertTrue(MumbleSynthesizer.synthesize(words, "GAIA", "whisper", 1.0).length > calm);
        // Two different voices on the same words must give different audio.
        assertFalse(Arrays.equals(MumbleSynthesizer.synthesize(words, "DEMON", "calm", 1.0),
                MumbleSynthesizer.synthesize(words, "JESTER", "calm", 1.0)));
        // zero gain is silence of the same length
        byte[] mute = MumbleSynthesizer.synthesize(words, "GAIA", "calm", 0.0);
        // Gain only scales the samples, so the length is unchanged and every sample is zero.
        assertEquals(calm, mute.length);
        assertEquals(0, VoiceOutput.peak(samples(mute, mute.length)));

        // a 400-letter line is voiced no longer than its first 180 letters would be
        String first = "la ".repeat(60);
        // first is 60 "la " pieces, 180 characters; adding 73 more makes 399. If the cap holds,
        // this longer text comes out within 10% of the length of first alone.
        int capped = MumbleSynthesizer.synthesize(first + "la ".repeat(73), "GAIA", "calm", 1.0).length;
        assertTrue(capped < MumbleSynthesizer.synthesize(first, "GAIA", "calm", 1.0).length * 1.1, "not capped");
    }

    // The DSP keeps the length and the sound, drops a trailing odd byte, muffles an occluded voice
    // (softer, less high-frequency content) and lets a room's reverb ring on into the silence after it.
    @Test
    void dspShapesTheVoice() {
        byte[] voice = MumbleSynthesizer.synthesize("Hey! Ready to explore whenever you are.", "GAIA", "happy", 1.0);
        // copyOf pads with zero bytes: RATE bytes are RATE / 2 samples of silence.
        byte[] padded = Arrays.copyOf(voice, voice.length + RATE); // half a second of silence after it

        byte[] outdoor = new VoiceDsp(RATE).process(padded, 0, padded.length, VoiceDsp.Environment.OUTDOOR);
        short[] open = samples(outdoor, padded.length);
        assertTrue(VoiceOutput.peak(open) > 3000, "the DSP silenced the voice");
        // A 1-byte input holds no whole sample, so the output is empty; a null environment is
        // accepted.
        assertEquals(0, new VoiceDsp(RATE).process(voice, 0, 1, null).length);
        // An odd length of voice.length - 1 loses its last byte, leaving voice.length - 2.
        assertEquals(voice.length - 2, new VoiceDsp(RATE).process(voice, 0, voice.length - 1, null).length);

        short[] walled = samples(new VoiceDsp(RATE).process(padded, 0, padded.length,
                new VoiceDsp.Environment(0.035f, 1.0f, false)), padded.length);
        // end is the sample count of the unpadded voice, so both measures cover only the words,
        // not the silence after them.
        int end = voice.length / 2;
        assertTrue(roughness(walled, 0, end) < roughness(open, 0, end) * 0.9, "occlusion did not muffle");
        assertTrue(loudness(walled, end) < loudness(open, end) * 0.9, "occlusion did not soften");

        short[] cave = samples(new VoiceDsp(RATE).process(padded, 0, padded.length,
                new VoiceDsp.Environment(0.8f, 0.0f, true)), padded.length);
        // RATE / 20 samples is 50 ms, and the window that follows is RATE / 10 samples, 100 ms.
        int tail = end + RATE / 20; // 50 ms after the words end
        int caveTail = VoiceOutput.peak(Arrays.copyOfRange(cave, tail, tail + RATE / 10));
        int openTail = VoiceOutput.peak(Arrays.copyOfRange(open, tail, tail + RATE / 10));
        // The cave tail must exceed 200 and be more than three times the outdoor tail in the same
        // window.
        assertTrue(caveTail > 200 && caveTail > openTail * 3, "no reverb tail: " + caveTail + " vs " + openTail);
    }
}
