/*
 * Routes a free-text query to one of a fixed set of class names, using two gzipped little-endian
 * binary resources that are loaded once into a lazily created singleton. getInstance builds the
 * object on first call. The constructor parses the word-vector table first and then the router
 * weights, and the two must agree on embedding width. route reads the query two ways: embed turns
 * known subword pieces into an averaged unit vector, and hashed unigram and bigram buckets are
 * gathered separately. Both feed a one-hidden-layer scorer whose softmax picks a winner, or falls
 * back to "none" with an optional suggestion. After construction every field is only read, so
 * route calls share no mutable state.
 */
package com.ellato.helper.ai;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight query router for the Help pipeline.
 *
 * <p>The query is embedded by averaging quantized WordPiece vectors, then a
 * 2-layer MLP plus hashed unigram/bigram bucket weights scores every class.
 * Returns the argmax class, or {@code "none"} when max-prob &lt; threshold
 * or when {@code "none"} itself is the argmax.
 *
 * <p>No external ML library – everything runs in plain Java floats.
 */
public final class EmilyRouter {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/router");
    private static final String WORDVEC_RES = "/assets/blighted_helper/ai/emily_wordvecs.bin.gz";
    private static final String ROUTER_RES  = "/assets/blighted_helper/ai/emily_router.bin.gz";
    private static final Pattern WORD_PATTERN = Pattern.compile("[a-z0-9]+");

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * router to threads that skip the lock.
     */
    private static volatile EmilyRouter INSTANCE;
    private static final Object LOCK = new Object();

    // -- wordvec data ----
    private final Map<String, Integer> vocab;
    private final float[] scales;
    private final byte[] quantizedVecs;
    private final int embDim;

    // -- router data ----
    private final List<String> classNames;
    private final int numClasses;
    private final int hiddenDim;
    private final int numBuckets;
    private final float threshold;
    private final float[] w1, b1;
    private final float[] w2, wb, bias;
    private final int noneClassIdx;

