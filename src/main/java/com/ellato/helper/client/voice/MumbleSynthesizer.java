/*
 * Builds a babble voice as 16-bit little-endian mono PCM at 24 kHz, imitating the rhythm and pitch
 * of speech rather than real words. Characters are walked in order: punctuation and whitespace add
 * silence, and letters are grouped into short syllables. Each syllable is rendered as three summed
 * sines with an envelope, a pitch glide, vibrato and noise. Pitch comes from the variant name
 * scaled by a mood profile. Randomness uses a generator seeded from the text's hash, so the same
 * text, variant and mood always give the same samples.
 */
package com.ellato.helper.client.voice;

import java.util.Locale;

public final class MumbleSynthesizer {
    public static final int SAMPLE_RATE = 24_000;

    private MumbleSynthesizer() {
    }

    public static byte[] synthesize(String text, String variant, String mood, double gain) {
        if (text == null || text.isBlank()) {
            return new byte[0];
        }
        float base = basePitchForVariant(variant);
        MoodProfile profile = moodProfile(mood);
        base *= profile.pitchScale;
        String clean = text.trim();
        // Only the first 180 characters are voiced. Capacity allows 1560 samples per character
        // plus 12000, so 180 characters give 292800 samples, and the loop stops once within 4000
        // samples of that.
        int maxChars = Math.min(clean.length(), 180);
        int capacity = maxChars * 1_560 + 12_000;
        short[] samples = new short[capacity];
        int written = 0;
        double phase1 = 0.0D;
        double phase2 = 0.0D;
        double phase3 = 0.0D;
        double vibrato = 0.0D;
        long seed = 0x5DEECE66DL ^ clean.hashCode();
        int consonants = 0;

        int i = 0;
        while (i < maxChars && written < capacity - 4_000) {
            char c = clean.charAt(i);
            if (c == '.' || c == '!' || c == '?') {
                // Silence is made by skipping ahead over the zeroed array. At normal speed a
                // sentence end skips 3360 samples, a comma-like mark 1800 and whitespace 528, and
                // a run of whitespace counts once.
                written = Math.min(capacity, written + (int) (SAMPLE_RATE * 0.14F / profile.speedScale));
                i++;
                continue;
            }
            if (c == ',' || c == ';' || c == ':' || c == '-') {
                written = Math.min(capacity, written + (int) (SAMPLE_RATE * 0.075F / profile.speedScale));
                i++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                written = Math.min(capacity, written + (int) (SAMPLE_RATE * 0.022F / profile.speedScale));
                i++;
                while (i < maxChars && Character.isWhitespace(clean.charAt(i))) {
                    i++;
                }
                continue;
            }
            // Other symbols are skipped without sound or pause.
            if (!Character.isLetterOrDigit(c)) {
                i++;
                continue;
            }

            char lower = Character.toLowerCase(c);
            char vowel = 'a';
            // If none of the consumed characters is a vowel, the syllable keeps the 'a' formants.
            int lookahead = i;
            int read = 0;
            // Consume up to three letters: leading consonants, a vowel and one trailing consonant.
            while (lookahead < maxChars && read < 3 && Character.isLetterOrDigit(clean.charAt(lookahead))) {
                char x = Character.toLowerCase(clean.charAt(lookahead));
                if (isVowel(x)) {
                    vowel = x;
                    lookahead++;
                    read++;
                    if (lookahead < maxChars && read < 3 && Character.isLetter(clean.charAt(lookahead))
                            && !isVowel(Character.toLowerCase(clean.charAt(lookahead)))) {
                        lookahead++;
                        read++;
                    }
                    break;
                }
                lookahead++;
                read++;
            }

            // Raises pitch when a '?' appears fewer than 12 characters after this syllable.
            boolean question = clean.indexOf('?', lookahead) >= 0 && clean.indexOf('?', lookahead) - lookahead < 12;
            // Advances a 48-bit linear congruential generator, the same multiplier and increment
            // as java.util.Random, and takes bits 16 to 31 as a value from 0 to 1.
            seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
            float noise = (seed >>> 16 & 0xFFFFL) / 65535.0F;
            // A noise value of 0.48 adds no random shift. The letter term for 'h' is (0 / 7 −
            // 0.30) × 0.08 = −0.024, a 2.4% drop.
            float inflection = 1.0F + (noise - 0.48F) * profile.inflection + ((lower - 'a') % 7 / 7.0F - 0.30F) * 0.08F;
            float pitch = base * inflection;
            if (question) {
                pitch *= 1.12F;
            } else if (lookahead >= maxChars - 3) {
                pitch *= profile.endingDrop;
            }

            float[] formants = vowelFormants(vowel);
            float a1 = formants[0];
            float a2 = formants[1];
            float a3 = formants[2];
            float noiseGain = 0.025F;
            if (isSibilant(lower)) {
                noiseGain = 0.140F;
            } else if (isPlosive(lower)) {
                noiseGain = 0.080F;
            }
            if (profile.breathiness > 0.0F) {
                noiseGain += profile.breathiness;
            }
            // Lasts 0.056 to 0.078 s divided by the mood speed, at least 240 samples. Calm with
            // noise 0.5 gives 0.067 × 24000 = 1608 samples, followed by a 240-sample gap.
            int syllableSamples = Math.max(240, (int) (SAMPLE_RATE * ((0.056F + noise * 0.022F) / profile.speedScale)));
            int gapSamples = Math.max(48, (int) (SAMPLE_RATE * (0.010F / profile.speedScale)));
            float startPhoneme = pitch * (isPlosive(lower) ? 1.05F : 0.96F);
            float endPhoneme = pitch * (question ? 1.10F : 0.98F + (noise - 0.5F) * 0.06F);
            for (int s = 0; s < syllableSamples && written < capacity; s++) {
                float t = s / (float) syllableSamples;
                float envelope;
                // Sine rise over the first 16%, a gentle linear sag in the middle, then a cosine
                // fade over the last 28%.
                if (t < 0.16F) {
                    envelope = (float) Math.sin((t / 0.16F) * (Math.PI / 2.0D));
                } else if (t > 0.72F) {
                    float fade = (t - 0.72F) / 0.28F;
                    envelope = (float) Math.cos(fade * (Math.PI / 2.0D));
                } else {
                    envelope = 1.0F - (t - 0.16F) * 0.15F;
                }
                float position = startPhoneme + (endPhoneme - startPhoneme) * t;
                // Vibrato phase step per sample (about 5.8 Hz).
                vibrato += 0.0015184364492350666D;
                // Vibrato modulates the frequency, and step is the phase advance per sample. The
                // second and third sines run at the formant multipliers of the fundamental, and
                // their amplitudes sum to 1, keeping the tone within ±1 before noise.
                double wave = position * (1.0F + (float) Math.sin(vibrato) * profile.vibrato);
                double step = 2.0D * Math.PI * wave / SAMPLE_RATE;
                phase1 += step;
                phase2 += step * formants[3];
                phase3 += step * formants[4];
                double tone = Math.sin(phase1) * a1 + Math.sin(phase2) * a2 + Math.sin(phase3) * a3;
                // Noise appears only in the first 28% as a consonant onset, unless the mood is
                // breathy. Then it lasts throughout at 0.35 and breathiness weakens the tone.
                if (t < 0.28F || profile.breathiness > 0.0F) {
                    seed = seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
                    float hiss = (float) ((seed >>> 16) & 0xFFFFL) / 32768.0F - 1.0F;
                    float hissEnvelope = t < 0.28F ? 1.0F - t / 0.28F : 0.35F;
                    tone = tone * (1.0F - profile.breathiness * 0.55F) + hiss * noiseGain * hissEnvelope;
                }
                // Scaled by 0.36, the caller's gain and the mood gain, then clamped to the 16-bit
                // range so high gain cannot wrap around.
                int sample = (int) Math.round(tone * envelope * 0.36D * gain * profile.gainScale * Short.MAX_VALUE);
                if (sample > Short.MAX_VALUE) {
                    sample = Short.MAX_VALUE;
                }
                if (sample < Short.MIN_VALUE) {
                    sample = Short.MIN_VALUE;
                }
                samples[written++] = (short) sample;
            }
            written = Math.min(capacity, written + gapSamples);
            i = lookahead;
            consonants++;
        }

        // Low byte first, two bytes per sample, which HelperVoice relies on when converting length
        // to milliseconds.
        byte[] pcm = new byte[written * 2];
        for (int j = 0; j < written; j++) {
            short v = samples[j];
            pcm[j * 2] = (byte) (v & 0xFF);
            pcm[j * 2 + 1] = (byte) ((v >> 8) & 0xFF);
        }
        return pcm;
    }

