/*
 * Turns 16-bit little-endian PCM voice frames into processed frames. Each sample is decoded to a
 * float, run through a fixed high-pass and shelf/peak filter chain, levelled by an
 * envelope-following compressor, optionally muffled by a one-pole low-pass and mixed with a small
 * comb/all-pass reverb, then soft-limited and re-encoded. Filter memories, the compressor envelope
 * and gain, and the smoothed occlusion and reverb amounts all persist between calls, so one
 * instance should serve one continuous stream. Each call to process only sets new environment
 * targets, and per-sample smoothing moves toward them gradually.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.VoiceConfig;

/**
 * Small real-time voice chain for the immersive voice path.
 *
 * <p>A high-pass, low shelf, presence peak and high shelf shape the voice, a speech compressor evens
 * out raw player mics, and occlusion and reverb intensity follow the supplied environment.</p>
 */
public final class VoiceDsp {
    /**
     * Clamped to at least 8000 Hz so the filter frequencies and compressor time constants stay
     * meaningful; e.g. a rate of 4000 becomes 8000.
     */
    private final int rate;
    private final Biquad highPass;
    private final Biquad lowShelf;
    private final Biquad presence;
    private final Biquad highShelf;
    private final OnePole occlusionLowPass;
    /**
     * Running level estimate of the post-EQ signal, starting at zero, so the first loud samples
     * pass at full gain until the envelope rises.
     */
    private float compressorEnvelope;
    private float compressorGain = 1.0f;
    /**
     * Per-sample smoothing factors from 6 ms and 160 ms time constants; at 48000 Hz attack is 1 -
     * exp(-1/288) ≈ 0.0035 and release is 1 - exp(-1/7680) ≈ 0.00013.
     */
    private final float attackCoeff;
    private final float releaseCoeff;
    private static final float COMPRESSOR_THRESHOLD = 0.11f;
    private static final float COMPRESSOR_RATIO = 2.6f;
    private static final float COMPRESSOR_MAKEUP = 1.32f;
    private final Reverb reverb;

    /**
     * The targets are set from each call's environment; the smooth values chase them per sample so
     * a sudden environment change does not click.
     */
    private float targetReverb = Environment.OUTDOOR.reverb();
    private float targetOcclusion = 0.0f;
    private float smoothReverb = targetReverb;
    private float smoothOcclusion = 0.0f;

    /**
     * Grown only when a larger frame arrives and returned directly, so its length can exceed the
     * frame and its contents are overwritten by the next call.
     */
    private byte[] scratch = new byte[0];

    public VoiceDsp(int sampleRate) {
        this.rate = Math.max(8_000, sampleRate);
        this.highPass = Biquad.highPass(rate, 75.0f, 0.707f);
        this.lowShelf = Biquad.lowShelf(rate, 190.0f, -0.8f, 0.8f);
        this.presence = Biquad.peak(rate, 3_100.0f, 0.9f, 1.0f);
        // Capped at 45% of the rate to stay below Nyquist; at 16000 Hz the shelf sits at 7200 Hz
        // instead of 7600.
        this.highShelf = Biquad.highShelf(rate, Math.min(7_600.0f, rate * 0.45f), 0.5f, 0.8f);
        this.occlusionLowPass = new OnePole(lowPassCoeff(rate, 5_200.0f));
        this.attackCoeff = 1.0f - (float) Math.exp(-1.0 / (0.006 * rate));
        this.releaseCoeff = 1.0f - (float) Math.exp(-1.0 / (0.160 * rate));
        this.reverb = new Reverb(rate);
    }

    /**
     * The compact constructor clamps reverb to 0..0.80 and occlusion to 0..1, so process never
     * sees out-of-range mix amounts.
     */
    public record Environment(float reverb, float occlusion, boolean indoor) {
        public static final Environment OUTDOOR = new Environment(0.035f, 0.0f, false);

        public Environment {
            reverb = Math.max(0.0f, Math.min(0.80f, reverb));
            occlusion = Math.max(0.0f, Math.min(1.0f, occlusion));
        }
    }