    /**
     * Returns null when loading throws. The error is logged and INSTANCE stays null, so each later
     * call retries the whole load under the lock, and callers must handle a null result.
     */
    public static EmilyRouter getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = new EmilyRouter();
                    } catch (Exception ex) {
                        LOGGER.error("Failed to load EmilyRouter: {}", ex.getMessage(), ex);
                    }
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Reads both resources fully into memory and parses them in a fixed order. A missing resource,
     * a wrong header constant, a dimension mismatch or a buffer underflow aborts construction with
     * an exception.
     */
    private EmilyRouter() throws Exception {
        long t0 = System.currentTimeMillis();

        // ---- wordvecs ----
        int wvMagic;
        int wvVocabSize;
        try (InputStream raw = EmilyRouter.class.getResourceAsStream(WORDVEC_RES)) {
            if (raw == null) throw new IllegalStateException("Missing resource: " + WORDVEC_RES);
            try (GZIPInputStream gz = new GZIPInputStream(raw)) {
                ByteBuffer buf = ByteBuffer.wrap(gz.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                wvMagic = buf.getInt();
                if (wvMagic != 0x454D4256) {
                    throw new IllegalStateException("Invalid wordvecs magic: 0x" + Integer.toHexString(wvMagic));
                }
                wvVocabSize = buf.getInt();
                this.embDim = buf.getInt();
                // A token's id is its position in the file; if a token repeats, the later position
                // overwrites the earlier id.
                this.vocab = new HashMap<>(wvVocabSize * 2);
                for (int i = 0; i < wvVocabSize; i++) {
                    // Lengths are read as unsigned 16-bit values, so a token can be up to 65535
                    // bytes.
                    int tlen = buf.getShort() & 0xFFFF;
                    byte[] tbytes = new byte[tlen];
                    buf.get(tbytes);
                    this.vocab.put(new String(tbytes, StandardCharsets.UTF_8), i);
                }
                this.scales = new float[wvVocabSize];
                for (int i = 0; i < wvVocabSize; i++) this.scales[i] = buf.getFloat();
                // Stored row-major: token i occupies bytes i*embDim through i*embDim+embDim-1, and
                // each signed byte is later multiplied by scales[i].
                this.quantizedVecs = new byte[wvVocabSize * this.embDim];
                buf.get(this.quantizedVecs);
            }
        }

        // ---- router ----
        try (InputStream raw = EmilyRouter.class.getResourceAsStream(ROUTER_RES)) {
            if (raw == null) throw new IllegalStateException("Missing resource: " + ROUTER_RES);
            try (GZIPInputStream gz = new GZIPInputStream(raw)) {
                ByteBuffer buf = ByteBuffer.wrap(gz.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                int rtMagic = buf.getInt();
                if (rtMagic != 0x45525453) {
                    throw new IllegalStateException("Invalid router magic: 0x" + Integer.toHexString(rtMagic));
                }
                this.numClasses = buf.getInt();
                int rtEmbDim = buf.getInt();
                // The first-layer weights are sized from embDim, so both files must use the same
                // width or route would index past the query vector.
                if (rtEmbDim != this.embDim) {
                    throw new IllegalStateException("Embedding dim mismatch: wordvecs=" + this.embDim + " router=" + rtEmbDim);
                }
                this.hiddenDim = buf.getInt();
                this.numBuckets = buf.getInt();
                this.threshold = buf.getFloat();

                this.classNames = new ArrayList<>(this.numClasses);
                // Stays -1 when no class is named "none". In that case the suggestion loop skips
                // nothing and no winner is demoted for being "none"; if the name repeats, the last
                // index wins.
                int noneIdx = -1;
                for (int i = 0; i < this.numClasses; i++) {
                    int clen = buf.getShort() & 0xFFFF;
                    byte[] cbytes = new byte[clen];
                    buf.get(cbytes);
                    String cn = new String(cbytes, StandardCharsets.UTF_8);
                    this.classNames.add(cn);
                    if ("none".equals(cn)) noneIdx = i;
                }
                this.noneClassIdx = noneIdx;

                // The weight blocks follow with no length prefixes, in this order: w1 as hiddenDim
                // rows of embDim, b1, w2 as numClasses rows of hiddenDim, wb as numClasses rows of
                // numBuckets, then bias.
                this.w1 = new float[this.hiddenDim * this.embDim];
                for (int i = 0; i < this.w1.length; i++) this.w1[i] = buf.getFloat();
                this.b1 = new float[this.hiddenDim];
                for (int i = 0; i < this.b1.length; i++) this.b1[i] = buf.getFloat();
                this.w2 = new float[this.numClasses * this.hiddenDim];
                for (int i = 0; i < this.w2.length; i++) this.w2[i] = buf.getFloat();
                this.wb = new float[this.numClasses * this.numBuckets];
                for (int i = 0; i < this.wb.length; i++) this.wb[i] = buf.getFloat();
                this.bias = new float[this.numClasses];
                for (int i = 0; i < this.bias.length; i++) this.bias[i] = buf.getFloat();
            }
        }

        long elapsed = System.currentTimeMillis() - t0;
        LOGGER.info("EmilyRouter initialized in {} ms (classes={}, embDim={}, hiddenDim={}, buckets={}, thr={})",
            elapsed, this.numClasses, this.embDim, this.hiddenDim, this.numBuckets, this.threshold);
    }

    // ---- Embedding -----

    /** Average a sentence's WordPiece embeddings and L2-normalize. */
    public float[] embed(String text) {
        // Returns an all-zero vector when no piece is found, for example for empty text or text
        // made only of symbols.
        float[] acc = new float[this.embDim];
        int count = 0;
        String lower = text.toLowerCase(Locale.ROOT);
        Matcher m = WORD_PATTERN.matcher(lower);
        while (m.find()) {
            String word = m.group();
            // Words over 100 characters are skipped entirely, which bounds the repeated substring
            // lookups per word.
            if (word.length() > 100) continue;
            int start = 0, end = word.length();
            // Greedy longest-match; pieces found before an unknown remainder still count.
            while (start < end) {
                Integer id = null;
                int tryEnd = end;
                while (start < tryEnd) {
                    // Continuation pieces carry the "##" prefix. Example: for "players" with vocab
                    // {"player","##s"}, tryEnd shrinks from 7 to 6 to match "player", then start=6
                    // matches "##s", giving two pieces.
                    String sub = (start > 0 ? "##" : "") + word.substring(start, tryEnd);
                    id = this.vocab.get(sub);
                    if (id != null) break;
                    tryEnd--;
                }
                // No prefix of the remainder is in the vocabulary, so the rest of this word is
                // dropped.
                if (id == null) break;
                float sc = this.scales[id];
                int base = id * this.embDim;
                for (int d = 0; d < this.embDim; d++) {
                    acc[d] += this.quantizedVecs[base + d] * sc;
                }
                count++;
                start = tryEnd;
            }
        }
        if (count == 0) return acc;
        float inv = 1.0f / count;
        float sumSq = 0f;
        for (int d = 0; d < this.embDim; d++) {
            acc[d] *= inv;
            sumSq += acc[d] * acc[d];
        }
        // A near-zero average, where pieces cancel out, is left unscaled rather than divided by a
        // tiny norm.
        if (sumSq > 1e-8f) {
            float nrm = (float) (1.0 / Math.sqrt(sumSq));
            for (int d = 0; d < this.embDim; d++) acc[d] *= nrm;
        }
        return acc;
    }

    // ---- Bucket hashing ----

    /** FNV-1a 32-bit hash over the UTF-8 bytes of {@code s}. */
    private static int fnv1a(String s) {
        int h = 0x811c9dc5;
        byte[] bs = s.getBytes(StandardCharsets.UTF_8);
        for (byte b : bs) {
            // The mask makes each byte count as 0 to 255, so non-ASCII bytes are not sign-extended
            // into the hash.
            h ^= (b & 0xff);
            h *= 0x01000193;
        }
        return h;
    }

    // ---- Routing ----

    /** Result of routing one query. */
    public record RouteResult(String guideId, float confidence, boolean isHighConfidence,
                                @Nullable String suggestionGuideId, float suggestionConfidence) {}

    /**
     * Words are extracted with the same lowercase pattern as embed but without the 100-character
     * cap, so an overlong word still adds a bucket even though it adds nothing to the embedding.
     */
    public RouteResult route(String query) {
        // 1. Embed + per-query bucket extraction
        float[] qe = embed(query);
        List<String> words = new ArrayList<>();
        Matcher m = WORD_PATTERN.matcher(query.toLowerCase(Locale.ROOT));
        while (m.find()) words.add(m.group());
        // A set, so a repeated word or bigram counts once; for example "go go" yields buckets only
        // for "go" and "go go".
        Set<Integer> qBuckets = new HashSet<>();
        for (int i = 0; i < words.size(); i++) {
            String uni = words.get(i);
            // Clearing the sign bit keeps the remainder non-negative, so the bucket lies in 0 to
            // numBuckets-1.
            qBuckets.add((fnv1a(uni) & 0x7fffffff) % this.numBuckets);
            if (i + 1 < words.size()) {
                String bi = uni + " " + words.get(i + 1);
                qBuckets.add((fnv1a(bi) & 0x7fffffff) % this.numBuckets);
            }
        }

        // 2. Hidden layer: hidden = ReLU(b1 + (8 · qe) @ w1^T)
        float[] hids = new float[this.hiddenDim];
        for (int h = 0; h < this.hiddenDim; h++) {
            float s = this.b1[h];
            int rowBase = h * this.embDim;
            for (int d = 0; d < this.embDim; d++) {
                s += (qe[d] * 8f) * this.w1[rowBase + d];
            }
            hids[h] = Math.max(0f, s);
        }

        // 3. logits[c] = bias[c] + dot(hids, w2[c]) + Σ_buckets wb[c, b] / sqrt(#buckets)
        float bucketScale = qBuckets.isEmpty() ? 0f : (float) (1.0 / Math.sqrt(qBuckets.size()));
        // Each distinct bucket's weight is scaled by 1/sqrt(count); with 4 buckets, each adds half
        // its weight.
        float[] logits = new float[this.numClasses];
        for (int c = 0; c < this.numClasses; c++) {
            float s = this.bias[c];
            int w2Base = c * this.hiddenDim;
            for (int h = 0; h < this.hiddenDim; h++) {
                s += hids[h] * this.w2[w2Base + h];
            }
            if (!qBuckets.isEmpty()) {
                int wbBase = c * this.numBuckets;
                float bs = 0f;
                for (int b : qBuckets) bs += this.wb[wbBase + b];
                s += bs * bucketScale;
            }
            logits[c] = s;
        }

        // 4. Softmax + argmax
        float maxLogit = Float.NEGATIVE_INFINITY;
        for (float v : logits) if (v > maxLogit) maxLogit = v;
        float sum = 0f;
        float[] probs = new float[this.numClasses];
        for (int c = 0; c < this.numClasses; c++) {
            probs[c] = (float) Math.exp(logits[c] - maxLogit);
            sum += probs[c];
        }
        for (int c = 0; c < this.numClasses; c++) probs[c] /= sum;

        // Ties keep the lowest index, because only a strictly larger probability replaces the
        // current best.
        int argmax = 0;
        float maxProb = probs[0];
        for (int c = 1; c < this.numClasses; c++) {
            if (probs[c] > maxProb) { maxProb = probs[c]; argmax = c; }
        }
        String winnerName = this.classNames.get(argmax);

        // 5. Top non-"none" suggestion
        int suggIdx = -1;
        // Starting at 0 means only a class with positive probability is chosen. suggIdx stays -1
        // when "none" is the only class.
        float suggProb = 0f;
        for (int c = 0; c < this.numClasses; c++) {
            if (c == this.noneClassIdx) continue;
            if (probs[c] > suggProb) { suggProb = probs[c]; suggIdx = c; }
        }
        String suggestion = suggIdx >= 0 ? this.classNames.get(suggIdx) : null;

        // 6. Confidence + winner resolution
        boolean isHigh = (argmax != this.noneClassIdx) && (maxProb >= this.threshold);
        if (isHigh) return new RouteResult(winnerName, maxProb, true, null, 0f);
        // The suggestion is kept only at 0.15 or more. When the argmax is not "none" but falls
        // below the threshold, the suggestion is that same class.
        return new RouteResult("none", maxProb, false, suggProb >= 0.15f ? suggestion : null, suggProb);
    }
}