    /**
     * Null or unrecognized names give 315 Hz; matching ignores case and spaces. Mood then scales
     * this, so ANGEL and cheerful give 345 × 1.10 = 379.5 Hz.
     */
    private static float basePitchForVariant(String variant) {
        if (variant == null) {
            return 315.0F;
        }
        return switch (variant.trim().toUpperCase(Locale.ROOT)) {
            case "DEMON" -> 275.0F;
            case "ANGEL" -> 345.0F;
            case "JESTER" -> 375.0F;
            case "ASTRAL" -> 300.0F;
            default -> 315.0F;
        };
    }

    /**
     * speedScale divides every duration, inflection scales the random pitch wobble, and
     * breathiness adds noise and weakens the tone. endingDrop applies to final syllables and
     * gainScale to loudness.
     */
    private record MoodProfile(float pitchScale, float speedScale, float inflection, float vibrato,
            float breathiness, float endingDrop, float gainScale) {
    }

    /**
     * Null becomes calm, and unknown moods use the same values as calm.
     */
    private static MoodProfile moodProfile(String mood) {
        return switch (mood == null ? "calm" : mood.trim().toLowerCase(Locale.ROOT)) {
            case "cheerful", "happy", "smile", "chuckle" -> new MoodProfile(1.10F, 1.12F, 0.22F, 0.015F, 0.00F, 1.04F, 1.0F);
            case "worried" -> new MoodProfile(1.04F, 1.06F, 0.18F, 0.030F, 0.03F, 0.92F, 0.95F);
            case "battle" -> new MoodProfile(1.06F, 1.18F, 0.20F, 0.012F, 0.02F, 0.95F, 1.12F);
            case "whisper", "sincere" -> new MoodProfile(0.95F, 0.92F, 0.10F, 0.010F, 0.14F, 0.94F, 0.68F);
            case "smug", "tease", "flirt", "mock" -> new MoodProfile(0.98F, 1.02F, 0.24F, 0.018F, 0.02F, 1.05F, 1.0F);
            default -> new MoodProfile(1.00F, 1.00F, 0.15F, 0.012F, 0.00F, 0.96F, 1.0F);
        };
    }