    /**
     * Returns the shared scratch buffer, of which only the first length & ~1 bytes are valid; an
     * odd trailing byte is dropped, a non-positive length yields a fresh empty array, and a null
     * environment means outdoor.
     */
    public byte[] process(byte[] input, int offset, int length, Environment environment) {
        int even = length & ~1;
        if (even <= 0) return new byte[0];
        if (scratch.length < even) scratch = new byte[even];

        Environment env = environment == null ? Environment.OUTDOOR : environment;
        targetReverb = env.reverb();
        targetOcclusion = env.occlusion();

        // With immersive DSP off the frame is copied through unchanged, but the targets above are
        // still updated, so the smoothed values resume from their old position when it is switched
        // back on.
        if (!VoiceConfig.immersiveDsp()) {
            System.arraycopy(input, offset, scratch, 0, even);
            return scratch;
        }

        for (int i = 0; i < even; i += 2) {
            // Little-endian signed 16-bit decode: the low byte is masked and the high byte keeps
            // its sign, e.g. bytes 0x00, 0x80 give -32768, which becomes -1.0f.
            int raw = (short) ((input[offset + i] & 0xff) | (input[offset + i + 1] << 8));
            float sample = raw / 32768.0f;
            // Reverb moves 0.15% of the remaining gap per sample (about 667 samples to close 63%
            // of it), occlusion 1% (about 100 samples).
            smoothReverb += (targetReverb - smoothReverb) * 0.0015f;
            smoothOcclusion += (targetOcclusion - smoothOcclusion) * 0.010f;
            sample = highPass.process(sample);
            sample = lowShelf.process(sample);
            sample = presence.process(sample);
            sample = highShelf.process(sample);
            sample = compress(sample);

            // At full occlusion the blend factor min(1, 1.15) reaches 1, giving the pure
            // low-passed signal attenuated to 0.86; the filter state only advances while occlusion
            // is above 0.001.
            if (smoothOcclusion > 0.001f) {
                float muffled = occlusionLowPass.process(sample);
                sample = sample + (muffled - sample) * Math.min(1.0f, smoothOcclusion * 1.15f);
                sample *= 1.0f - smoothOcclusion * 0.14f;
            }
            if (smoothReverb > 0.001f) {
                float wet = reverb.process(sample);
                // At reverb 0.8, dry gets 0.56 and wet 0.44. The reverb is only fed while active,
                // so its buffers keep their contents while it is bypassed.
                sample = sample * (1.0f - smoothReverb * 0.55f) + wet * smoothReverb * 0.55f;
            }
            sample = softLimit(sample);
            // Clamped after rounding, then written low byte first, mirroring the decode.
            int out = Math.max(-32768, Math.min(32767, Math.round(sample * 32767.0f)));
            scratch[i] = (byte) out;
            scratch[i + 1] = (byte) (out >> 8);
        }
        return scratch;
    }

    /**
     * Attack tracks a rising level fast, release follows slowly. Above threshold 0.11 the gain is
     * over^(1/2.6 - 1): an envelope of 0.22 gives over = 2 and a gain of 2^-0.615 ≈ 0.65. The gain
     * falls quickly (0.08 per sample) and recovers slowly (0.0025), and the 1.32 makeup is applied
     * afterwards in every case.
     */
    private float compress(float sample) {
        float abs = Math.abs(sample);
        float coeff = abs > compressorEnvelope ? attackCoeff : releaseCoeff;
        compressorEnvelope += (abs - compressorEnvelope) * coeff;

        float desiredGain = 1.0f;
        if (compressorEnvelope > COMPRESSOR_THRESHOLD) {
            float over = compressorEnvelope / COMPRESSOR_THRESHOLD;
            desiredGain = (float) Math.pow(over, (1.0f / COMPRESSOR_RATIO) - 1.0f);
        }
        // Hold a touch of loudness on releases so words do not “pump” between phrases.
        float smoothCoeff = desiredGain < compressorGain ? 0.080f : 0.0025f;
        compressorGain += (desiredGain - compressorGain) * smoothCoeff;
        return sample * compressorGain * COMPRESSOR_MAKEUP;
    }

    /**
     * Identity up to 0.86; beyond it the excess is squashed by over/(1 + 7·over) and capped at
     * 0.985, e.g. an input of 1.0 gives 0.86 + 0.14/1.98 ≈ 0.931, with the sign restored at the
     * end.
     */
    private static float softLimit(float v) {
        float a = Math.abs(v);
        if (a <= 0.86f) return v;
        float over = a - 0.86f;
        float y = 0.86f + over / (1.0f + over * 7.0f);
        return v < 0 ? -Math.min(0.985f, y) : Math.min(0.985f, y);
    }

    /**
     * RC low-pass smoothing factor dt/(RC+dt); at 48000 Hz with a 5200 Hz cutoff it is about
     * 0.405.
     */
    private static float lowPassCoeff(int sampleRate, float cutoff) {
        float dt = 1.0f / sampleRate;
        float rc = 1.0f / (6.2831855f * cutoff);
        return dt / (rc + dt);
    }

    private static final class OnePole {
        private final float alpha;
        private float y;

        private OnePole(float alpha) { this.alpha = alpha; }

        float process(float x) {
            y += alpha * (x - y);
            return y;
        }
    }

    /**
     * Two-pole, two-zero filter in transposed direct form II: z1 and z2 hold the state, the
     * factories return coefficients already divided by a0, and process subtracts the feedback
     * terms a1 and a2.
     */
    private static final class Biquad {
        private final float b0, b1, b2, a1, a2;
        private float z1, z2;

        private Biquad(float b0, float b1, float b2, float a1, float a2) {
            this.b0 = b0; this.b1 = b1; this.b2 = b2; this.a1 = a1; this.a2 = a2;
        }

        float process(float x) {
            float y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }

        static Biquad highPass(int rate, float freq, float q) {
            double w = 2.0 * Math.PI * freq / rate;
            double alpha = Math.sin(w) / (2.0f * q);
            double cos = Math.cos(w);
            double a0 = 1.0 + alpha;
            return new Biquad((float) ((1.0 + cos) / 2.0 / a0), (float) (-(1.0 + cos) / a0), (float) ((1.0 + cos) / 2.0 / a0), (float) (-2.0 * cos / a0), (float) ((1.0 - alpha) / a0));
        }