    /**
     * The first three values are sine amplitudes summing to 1; the last two are frequency
     * multipliers of the fundamental. 'y' and unlisted letters use the default.
     */
    private static float[] vowelFormants(char v) {
        return switch (v) {
            case 'a' -> new float[]{0.62F, 0.28F, 0.10F, 2.0F, 3.0F};
            case 'e' -> new float[]{0.55F, 0.30F, 0.15F, 2.0F, 4.0F};
            case 'i' -> new float[]{0.60F, 0.22F, 0.18F, 3.0F, 5.0F};
            case 'o' -> new float[]{0.70F, 0.24F, 0.06F, 2.0F, 3.0F};
            case 'u' -> new float[]{0.76F, 0.19F, 0.05F, 2.0F, 2.5F};
            default -> new float[]{0.64F, 0.26F, 0.10F, 2.0F, 3.0F};
        };
    }

    /**
     * 'y' counts as a vowel here, so it ends a syllable's lookahead.
     */
    private static boolean isVowel(char c) {
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y';
    }

    private static boolean isSibilant(char c) {
        return c == 's' || c == 'z' || c == 'f' || c == 'v' || c == 'h' || c == 'c';
    }

    private static boolean isPlosive(char c) {
        return c == 'p' || c == 'b' || c == 't' || c == 'd' || c == 'k' || c == 'g';
    }
}