        static Biquad peak(int rate, float freq, float gainDb, float q) {
            // Dividing the dB gain by 40 gives the square root of the linear amplitude gain, which
            // the peak and shelf coefficient formulas use.
            double a = Math.pow(10.0, gainDb / 40.0f);
            double w = 2.0 * Math.PI * freq / rate;
            double alpha = Math.sin(w) / (2.0f * q);
            double cos = Math.cos(w);
            double a0 = 1.0 + alpha / a;
            return new Biquad((float) ((1.0 + alpha * a) / a0), (float) (-2.0 * cos / a0), (float) ((1.0 - alpha * a) / a0), (float) (-2.0 * cos / a0), (float) ((1.0 - alpha / a) / a0));
        }

        static Biquad lowShelf(int rate, float freq, float gainDb, float s) {
            double a = Math.pow(10.0, gainDb / 40.0f);
            double w = 2.0 * Math.PI * freq / rate;
            double alpha = Math.sin(w) / (2.0f * s);
            double cos = Math.cos(w);
            double beta = 2.0 * Math.sqrt(a) * alpha;
            double a0 = a + 1.0 + (a - 1.0) * cos + beta;
            return new Biquad((float) (a * ((a + 1.0) - (a - 1.0) * cos + beta) / a0), (float) (2.0 * a * ((a - 1.0) - (a + 1.0) * cos) / a0), (float) (a * ((a + 1.0) - (a - 1.0) * cos - beta) / a0), (float) (-2.0 * ((a - 1.0) + (a + 1.0) * cos) / a0), (float) ((a + 1.0) + (a - 1.0) * cos - beta) / (float) a0);
        }

        static Biquad highShelf(int rate, float freq, float gainDb, float s) {
            double a = Math.pow(10.0, gainDb / 40.0f);
            double w = 2.0 * Math.PI * freq / rate;
            double alpha = Math.sin(w) / (2.0f * s);
            double cos = Math.cos(w);
            double beta = 2.0 * Math.sqrt(a) * alpha;
            double a0 = a + 1.0 - (a - 1.0) * cos + beta;
            return new Biquad((float) (a * ((a + 1.0) + (a - 1.0) * cos + beta) / a0), (float) (-2.0 * a * ((a - 1.0) + (a + 1.0) * cos) / a0), (float) (a * ((a + 1.0) + (a - 1.0) * cos - beta) / a0), (float) (2.0 * ((a - 1.0) - (a + 1.0) * cos) / a0), (float) ((a + 1.0) - (a - 1.0) * cos - beta) / (float) a0);
        }
    }

    /**
     * Four parallel damped feedback comb delays (29–41 ms) are averaged with 0.25, then pass
     * through two series all-pass stages that diffuse the echoes; every delay index wraps at its
     * buffer length, and buffer sizes scale with rate, e.g. 29 ms at 48000 Hz is 1392 samples.
     */
    private static final class Reverb {
        private static final int COMBS = 4;
        private static final int ALLPASSES = 2;
        private static final int[] COMB_MS = {29, 31, 37, 41};
        private static final int[] ALLPASS_MS = {11, 7};
        private static final float FEEDBACK = 0.62f;
        private static final float DAMPING = 0.28f;
        private static final float ALLPASS_FEEDBACK = 0.45f;

        private final float[][] combBuffer = new float[COMBS][];
        private final int[] combIndex = new int[COMBS];
        private final float[] combDamp = new float[COMBS];
        private final float[][] allpassBuffer = new float[ALLPASSES][];
        private final int[] allpassIndex = new int[ALLPASSES];

        private Reverb(int rate) {
            for (int i = 0; i < COMBS; i++) combBuffer[i] = new float[Math.max(8, (int) (COMB_MS[i] * rate / 1000.0))];
            for (int i = 0; i < ALLPASSES; i++) allpassBuffer[i] = new float[Math.max(4, (int) (ALLPASS_MS[i] * rate / 1000.0))];
        }

        float process(float in) {
            float out = 0.0f;
            for (int i = 0; i < COMBS; i++) {
                int idx = combIndex[i];
                float y = combBuffer[i][idx];
                // One-pole low-pass in the feedback path, so each recirculation loses highs; with
                // feedback 0.62, below 1, the tail decays.
                combDamp[i] = y * (1.0f - DAMPING) + combDamp[i] * DAMPING;
                combBuffer[i][idx] = in + combDamp[i] * FEEDBACK;
                combIndex[i] = (idx + 1) % combBuffer[i].length;
                out += y;
            }
            out *= 0.25f;
            for (int i = 0; i < ALLPASSES; i++) {
                int idx = allpassIndex[i];
                float bufOut = allpassBuffer[i][idx];
                float y = -out + bufOut;
                allpassBuffer[i][idx] = out + bufOut * ALLPASS_FEEDBACK;
                allpassIndex[i] = (idx + 1) % allpassBuffer[i].length;
                out = y;
            }
            return out;
        }
    }
}
