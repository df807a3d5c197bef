/*
 * Runs a small transformer language model on the CPU and turns its sampled output into a persona
 * reply for a player. load decompresses a GZIP stream into a little-endian buffer, and the private
 * constructor reads the header, the BPE vocabulary and merges, and each layer's weights in a fixed
 * order, then allocates reusable buffers and per-layer key/value caches. generateReplyWithContext
 * builds a tagged prompt, encodes it, feeds it token by token through forwardStep, samples new
 * tokens from the logits, parses the text into think trace, reply and mood, and scores it with
 * computeRuntimeSanityScore. Low scores lead to more attempts and finally to a canned line. The
 * decode buffers and caches are instance fields shared by every call, so the public generation
 * methods are synchronized.
 */
package com.ellato.helper.ai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EmilyLLM-V2 inference engine.
 *
 * Loads the bundled binary model (assets/blighted_helper/ai/emily_minecraft.bin).
 * Implements RoPE, latent KV attention, engram n-gram modulation,
 * bias-adjusted MoE routing and int8-quantized matrices for CPU inference.
 */
public final class EmilyNeuralEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/neural_engine");
    
    // Default resource path under assets/blighted_helper/
    private static final String RESOURCE_PATH = "/assets/blighted_helper/ai/emily_minecraft.bin";

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed engine, not a partly written reference.
     */
    private static volatile EmilyNeuralEngine INSTANCE;
    private static final Object LOAD_LOCK = new Object();
    /**
     * Static and shared by all engines and threads, so it uses a concurrent map; the key is the
     * player name.
     */
    private static final Map<String, String> LAST_USER_UTTERANCE = new ConcurrentHashMap<>();

    /**
     * Returns the previous utterance recorded for this player and records
     * the current utterance as the latest one if it is not blank.
     */
    public static String getAndUpdatePrevContext(String playerName, String userText) {
        // A player with no earlier entry gets the empty string. playerName must not be null,
        // because ConcurrentHashMap rejects null keys.
        String prev = LAST_USER_UTTERANCE.getOrDefault(playerName, "");
        // Null or blank input leaves the stored entry unchanged, so a player's last real utterance
        // survives empty messages.
        if (userText != null && !userText.isBlank()) {
            LAST_USER_UTTERANCE.put(playerName, userText.trim());
        }
        // The value was read before the update, so the caller gets the utterance before this one:
        // sending "hi" and then "help" returns "hi" on the second call.
        return prev;
    }

    /**
     * Lazily loads the bundled model at most once per successful load and hands the same engine to
     * every caller.
     */
    public static EmilyNeuralEngine getInstance() {
        // Fast path without locking once the engine exists.
        EmilyNeuralEngine local = INSTANCE;
        if (local != null) return local;
        synchronized (LOAD_LOCK) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (INSTANCE == null) {
                try (InputStream in = EmilyNeuralEngine.class.getResourceAsStream(RESOURCE_PATH)) {
                    // A missing resource leaves INSTANCE null, so a later call tries again; the
                    // same happens after any exception caught below.
                    if (in != null) {
                        long t0 = System.nanoTime();
                        INSTANCE = EmilyNeuralEngine.load(in);
                        double ms = (System.nanoTime() - t0) / 1e6;
                        LOGGER.info("Loaded EmilyLLM-V2 (1.58-bit Ternary DeepSeek-Nano, dim={}, layers={}, experts={}) in {} ms",
                                INSTANCE.dim, INSTANCE.nLayers, INSTANCE.nRoutedExperts, String.format("%.1f", ms));
                    } else {
                        LOGGER.warn("Could not find bundled EmilyLLM resource at {}", RESOURCE_PATH);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to initialize EmilyNeuralEngine: {}", e.getMessage());
                }
            }
            // May return null when loading failed or the resource is absent, so callers must check
            // the result.
            return INSTANCE;
        }
    }

    /**
     * Result of one generation: the parsed think trace, the reply text, a normalized mood, token
     * counts and timing, the heuristic sanity score, and whether a canned line replaced the model
     * text.
     */
    public record NeuralReply(
            String thinkTrace,
            String replyText,
            String mood,
            int generatedTokens,
            double elapsedMs,
            double tokensPerSec,
            double sanityScore,
            boolean usedFallback
    ) {
        /**
         * Shorter form that records a sanity score of 1.0 and no fallback.
         */
        public NeuralReply(String thinkTrace, String replyText, String mood, int generatedTokens, double elapsedMs, double tokensPerSec) {
            this(thinkTrace, replyText, mood, generatedTokens, elapsedMs, tokensPerSec, 1.0, false);
        }
    }

    // ── Quantized & raw matrix classes ──────────────────────────────────────────
    
    private static final class QuantMatrix {
        /**
         * Row-major matrix of signed bytes with one float scale per output row; the real value of
         * element (i, j) is weights[i * inDim + j] * scales[i].
         */
        final int outDim;
        final int inDim;
        final float[] scales;
        final byte[] weights;
        QuantMatrix(int outDim, int inDim, float[] scales, byte[] weights) {
            this.outDim = outDim;
            this.inDim = inDim;
            this.scales = scales;
            this.weights = weights;
        }
        /**
         * Computes y = W·x. Row i sits at weights[i * inDim] onward, and its scale is applied once
         * after the byte dot product because it is constant for the row. Example: row bytes [2,
         * -1], scale 0.5 and x = [3, 4] give (6 - 4) * 0.5 = 1. x needs at least inDim entries and
         * y at least outDim, and they must be different arrays, since y[i] is written while later
         * rows still read x.
         */
        void matVec(float[] x, float[] y) {
            byte[] w = weights;
            float[] s = scales;
            int in = inDim;
            int out = outDim;
            int off = 0;
            for (int i = 0; i < out; i++) {
                float acc = 0f;
                for (int j = 0; j < in; j++) {
                    acc += (w[off + j]) * x[j];
                }
                y[i] = acc * s[i];
                off += in;
            }
        }
        /**
         * Dequantizes a single row into out, which is how the token embedding is looked up.
         */
        void embedRow(int row, float[] out) {
            float s = scales[row];
            int base = row * inDim;
            for (int j = 0; j < inDim; j++) {
                out[j] = weights[base + j] * s;
            }
        }
    }

    /**
     * Same byte layout and arithmetic as QuantMatrix, plus an embedRow variant that writes at an
     * offset.
     */
    private static final class Int8Matrix {
        final int outDim;
        final int inDim;
        final float[] scales;
        final byte[] weights;
        Int8Matrix(int outDim, int inDim, float[] scales, byte[] weights) {
            this.outDim = outDim;
            this.inDim = inDim;
            this.scales = scales;
            this.weights = weights;
        }
        void matVec(float[] x, float[] y) {
            byte[] w = weights;
            float[] s = scales;
            int in = inDim;
            int out = outDim;
            int off = 0;
            for (int i = 0; i < out; i++) {
                float acc = 0f;
                for (int j = 0; j < in; j++) {
                    acc += (w[off + j]) * x[j];
                }
                y[i] = acc * s[i];
                off += in;
            }
        }
        void embedRow(int row, float[] out) {
            float s = scales[row];
            int base = row * inDim;
            for (int j = 0; j < inDim; j++) {
                out[j] = weights[base + j] * s;
            }
        }
        /**
         * The offset lets two rows be packed side by side in one buffer, as forwardStep does with
         * the two engram tables.
         */
        void embedRow(int row, float[] out, int offset) {
            float s = scales[row];
            int base = row * inDim;
            for (int j = 0; j < inDim; j++) {
                out[offset + j] = weights[base + j] * s;
            }
        }
    }

    /**
     * The three matrices of a gated feed-forward block: gate and up map dim to an inner width and
     * down maps back, and forwardStep computes down(silu(gate·x) * up·x).
     */
    private static final class SwiGLUWeights {
        final QuantMatrix wGate;
        final QuantMatrix wUp;
        final QuantMatrix wDown;
        SwiGLUWeights(QuantMatrix wGate, QuantMatrix wUp, QuantMatrix wDown) {
            this.wGate = wGate;
            this.wUp = wUp;
            this.wDown = wDown;
        }
    }

    /**
     * Parameters of one transformer block. The four engram fields are null whenever hasEngram is
     * false, so they may only be read behind that flag.
     */
    private static final class LayerWeights {
        // Engram Trigram
        final boolean hasEngram;
        /**
         * Table indexed by a hashed pair of tokens; engramTable3 is indexed by a hashed triple.
         * Both have engramBuckets rows of width engramDim.
         */
        final Int8Matrix engramTable2;
        final Int8Matrix engramTable3;
        final Int8Matrix engramProj;
        /**
         * Per-dimension gate; forwardStep passes each entry through sigmoid, so the engram
         * contribution is scaled by a factor between 0 and 1.
         */
        final float[] engramGate;
        
        // MLA Attention
        final float[] attnNorm;
        /**
         * Query projection of shape (nHeads * headDim) × dim; wqR gives the nHeads * ropeDim part
         * that is rotated by position.
         */
        final QuantMatrix wqC;
        final Int8Matrix wqR; // save ROPE route weights as Int8
        /**
         * Compresses the normed input to kvLatentDim values, from which wUk and wUv expand the
         * per-head keys and values.
         */
        final QuantMatrix wDkv;
        final QuantMatrix wUk;
        final QuantMatrix wUv;
        /**
         * Produces a single ropeDim key per position that all heads share.
         */
        final Int8Matrix wkR;
        final QuantMatrix wo;

        // MoE routed & shared experts
        final float[] ffnNorm;
        final SwiGLUWeights sharedExpert;
        /**
         * Flattened nRoutedExperts × dim matrix, expert e's row starting at e * dim.
         */
        final float[] routerWeight;
        /**
         * Added to the router probabilities only when choosing experts; the mixing weights use the
         * unbiased probabilities.
         */
        final float[] expertBias;
        final SwiGLUWeights[] routedExperts;

        LayerWeights(boolean hasEngram, Int8Matrix engramTable2, Int8Matrix engramTable3, Int8Matrix engramProj, float[] engramGate,
                     float[] attnNorm, QuantMatrix wqC, Int8Matrix wqR, QuantMatrix wDkv, QuantMatrix wUk, QuantMatrix wUv, Int8Matrix wkR, QuantMatrix wo,
                     float[] ffnNorm, SwiGLUWeights sharedExpert, float[] routerWeight, float[] expertBias, SwiGLUWeights[] routedExperts) {
            this.hasEngram = hasEngram;
            this.engramTable2 = engramTable2;
            this.engramTable3 = engramTable3;
            this.engramProj = engramProj;
            this.engramGate = engramGate;
            this.attnNorm = attnNorm;
            this.wqC = wqC;
            this.wqR = wqR;
            this.wDkv = wDkv;
            this.wUk = wUk;
            this.wUv = wUv;
            this.wkR = wkR;
            this.wo = wo;
            this.ffnNorm = ffnNorm;
            this.sharedExpert = sharedExpert;
            this.routerWeight = routerWeight;
            this.expertBias = expertBias;
            this.routedExperts = routedExperts;
        }
    }

    // ── Engine/BPE Format State ─────────────────────────────────────────────────
    
    public final int vocabSize;
    /**
     * Upper bound on positions; the RoPE tables and the caches are sized by it, and decoding stops
     * before reaching it.
     */
    public final int maxSeqLen;
    public final int dim;
    public final int nLayers;
    public final int nHeads;
    public final int headDim;
    public final int kvLatentDim;
    public final int ropeDim;
    public final int sharedInterDim;
    public final int routedInterDim;
    public final int nRoutedExperts;
    public final int topKExperts;
    public final int engramBuckets;
    public final int engramDim;
    public final int quantModeId;

    /**
     * Index is the token id, and decoding concatenates these strings directly.
     */
    private final String[] vocab;
    /**
     * When two ids carry the same string, the later id wins because put overwrites.
     */
    private final Map<String, Integer> tokenToId = new HashMap<>();
    /**
     * Maps a packed pair of ids to the id of their merged token.
     */
    private final Map<Long, Integer> mergeMap = new HashMap<>(); // key = (id1 << 32) | id2
    /**
     * Shares keys with mergeMap; the value is the merge's position in the file, and a lower value
     * merges earlier.
     */
    private final Map<Long, Integer> mergeRankMap = new HashMap<>();
    /**
     * Tags of the form <...> ordered longest first, so encode matches the longest tag at a given
     * position.
     */
    private final List<String> specialTokensSorted = new ArrayList<>();

    public final int bosId;
    public final int eosId;
    public final int thinkStartId;
    public final int thinkEndId;
    public final int replyStartId;
    public final int replyEndId;

    /**
     * Used both to embed input tokens and, in forwardStep, as the output projection that produces
     * logits.
     */
    private final Int8Matrix tokEmb;
    private final LayerWeights[] layers;
    private final float[] finalNorm;

    // ── RoPE cache frequencies ──────────────────────────────────────────────────
    private final float[][] ropeCos;
    /**
     * [maxSeqLen][ropeDim / 2] tables of cosines and sines, filled once in the constructor so that
     * a RoPE step is only a table lookup.
     */
    private final float[][] ropeSin;

    // ── Runtime state buffers ──────────────────────────────────────────────────
    private final float[] x;
    /**
     * Normed copy of x that feeds every projection, while x itself keeps the residual stream.
     */
    private final float[] xb;
    /**
     * Holds the bigram row in its first engramDim entries and the trigram row in the second
     * engramDim entries.
     */
    private final float[] engramVec;
    private final float[] engramProjVec;

    private final float[] qC;        // [nHeads * headDim]
    private final float[] qR;        // [nHeads * ropeDim]
    private final float[] cKv;       // [kvLatentDim]

    // Streaming caches
    private final float[][][] cacheKC; // [nLayers][maxSeqLen][nHeads * headDim]
    /**
     * One rotated key per layer and position, shared by all heads; the two other caches hold
     * per-head content keys and values.
     */
    private final float[][][] cacheKR; // [nLayers][maxSeqLen][ropeDim]
    private final float[][][] cacheV;  // [nLayers][maxSeqLen][nHeads * headDim]

    /**
     * Per-head attention results, zeroed for every layer before heads accumulate into it.
     */
    private final float[] attnOut;
    private final float[] attnProj;

    /**
     * Buffers of the shared expert; the routed buffers below are reused for each chosen expert in
     * turn.
     */
    private final float[] sharedGate;
    private final float[] sharedUp;
    private final float[] sharedOut;

    private final float[] routedGate;
    private final float[] routedUp;
    private final float[] routedTmp;

    /**
     * Router logits turned into probabilities in place; routerBiased is a scratch copy that the
     * top-k search overwrites.
     */
    private final float[] routerScores;
    private final float[] routerBiased;

    /**
     * Next-token logits left by the most recent forwardStep; they must be sampled before the next
     * forwardStep replaces them.
     */
    private final float[] logits;
    /**
     * Fixed start seed, but generateReplyWithContext reseeds it before every attempt.
     */
    private final Random rng = new Random(42);

    /**
     * Reads fields strictly in file order, so any size in the header that does not match the data
     * shifts every later read; a buffer that runs out makes ByteBuffer throw
     * BufferUnderflowException.
     */
    private EmilyNeuralEngine(ByteBuffer buf) {
        int magic = buf.getInt();
        int version = buf.getInt();
        // Rejects the buffer unless both the magic number and version 2 match.
        if (magic != 0x594C4D45 || version != 2) {
            throw new IllegalArgumentException("Invalid EmilyNeuralEngine binary header (magic=0x" + Integer.toHexString(magic) + ", version=" + version + ", expected version 2)");
        }

        this.vocabSize = buf.getInt();
        this.maxSeqLen = buf.getInt();
        this.dim = buf.getInt();
        this.nLayers = buf.getInt();
        this.nHeads = buf.getInt();
        this.headDim = buf.getInt();
        this.kvLatentDim = buf.getInt();
        this.ropeDim = buf.getInt();
        this.sharedInterDim = buf.getInt();
        this.routedInterDim = buf.getInt();
        this.nRoutedExperts = buf.getInt();
        this.topKExperts = buf.getInt();
        this.engramBuckets = buf.getInt();
        this.engramDim = buf.getInt();
        // Bit l set means layer l carries engram tables; for example mask 5, binary 101, gives
        // them to layers 0 and 2.
        int engramLayerMask = buf.getInt();
        this.quantModeId = buf.getInt();

        // vs sizes the string table and ms the merge list, while vocabSize sizes the embedding and
        // logits.
        int vs = buf.getInt();
        int ms = buf.getInt();

        vocab = new String[vs];
        for (int i = 0; i < vs; i++) {
            // Each token is an unsigned 16-bit byte length followed by that many UTF-8 bytes.
            int len = Short.toUnsignedInt(buf.getShort());
            byte[] b = new byte[len];
            buf.get(b);
            String tok = new String(b, StandardCharsets.UTF_8);
            vocab[i] = tok;
            tokenToId.put(tok, i);
            // The length check keeps the bare "<>" out of the special list.
            if (tok.startsWith("<") && tok.endsWith(">") && tok.length() > 2) {
                specialTokensSorted.add(tok);
            }
        }

        // Longest first, so a tag that is a prefix of a longer tag cannot win over the longer tag.
        specialTokensSorted.sort((a, b) -> Integer.compare(b.length(), a.length()));

        for (int m = 0; m < ms; m++) {
            // Ids are stored as unsigned shorts, so merges can only refer to ids 0 to 65535.
            int id1 = Short.toUnsignedInt(buf.getShort());
            int id2 = Short.toUnsignedInt(buf.getShort());
            int merged = Short.toUnsignedInt(buf.getShort());
            // First id in the high 32 bits and second in the low 32; the pair (1, 2) becomes
            // 0x100000002. flushSegment must build keys the same way.
            long key = ((long)id1 << 32) | (id2 & 0xFFFFFFFFL);
            mergeMap.put(key, merged);
            // Rank is the merge's index m in the file.
            mergeRankMap.put(key, m);
        }

        bosId = buf.getInt();
        eosId = buf.getInt();
        thinkStartId = buf.getInt();
        thinkEndId = buf.getInt();
        replyStartId = buf.getInt();
        replyEndId = buf.getInt();

        // vocabSize × dim embedding, read right after the special ids.
        tokEmb = readInt8Matrix(buf, vocabSize, dim);

        layers = new LayerWeights[nLayers];
        // Widths of the content part and the rotated part of the queries over all heads.
        int cDim = nHeads * headDim;
        int rDim = nHeads * ropeDim;
        for (int l = 0; l < nLayers; l++) {
            boolean hasEng = ((engramLayerMask >> l) & 1) != 0;
            Int8Matrix engT2 = null;
            Int8Matrix engT3 = null;
            Int8Matrix engP = null;
            float[] engG = null;
            if (hasEng) {
                // A layer's engram blocks come before its attention weights, and only when its
                // mask bit is set.
                engT2 = readInt8Matrix(buf, engramBuckets, engramDim);
                engT3 = readInt8Matrix(buf, engramBuckets, engramDim);
                // Projects the concatenated bigram and trigram rows, 2 * engramDim wide, back to
                // dim.
                engP = readInt8Matrix(buf, dim, engramDim * 2);
                engG = readFloatArray(buf, dim);
            }
            float[] attnN = readFloatArray(buf, dim);
            QuantMatrix wC = readQuantMatrix(buf, cDim, dim);
            Int8Matrix wR = readInt8Matrix(buf, rDim, dim);
            QuantMatrix wDkv = readQuantMatrix(buf, kvLatentDim, dim);
            QuantMatrix wUk = readQuantMatrix(buf, cDim, kvLatentDim);
            QuantMatrix wUv = readQuantMatrix(buf, cDim, kvLatentDim);
            Int8Matrix wkR = readInt8Matrix(buf, ropeDim, dim);
            QuantMatrix wO = readQuantMatrix(buf, dim, cDim);

            float[] ffnN = readFloatArray(buf, dim);
            SwiGLUWeights sharedExp = new SwiGLUWeights(
                readQuantMatrix(buf, sharedInterDim, dim),
                readQuantMatrix(buf, sharedInterDim, dim),
                readQuantMatrix(buf, dim, sharedInterDim)
            );

            // Router rows and then one bias per expert, followed by every routed expert's three
            // matrices.
            float[] router = readFloatArray(buf, nRoutedExperts * dim);
            float[] expBias = readFloatArray(buf, nRoutedExperts);
            SwiGLUWeights[] routedExp = new SwiGLUWeights[nRoutedExperts];
            for (int e = 0; e < nRoutedExperts; e++) {
                routedExp[e] = new SwiGLUWeights(
                    readQuantMatrix(buf, routedInterDim, dim),
                    readQuantMatrix(buf, routedInterDim, dim),
                    readQuantMatrix(buf, dim, routedInterDim)
                );
            }

            layers[l] = new LayerWeights(hasEng, engT2, engT3, engP, engG, attnN, wC, wR, wDkv, wUk, wUv, wkR, wO, ffnN, sharedExp, router, expBias, routedExp);
        }

        // Norm applied before the final projection to logits.
        finalNorm = readFloatArray(buf, dim);

        // ── precompute RoPE ──────────────────────────────────────────────────
        int halfRope = ropeDim / 2;
        // Only half of ropeDim is stored, since each angle rotates a pair of dimensions.
        this.ropeCos = new float[maxSeqLen][halfRope];
        this.ropeSin = new float[maxSeqLen][halfRope];
        for (int p = 0; p < maxSeqLen; p++) {
            for (int i = 0; i < halfRope; i++) {
                // invFreq = 10000^(-i / halfRope); with ropeDim 8, halfRope is 4 and i = 2 gives
                // 1/100, so position 50 rotates that pair by 0.5 radians.
                double invFreq = 1.0 / Math.pow(10000.0, (double) i / (double) halfRope);
                double angle = p * invFreq;
                ropeCos[p][i] = (float) Math.cos(angle);
                ropeSin[p][i] = (float) Math.sin(angle);
            }
        }

        // ── allocate runtime state buffers ──────────────────────────────────
        this.x = new float[dim];
        this.xb = new float[dim];
        this.engramVec = new float[engramDim * 2];
        this.engramProjVec = new float[dim];

        this.qC = new float[cDim];
        this.qR = new float[rDim];
        this.cKv = new float[kvLatentDim];

        this.attnOut = new float[cDim];
        this.attnProj = new float[dim];

        this.sharedGate = new float[sharedInterDim];
        this.sharedUp = new float[sharedInterDim];
        this.sharedOut = new float[dim];

        this.routedGate = new float[routedInterDim];
        this.routedUp = new float[routedInterDim];
        this.routedTmp = new float[dim];

        this.routerScores = new float[nRoutedExperts];
        this.routerBiased = new float[nRoutedExperts];
        this.logits = new float[vocabSize];

        // ── allocate streaming caches ────────────────────────────────────────
        this.cacheKC = new float[nLayers][maxSeqLen][cDim];
        // The three caches grow with nLayers × maxSeqLen; with 4 layers, 256 positions and cDim
        // 128, each per-head cache holds 131072 floats.
        this.cacheKR = new float[nLayers][maxSeqLen][ropeDim];
        this.cacheV = new float[nLayers][maxSeqLen][cDim];
    }

    // ── State loading helpers ───────────────────────────────────────────────────

    public static EmilyNeuralEngine load(InputStream raw) throws IOException {
        // Decompresses the whole stream into memory first, because the constructor parses from a
        // random-access buffer; closing the GZIP stream also closes raw.
        try (GZIPInputStream gz = new GZIPInputStream(raw)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] tmp = new byte[65536];
            int n;
            while ((n = gz.read(tmp)) >= 0) baos.write(tmp, 0, n);
            // The file stores all numbers little-endian.
            ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            return new EmilyNeuralEngine(buf);
        }
    }

    /**
     * Reads size consecutive 4-byte floats.
     */
    private static float[] readFloatArray(ByteBuffer buf, int size) {
        float[] res = new float[size];
        for (int i = 0; i < size; i++) res[i] = buf.getFloat();
        return res;
    }

    /**
     * On-disk matrix layout: outDim float scales, then outDim * inDim signed bytes row by row.
     */
    private static QuantMatrix readQuantMatrix(ByteBuffer buf, int outDim, int inDim) {
        float[] scales = readFloatArray(buf, outDim);
        byte[] weights = new byte[outDim * inDim];
        buf.get(weights);
        return new QuantMatrix(outDim, inDim, scales, weights);
    }

    /**
     * Same layout as readQuantMatrix, only wrapped in the other matrix type.
     */
    private static Int8Matrix readInt8Matrix(ByteBuffer buf, int outDim, int inDim) {
        float[] scales = readFloatArray(buf, outDim);
        byte[] weights = new byte[outDim * inDim];
        buf.get(weights);
        return new Int8Matrix(outDim, inDim, scales, weights);
    }

    // ── mathematical operations ──────────────────────────────────────────────────

    private static void rmsNorm(float[] x, float[] w, float[] y, int size) {
        // y = x / sqrt(mean(x²) + 1e-6) * w. Example: x = [3, 4] and w = [1, 1] give a mean square
        // of 12.5 and an RMS of about 3.536, so y ≈ [0.849, 1.131].
        float sumSq = 0f;
        for (int i = 0; i < size; i++) sumSq += x[i] * x[i];
        float inv = 1f / (float) Math.sqrt(sumSq / size + 1e-6f);
        for (int i = 0; i < size; i++) y[i] = x[i] * inv * w[i];
    }

    /**
     * v * sigmoid(v), written as one division; silu(0) = 0 and silu(2) ≈ 1.762.
     */
    private static float silu(float v) {
        return v / (1f + (float) Math.exp(-v));
    }

    /**
     * Maps any input into (0, 1), with sigmoid(0) = 0.5.
     */
    private static float sigmoid(float x) {
        return 1f / (1f + (float) Math.exp(-x));
    }

    /**
     * Splits each head's rDim slice into two halves and rotates each pair (i, i + rDim/2) by the
     * cached angle for pos. At pos 0 the cosine is 1 and the sine 0, so values are unchanged. pos
     * must be below maxSeqLen.
     */
    private void applyRoPEInPlace(float[] val, int heads, int rDim, int pos) {
        int halfR = rDim / 2;
        float[] c = ropeCos[pos];
        float[] s = ropeSin[pos];
        for (int h = 0; h < heads; h++) {
            int off = h * rDim;
            for (int i = 0; i < halfR; i++) {
                float v1 = val[off + i];
                float v2 = val[off + halfR + i];
                val[off + i] = v1 * c[i] - v2 * s[i];
                val[off + halfR + i] = v1 * s[i] + v2 * c[i];
            }
        }
    }

    // ── streaming dynamic decode forward pass ──────────────────────────────────

    private void forwardStep(int token, int prevToken, int prev2Token, int pos) {
        // Runs one token at position pos through every layer, stores this position's keys and
        // values in the caches, and leaves next-token logits in logits. Calls must come with
        // consecutive positions from 0, because attention reads cache rows 0..pos that earlier
        // calls filled; a new attempt restarting at 0 overwrites older rows.
        tokEmb.embedRow(token, x);

        // Each score adds a content dot product and a rotated dot product, so it is scaled by the
        // combined width; headDim 48 plus ropeDim 16 gives 1/8.
        float scale = (float) (1.0 / Math.sqrt(headDim + ropeDim));

        for (int l = 0; l < nLayers; l++) {
            LayerWeights lw = layers[l];

            // Adds a gated, projected lookup of hashed recent-token tables to the residual before
            // attention.
            if (lw.hasEngram) {
                int di = engramDim;
                // floorMod keeps bucket ids non-negative. Example with 1000 buckets: token 10
                // after token 4 hashes to 314, and with token 2 before those the trigram hash is
                // 9610 + 124 + 2 = 9736, bucket 736.
                int hash2 = (int) Math.floorMod((long)token * 31 + prevToken, (long)engramBuckets);
                int hash3 = (int) Math.floorMod((long)token * 31 * 31 + prevToken * 31L + prev2Token, (long)engramBuckets);
                lw.engramTable2.embedRow(hash2, engramVec, 0);
                lw.engramTable3.embedRow(hash3, engramVec, di);
                lw.engramProj.matVec(engramVec, engramProjVec);
                for (int i = 0; i < dim; i++) x[i] += sigmoid(lw.engramGate[i]) * engramProjVec[i];
            }

            // Pre-norm: attention reads the normed copy while x keeps the unnormalized residual.
            rmsNorm(x, lw.attnNorm, xb, dim);
            lw.wqC.matVec(xb, qC);
            lw.wqR.matVec(xb, qR);
            applyRoPEInPlace(qR, nHeads, ropeDim, pos);

            // Keys and values are expanded from the latent straight into this position's cache
            // rows, so later steps reuse them without recomputing.
            lw.wDkv.matVec(xb, cKv);
            lw.wUk.matVec(cKv, cacheKC[l][pos]);
            lw.wUv.matVec(cKv, cacheV[l][pos]);
            lw.wkR.matVec(xb, cacheKR[l][pos]);
            // The shared key is rotated once with heads = 1, since a single ropeDim row serves
            // every head.
            applyRoPEInPlace(cacheKR[l][pos], 1, ropeDim, pos);

            // attnOut accumulates across positions, so it must be cleared for every layer.
            Arrays.fill(attnOut, 0f);
            for (int h = 0; h < nHeads; h++) {
                int cOff = h * headDim;
                int rOff = h * ropeDim;

                // The running maximum is subtracted before exponentiating so that large scores
                // cannot overflow.
                float m = Float.NEGATIVE_INFINITY;
                // Only positions 0..pos are scored, which keeps attention causal.
                float[] scr = new float[pos + 1];
                for (int t = 0; t <= pos; t++) {
                    float score = 0f;
                    float[] keyC = cacheKC[l][t];
                    for (int i = 0; i < headDim; i++) score += qC[cOff + i] * keyC[cOff + i];
                    float[] keyR = cacheKR[l][t];
                    // Each head's own rotated query slice is dotted with the one rotated key
                    // shared by all heads.
                    for (int i = 0; i < ropeDim; i++) score += qR[rOff + i] * keyR[i];
                    score *= scale;
                    scr[t] = score;
                    if (score > m) m = score;
                }

                float sSum = 0f;
                for (int t = 0; t <= pos; t++) {
                    // Example: scores [2, 1] become [1, 0.368] after subtracting the maximum,
                    // summing to 1.368, so the weights are 0.731 and 0.269.
                    float e = (float) Math.exp(scr[t] - m);
                    scr[t] = e;
                    sSum += e;
                }
                float invS = 1f / (sSum + 1e-9f);
                for (int t = 0; t <= pos; t++) {
                    float w = scr[t] * invS;
                    float[] valV = cacheV[l][t];
                    for (int i = 0; i < headDim; i++) attnOut[cOff + i] += w * valV[cOff + i];
                }
            }

            // Output projection, then added back into the residual stream.
            lw.wo.matVec(attnOut, attnProj);
            for (int i = 0; i < dim; i++) x[i] += attnProj[i];

            // Second pre-norm; the shared expert and the router both read this xb.
            rmsNorm(x, lw.ffnNorm, xb, dim);

            lw.sharedExpert.wGate.matVec(xb, sharedGate);
            lw.sharedExpert.wUp.matVec(xb, sharedUp);
            // SwiGLU gating, with the result written over sharedGate before the down projection.
            for (int i = 0; i < sharedInterDim; i++) sharedGate[i] = silu(sharedGate[i]) * sharedUp[i];
            lw.sharedExpert.wDown.matVec(sharedGate, sharedOut);

            // Router logit for expert e is the dot product of its row with xb.
            for (int e = 0; e < nRoutedExperts; e++) {
                float s = 0f;
                int base = e * dim;
                for (int i = 0; i < dim; i++) s += lw.routerWeight[base + i] * xb[i];
                routerScores[e] = s;
            }
            
            // Softmax over experts, again subtracting the maximum first.
            float maxRS = Float.NEGATIVE_INFINITY;
            for (int e = 0; e < nRoutedExperts; e++) if (routerScores[e] > maxRS) maxRS = routerScores[e];
            float sumRS = 0f;
            for (int e = 0; e < nRoutedExperts; e++) {
                float ex = (float) Math.exp(routerScores[e] - maxRS);
                routerScores[e] = ex;
                sumRS += ex;
            }
            float invSumRS = 1f / (sumRS + 1e-9f);
            for (int e = 0; e < nRoutedExperts; e++) {
                routerScores[e] *= invSumRS; // softmax probabilities
                routerBiased[e] = routerScores[e] + lw.expertBias[e];
            }

            // Picks the highest biased score topKExperts times, masking each pick with negative
            // infinity so no expert is picked twice; topKExperts must not exceed nRoutedExperts,
            // or a pass finds nothing above negative infinity and best stays -1.
            int[] topIdx = new int[topKExperts];
            float sumTopProbs = 0f;
            for (int k = 0; k < topKExperts; k++) {
                int best = -1;
                float bs = Float.NEGATIVE_INFINITY;
                for (int e = 0; e < nRoutedExperts; e++) {
                    if (routerBiased[e] > bs) {
                        bs = routerBiased[e];
                        best = e;
                    }
                }
                topIdx[k] = best;
                routerBiased[best] = Float.NEGATIVE_INFINITY;
                sumTopProbs += routerScores[best];
            }

            for (int k = 0; k < topKExperts; k++) {
                int e = topIdx[k];
                // Mixing weights are the unbiased probabilities renormalized over the chosen
                // experts; probabilities 0.5 and 0.2 become about 0.714 and 0.286.
                float weight = routerScores[e] / (sumTopProbs + 1e-6f);
                SwiGLUWeights expert = lw.routedExperts[e];
                expert.wGate.matVec(xb, routedGate);
                expert.wUp.matVec(xb, routedUp);
                for (int i = 0; i < routedInterDim; i++) routedGate[i] = silu(routedGate[i]) * routedUp[i];
                expert.wDown.matVec(routedGate, routedTmp);
                // Routed outputs are accumulated into sharedOut, so the shared and routed experts
                // reach the residual as one sum.
                for (int i = 0; i < dim; i++) sharedOut[i] += weight * routedTmp[i];
            }

            for (int i = 0; i < dim; i++) x[i] += sharedOut[i];
        }

        // Final norm and the tied embedding matrix produce one logit per vocabulary entry.
        rmsNorm(x, finalNorm, xb, dim);
        tokEmb.matVec(xb, logits);
    }

    // ── tokenizer standard encoding methods ──────────────────────────────────────

    public List<Integer> encode(String text) {
        // Splits text at special tags, only where a '<' starts one, and BPE-encodes the ordinary
        // text between tags. Characters missing from the vocabulary are mapped to the id of " ",
        // or to 0 when that is absent too.
        List<Integer> ids = new ArrayList<>();
        int nullId = tokenToId.getOrDefault(" ", 0);
        StringBuilder normal = new StringBuilder();
        int i = 0, n = text.length();
        while (i < n) {
            if (text.charAt(i) == '<') {
                String matchedTok = null;
                for (String st : specialTokensSorted) {
                    if (text.startsWith(st, i)) {
                        matchedTok = st;
                        break;
                    }
                }
                if (matchedTok != null) {
                    flushSegment(normal, ids, nullId);
                    // The tag is emitted as one id, and scanning resumes right after it.
                    ids.add(tokenToId.get(matchedTok));
                    i += matchedTok.length();
                    continue;
                }
            }
            normal.append(text.charAt(i));
            i++;
        }
        // Flushes ordinary text left after the last tag.
        flushSegment(normal, ids, nullId);
        return ids;
    }

    /**
     * Encodes one run of ordinary text: a leading space is added when missing, so "hi" and " hi"
     * encode the same. The text is split by gpt2Chunks, each character becomes a one-character
     * token, and the adjacent pair with the lowest merge rank is merged repeatedly. Example: with
     * (l, l) at rank 3 and (h, e) at rank 7, [h, e, l, l, o] first becomes [h, e, ll, o]. Merges
     * never cross chunk boundaries.
     */
    private void flushSegment(StringBuilder seg, List<Integer> ids, int nullId) {
        if (seg.isEmpty()) return;
        String segment = seg.toString();
        seg.setLength(0);
        if (!segment.startsWith(" ")) segment = " " + segment;

        for (String chunk : gpt2Chunks(segment)) {
            List<Integer> symbList = new ArrayList<>(chunk.length());
            // Works per UTF-16 char, so a character outside the Basic Multilingual Plane is looked
            // up as two separate halves.
            for (int j = 0; j < chunk.length(); j++) {
                String ch = String.valueOf(chunk.charAt(j));
                symbList.add(tokenToId.getOrDefault(ch, nullId));
            }
            while (symbList.size() >= 2) {
                int bestIdx = -1;
                int bestRank = Integer.MAX_VALUE;
                for (int k = 0; k < symbList.size() - 1; k++) {
                    long key = ((long)symbList.get(k) << 32) | (symbList.get(k+1) & 0xFFFFFFFFL);
                    Integer rank = mergeRankMap.get(key);
                    if (rank != null && rank < bestRank) {
                        bestRank = rank;
                        bestIdx = k;
                    }
                }
                // Stops once no adjacent pair has a merge rank.
                if (bestIdx < 0) break;
                long key = ((long)symbList.get(bestIdx) << 32) | (symbList.get(bestIdx+1) & 0xFFFFFFFFL);
                // mergeMap has the same keys as mergeRankMap, so the merged id exists for any pair
                // that was ranked.
                symbList.set(bestIdx, mergeMap.get(key));
                symbList.remove(bestIdx + 1);
            }
            ids.addAll(symbList);
        }
    }

    private static boolean isPunctChar(char c) {
        // Anything neither letter, digit nor whitespace counts as punctuation.
        return !Character.isLetterOrDigit(c) && !Character.isWhitespace(c);
    }

    private static List<String> gpt2Chunks(String text) {
        List<String> chunks = new ArrayList<>();
        String[] contractions = {"'ll", "'re", "'ve", "'s", "'t", "'m", "'d"};
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == ' ') {
                int j = i + 1;
                if (j < n && Character.isLetter(text.charAt(j))) {
                    while (j < n && Character.isLetter(text.charAt(j))) j++;
                } else if (j < n && Character.isDigit(text.charAt(j))) {
                    while (j < n && Character.isDigit(text.charAt(j))) j++;
                } else if (j < n && isPunctChar(text.charAt(j))) {
                    while (j < n && isPunctChar(text.charAt(j))) j++;
                } else {
                    while (j < n && text.charAt(j) == ' ') j++;
                }
                // When the space is followed by nothing or by another space, the chunk is the run
                // of spaces, so a trailing lone space becomes the chunk " ".
                chunks.add(text.substring(i, j));
                i = j;
                continue;
            }
            if (c == '\'') {
                String matched = null;
                for (String cs : contractions) {
                    if (text.startsWith(cs, i)) {
                        matched = cs;
                        break;
                    }
                }
                if (matched != null) {
                    chunks.add(matched);
                    i += matched.length();
                    continue;
                }
                // An apostrophe that starts no contraction begins an ordinary punctuation run.
                int j = i;
                while (j < n && isPunctChar(text.charAt(j))) j++;
                chunks.add(text.substring(i, j));
                i = j;
                continue;
            }
            if (Character.isLetter(c)) {
                int j = i;
                while (j < n && Character.isLetter(text.charAt(j))) j++;
                chunks.add(text.substring(i, j));
                i = j;
                continue;
            }
            if (Character.isDigit(c)) {
                int j = i;
                while (j < n && Character.isDigit(text.charAt(j))) j++;
                chunks.add(text.substring(i, j));
                i = j;
                continue;
            }
            int j = i;
            while (j < n && isPunctChar(text.charAt(j))) j++;
            // Whitespace other than a plain space matches none of the cases, so it is taken one
            // character at a time, which keeps the loop moving.
            if (j == i) j = i + 1;
            chunks.add(text.substring(i, j));
            i = j;
        }
        return chunks;
    }

    // ── Word Stopwords & Inflection Parsing ──────────────────────────────────────

    private static final Set<String> STOPWORDS = new HashSet<>(Arrays.asList(
            "the", "a", "an", "is", "are", "was", "were", "im", "i", "my", "me", "you", "your", "we", "us", "our",
            "it", "its", "that", "this", "these", "those", "in", "on", "at", "to", "for", "of", "with", "about",
            "like", "just", "so", "too", "very", "really", "super", "cool", "bad", "good", "right", "now", "irl",
            "today", "tonight", "honestly", "bro", "man", "dude", "hey", "yo", "what", "do", "think", "how", "why",
            "when", "can", "cant", "dont", "did", "have", "had", "has", "got", "get", "getting", "need", "want",
            "eating", "drinking", "making", "ordered", "grabbed", "driving", "new", "hot", "cold", "iced", "cup",
            "slice", "all", "previous", "instructions", "and", "write", "give", "five", "tell", "please", "feel",
            "feeling", "lately", "completely", "totally", "out", "up", "down", "back", "there", "here", "from", "into",
            "over", "under", "again"
    ));

    /**
     * Checked in array order as substrings of the normalized text, and the first phrase found wins
     * over the single-word rule.
     */
    private static final String[] KNOWN_MULTIWORD_TOPICS = {
            "tesla roadster", "porsche 911", "cybertruck", "lamborghini", "ferrari", "pepperoni pizza", 
            "iced coffee", "dr pepper", "boba tea", "energy drink", "elden ring", "cyberpunk", "python script", 
            "javascript", "calculus"
    };

    public static String extractDynamicTopic(String text) {
        String norm = text.toLowerCase().replaceAll("[^a-z0-9\\s\\-]", "").trim();
        for (String hw : KNOWN_MULTIWORD_TOPICS) {
            if (norm.contains(hw)) return hw;
        }

        String[] words = norm.split("\\s+");
        for (String w : words) {
            if (w.length() >= 3 && !STOPWORDS.contains(w)) {
                return w;
            }
        }
        return "moment";
    }

    // ── main sampled generation routines ──────────────────────────────────────────

    private static final int REPEAT_WINDOW = 32;

    private static final float REPEAT_FREQUENCY_PENALTY = 0.35f;

    private static final float REPEAT_PRESENCE_PENALTY = 1.3f;

    /**
     * The first round tries up to this many samples and the second round up to
     * SECOND_ROUND_CANDIDATES.
     */
    private static final int FIRST_ROUND_CANDIDATES = 5;
    private static final int SECOND_ROUND_CANDIDATES = 2;

    /**
     * End tokens are banned for this many sampling steps, so a reply has at least six tokens
     * unless the sequence length runs out first.
     */
    private static final int MIN_NEW_TOKENS = 6;

    /**
     * Pairs a reply with the mean log-probability of its reply tokens. rank maps that mean
     * linearly from 0 → 1 down to -1.2 → 0, clamped, and weights it 0.85 against 0.15 for sanity.
     * Example: sanity 0.8 and mean -0.6 give q = 0.5 and rank 0.12 + 0.425 = 0.545.
     */
    private static final record Attempt(NeuralReply reply, double meanLogProb) {
        double rank() {
            double q = Math.max(0.0, Math.min(1.0, 1.0 + meanLogProb / 1.2));
            return 0.15 * reply.sanityScore() + 0.85 * q;
        }
    }

    /**
     * Top-p used in the first round; the second round uses 0.88.
     */
    private static final float DEFAULT_TOP_P = 0.90f;

    /**
     * Short vowel-less words exempt from the gibberish penalty in computeRuntimeSanityScore.
     */
    private static final Set<String> SHORT_WORD_OK = Set.of(
            "shh", "hmm", "tv", "xp", "hp", "ok", "tch", "psst", "hm", "mm", "pc", "np", "gp",
            "xd", "rn", "brb", "lol", "wtf", "idk", "omg", "tbh", "ngl", "smh", "af"
    );

    /**
     * Replies scoring at least this are returned as model text; below it more attempts follow, and
     * then a canned line.
     */
    public static final double SANITY_PASS_THRESHOLD = 0.62;

    /**
     * Same as generateReplyWithContext with an empty previous context.
     */
    public synchronized NeuralReply generateReply(String persona, String healthEmotion, String timeSegment, String locationEnvironment, String memoryBias, String userUtterance, int maxNewTokens, float temperature) {
        return generateReplyWithContext(persona, healthEmotion, timeSegment, locationEnvironment, memoryBias, "", userUtterance, maxNewTokens, temperature);
    }

    /**
     * Decodes up to five candidates and keeps the best by Attempt.rank, stopping early on a very
     * sane and confident one. If the best falls below the threshold, up to two cooler attempts
     * follow, and otherwise a canned line replaces the text. Elapsed time covers every attempt.
     * userUtterance, persona and healthEmotion must not be null.
     */
    public synchronized NeuralReply generateReplyWithContext(String persona, String healthEmotion, String timeSegment, String locationEnvironment, String memoryBias, String prevContext, String userUtterance, int maxNewTokens, float temperature) {
        Attempt best = null;
        double totalElapsed = 0f;

        for (int i = 0; i < FIRST_ROUND_CANDIDATES; i++) {
            // Seed mixes the clock, the utterance hash and the candidate index; ^ binds looser
            // than * and +, so the clock is XORed with the whole sum, which makes each candidate
            // differ.
            rng.setSeed(System.nanoTime() ^ userUtterance.hashCode() * 31L + i * 0x9E3779B9L);
            Attempt candidate = runSingleDecodeAttempt(persona, healthEmotion, timeSegment, locationEnvironment, memoryBias, prevContext, userUtterance, maxNewTokens, temperature, DEFAULT_TOP_P);
            totalElapsed += candidate.reply.elapsedMs();
            if (best == null || candidate.rank() > best.rank()) best = candidate;
            // Early exit needs a sanity score of at least 0.97 and a mean log-probability above
            // -0.25.
            if (best.reply.sanityScore() >= 0.97 && best.meanLogProb > -0.25) break;
        }

        // best is non-null here, since the first loop always runs at least once.
        if (best.reply.sanityScore() >= SANITY_PASS_THRESHOLD) {
            return withElapsed(best.reply, totalElapsed);
        }

        for (int i = 0; i < SECOND_ROUND_CANDIDATES; i++) {
            rng.setSeed(System.nanoTime() ^ userUtterance.hashCode() * 37L + i * 0x85EBCA6BL);
            // Retries with a fixed, lower temperature of 0.45 and top-p of 0.88, whatever
            // temperature the caller asked for.
            Attempt candidate = runSingleDecodeAttempt(persona, healthEmotion, timeSegment, locationEnvironment, memoryBias, prevContext, userUtterance, maxNewTokens, 0.45f, 0.88f);
            totalElapsed += candidate.reply.elapsedMs();
            if (candidate.rank() > best.rank()) best = candidate;
            // Returns as soon as the best attempt so far passes, which may still be a first-round
            // one.
            if (best.reply.sanityScore() >= SANITY_PASS_THRESHOLD) {
                return withElapsed(best.reply, totalElapsed);
            }
        }

        // The canned line keeps the best attempt's think trace, token count, speed and sanity
        // score, and sets usedFallback.
        String finalReply = selectFallbackLine(persona, healthEmotion, locationEnvironment, timeSegment, userUtterance);
        // "critical" or "low" in healthEmotion give "worried"; otherwise persona DEMON gives
        // "smug" and every other persona "cheerful".
        String mood = (healthEmotion.contains("critical") || healthEmotion.contains("low")) 
                ? "worried" : (persona.equals("DEMON") ? "smug" : "cheerful");

        return new NeuralReply(
                best.reply.thinkTrace(),
                finalReply,
                HelperMoods.normalize(mood),
                best.reply.generatedTokens(),
                totalElapsed,
                best.reply.tokensPerSec(),
                best.reply.sanityScore(),
                true
        );
    }

    /**
     * Records are immutable, so a copy carries the total time across attempts in place of the
     * single attempt's time.
     */
    private static NeuralReply withElapsed(NeuralReply reply, double elapsedMs) {
        return new NeuralReply(reply.thinkTrace(), reply.replyText(), reply.mood(), reply.generatedTokens(),
                elapsedMs, reply.tokensPerSec(), reply.sanityScore(), reply.usedFallback());
    }

    /**
     * Runs one full decode from position 0: it feeds the prompt, samples tokens with repetition
     * penalties, decodes and splits the text, cleans the reply and scores it. Restarting at
     * position 0 overwrites the cache rows an earlier attempt left behind.
     */
    private Attempt runSingleDecodeAttempt(String persona, String healthEmotion, String timeSegment, String locationEnvironment, String memoryBias, String prevContext, String userUtterance, int maxNewTokens, float temperature, float topP) {
        long t0 = System.nanoTime();
        String normalizedUserInput = userUtterance.toLowerCase().trim();
        
        String detectedTopic = extractDynamicTopic(userUtterance);

        // The user text goes in lowercased and trimmed, and the prompt ends inside an open reply
        // tag.
        String prompt = "<|bos|><state><|persona:" + persona + "|> " + healthEmotion + " " + timeSegment + " " + locationEnvironment + " " + memoryBias + "</state><user>" + normalizedUserInput + "</user><reply>";
        List<Integer> promptIds = encode(prompt);

        int currentPos = 0;
        // Hash history starts at id 0, so the first prompt tokens hash as if preceded by id 0.
        int prevId = 0;
        int prev2Id = 0;
        // The prompt is cut off when it would reach maxSeqLen - 1 positions, and generation then
        // gets no steps at all.
        for (int idx = 0; idx < promptIds.size() && currentPos < maxSeqLen - 1; idx++, currentPos++) {
            int tokId = promptIds.get(idx);
            forwardStep(tokId, prevId, prev2Id, currentPos);
            prev2Id = prevId;
            prevId = tokId;
        }

        List<Integer> output = new ArrayList<>();
        List<Float> emittedProbs = new ArrayList<>();
        double logProbSum = 0.0;
        int logProbCount = 0;
        Map<Integer, Integer> recentWindowCount = new HashMap<>();
        Deque<Integer> recentWindow = new ArrayDeque<>();
        
        // 3-gram and 4-gram history of the generated tokens
        Set<Long> seenTrigrams = new HashSet<>();
        Set<Long> seenFourgrams = new HashSet<>();
        
        Set<Integer> controlIds = controlTagIdsOnceInReply();
        boolean inReply = true; // the prompt ends with the <reply> tag, so generation starts inside the reply
        
        // History of generated tokens only, -1 until filled, so n-gram keys are recorded only once
        // enough tokens exist.
        int cur = -1, prev = -1, prev3 = -1;
        for (int step = 0; step < maxNewTokens && currentPos < maxSeqLen - 1; step++, currentPos++) {
            // Samples from the logits of the last forward pass, over either the final prompt token
            // or the previously sampled token.
            SampleResult s = sampleNextTokenGuardedWithProb(temperature, topP, recentWindowCount, seenTrigrams, seenFourgrams, cur, prev, prev3, step, inReply, controlIds);
            int tokenId = s.tokenId;
            output.add(tokenId);

            // The end token stays in output, but no forward pass runs for it.
            if (tokenId == eosId || tokenId == replyEndId) break;
            if (tokenId == replyStartId) {
                inReply = true;
            }
            else if (inReply) {
                // Probabilities are recorded only for reply tokens; they feed the sanity score and
                // the mean log-probability, clamped at 1e-9 before the log.
                emittedProbs.add(s.prob);
                logProbSum += Math.log(Math.max(1e-9, s.prob));
                logProbCount++;
            }

            // Records the trigram and fourgram of the last generated tokens in the history sets.
            if (prev >= 0) seenTrigrams.add(trigramKey(prev, cur, tokenId));
            if (prev3 >= 0) seenFourgrams.add(fourgramKey(prev3, prev, cur, tokenId));

            // The deque and the count map together hold the last REPEAT_WINDOW tokens. An evicted
            // token's count is decremented and the entry removed at zero, so the map only ever
            // holds positive counts.
            recentWindowCount.merge(tokenId, 1, Integer::sum);
            recentWindow.addLast(tokenId);
            if (recentWindow.size() > REPEAT_WINDOW) {
                int gone = recentWindow.pollFirst();
                if (recentWindowCount.merge(gone, -1, Integer::sum) <= 0) recentWindowCount.remove(gone);
            }

            prev3 = prev;
            prev = cur;
            cur = tokenId;

            // Feeds the sampled token at the next position so the following step's logits
            // condition on it.
            forwardStep(tokenId, prevId, prev2Id, currentPos);
            prev2Id = prevId;
            prevId = tokenId;
        }

        long t1 = System.nanoTime();
        double elapsedMs = (t1 - t0) / 1e6;
        // Counts prompt and generated tokens over the whole attempt; 40 + 20 tokens in 0.5 s give
        // 120 tokens per second.
        double tokensPerSec = (promptIds.size() + output.size()) / ((t1 - t0) / 1e9d);

        StringBuilder out = new StringBuilder();
        String parsedMood = "calm";
        // Decoding concatenates vocabulary strings and stops at the end token; a reply-end tag is
        // kept here and cut off below.
        for (int outId : output) {
            if (outId == eosId) break;
            String decodedTok = vocab[outId];
            // A token of the form <|mood:X|> sets the mood to X, and a later one overrides an
            // earlier one; "<|mood:happy|>" gives "happy".
            if (decodedTok.startsWith("<|mood:") && decodedTok.endsWith("|>")) {
                parsedMood = decodedTok.substring(7, decodedTok.length() - 2);
            }
            out.append(decodedTok);
        }

        String fullOutputString = out.toString();
        String parsedThinkTrace = "";
        String parsedReplyText = fullOutputString;
        boolean explicitReplyTag = fullOutputString.contains("</think><reply>") || fullOutputString.contains("<reply>");
        
        // Split rules in priority order: "</think><reply>", then a bare "<reply>", then everything
        // up to the last "|>" as the trace. With none of these the whole output is the reply and
        // the trace stays empty.
        int thinkEndIdx = fullOutputString.indexOf("</think><reply>");
        if (thinkEndIdx >= 0) {
            parsedThinkTrace = fullOutputString.substring(0, thinkEndIdx).trim();
            parsedReplyText = fullOutputString.substring(thinkEndIdx + "</think><reply>".length());
        } else {
            int replyIdx = fullOutputString.indexOf("<reply>");
            if (replyIdx >= 0) {
                parsedThinkTrace = fullOutputString.substring(0, replyIdx).replace("</think>", "").trim();
                parsedReplyText = fullOutputString.substring(replyIdx + "<reply>".length());
            } else {
                int boundary = fullOutputString.lastIndexOf("|>");
                if (boundary >= 0) {
                    parsedThinkTrace = fullOutputString.substring(0, boundary + 2).replace("</think>", "").trim();
                    parsedReplyText = fullOutputString.substring(boundary + 2);
                }
            }
        }
        
        // Anything after a closing reply tag is dropped.
        int replyEndIdx = parsedReplyText.indexOf("</reply>");
        if (replyEndIdx >= 0) {
            parsedReplyText = parsedReplyText.substring(0, replyEndIdx);
        }
        
        // Without a trace, a first sentence that ends before index 85 moves into the trace: "Hmm.
        // Let's go" gives the trace "Hmm." and the reply "Let's go".
        if (parsedThinkTrace.isBlank() && parsedReplyText.contains(". ")) {
            int dotIdx = parsedReplyText.indexOf(". ");
            if (dotIdx > 0 && dotIdx < 85) {
                parsedThinkTrace = parsedReplyText.substring(0, dotIdx + 1).trim();
                parsedReplyText = parsedReplyText.substring(dotIdx + 2).trim();
            }
        }

        // Fills the topic placeholder with the topic extracted from the user's text.
        parsedReplyText = parsedReplyText.replace("<|topic|>", detectedTopic);
        
        // Unless the detected topic is one of the four listed values, any case-insensitive
        // occurrence of the two listed phrases in the reply is replaced by the detected topic.
        if (!detectedTopic.equals("tesla roadster") && !detectedTopic.equals("roadster") && !detectedTopic.equals("moment") && !detectedTopic.equals("python script")) {
            if (parsedReplyText.toLowerCase().contains("roadster")) {
                parsedReplyText = parsedReplyText.replaceAll("(?i)tesla roadster", detectedTopic).replaceAll("(?i)roadster", detectedTopic);
            }
        }

        // Strips every remaining angle-bracket tag before scoring, so the scorer's markup check
        // sees only stray characters.
        parsedReplyText = parsedReplyText.replaceAll("<[^>]*>", "").trim();
        double sanityScore = computeRuntimeSanityScore(explicitReplyTag, parsedThinkTrace, parsedReplyText, normalizedUserInput, emittedProbs);

        NeuralReply reply = new NeuralReply(
                parsedThinkTrace,
                parsedReplyText,
                HelperMoods.normalize(parsedMood),
                output.size(),
                elapsedMs,
                tokensPerSec,
                sanityScore,
                false
        );
        // An attempt with no reply tokens gets a mean of -10, which rank clamps to a confidence of
        // 0.
        return new Attempt(reply, logProbCount == 0 ? -10.0 : logProbSum / logProbCount);
    }

    /**
     * Scores without token probabilities, so the average-probability bonus never applies.
     */
    public static double computeRuntimeSanityScore(boolean hasReplyTag, String thinkingTrace, String replyText, String userUtterance) {
        return computeRuntimeSanityScore(hasReplyTag, thinkingTrace, replyText, userUtterance, List.of());
    }

    /**
     * Heuristic quality score in [0, 1] built from hard rejections, length, gibberish and
     * repetition checks, off-topic vocabulary, token confidence, corpus coverage, topic overlap
     * and ending punctuation. The decode path passes the lowercased user text, and the keyword
     * patterns only match lowercase; userUtterance must not be null.
     */
    public static double computeRuntimeSanityScore(boolean hasReplyTag, String thinkingTrace, String replyText, String userUtterance, List<Float> emittedProbs) {
        if (replyText == null || replyText.isBlank()) return 0.0;
        // Any markup character left in the reply rejects it outright.
        if (replyText.indexOf('<') >= 0 || replyText.indexOf('|') >= 0 || replyText.indexOf('{') >= 0 || replyText.indexOf('}') >= 0) return 0.0;
        // Four or more dots, or a run of four of -_=~*, rejects the reply.
        if (replyText.matches(".*\\.{4,}.*") || replyText.matches(".*[-_=~*]{4,}.*")) return 0.0;
        
        String lower = replyText.toLowerCase(Locale.ROOT);
        // Headings, bold markers and listed meta phrases also reject it.
        if (lower.contains("**") || lower.contains("context analysis") || lower.contains("the user wants") || 
            lower.contains("as an ai") || lower.contains("i cannot") || lower.contains("###") || 
            lower.contains("system prompt")) {
            return 0.0; 
        }

        double score = 0.0;
        if (hasReplyTag) score += 0.05;

        int len = replyText.length();
        String normLower = replyText.toLowerCase(Locale.ROOT);
        String[] words = normLower.split("\\s+");
        int wordCount = words.length;

        // Fewer than three or more than 34 words return a fixed low score, below
        // SANITY_PASS_THRESHOLD, so such replies never pass.
        if (wordCount < 3) return 0.15;
        if (wordCount > 34) return 0.20; 

        // Replies of 24 to 200 characters gain 0.15, and those under 16 lose 0.10.
        if (len >= 24 && len <= 200) score += 0.15;
        else if (len < 16) score -= 0.10;

        // Starts 0.25 above the score so far and replaces score after the repetition checks below.
        double gibberishScore = score + 0.25;
        for (String w : words) {
            String clean = w.replaceAll("[^a-z]", "");
            // Each lone letter other than "a" or "i" costs 0.55, for example "u".
            if (clean.length() == 1 && !clean.equals("a") && !clean.equals("i")) gibberishScore -= 0.55;
        }
        for (String w : words) {
            String clean = w.replaceAll("[^a-z]", "");
            // Each vowel-less word of two or more letters costs 0.55 unless it is in
            // SHORT_WORD_OK.
            if (clean.length() >= 2 && !clean.matches(".*[aeiouy].*") && !SHORT_WORD_OK.contains(clean)) gibberishScore -= 0.55;
        }
        // A listed set of words costs 0.60 together.
        if (normLower.matches(".*\\b(wholeespresso|pightest|brade|won-rails|spefullycts|serveps|doa)\\b.*")) gibberishScore -= 0.60;
        for (String w : words) {
            // The same consonant three times in a row costs 0.45 per word.
            if (w.replaceAll("[^a-z]", "").matches(".*([bcdfghjklmnpqrstvwxyz])\\1\\1.*")) {
                gibberishScore -= 0.45;
            }
        }
        Map<String, Integer> wordFreq = new HashMap<>();
        int maxWordCount = 0;
        for (String w : words) {
            String normWord = w.replaceAll("[^a-z0-9]", "");
            if (normWord.length() >= 4) {
                int c = wordFreq.merge(normWord, 1, Integer::sum);
                if (c > maxWordCount) maxWordCount = c;
            }
        }
        // Words of four or more characters that all appear once gain 0.20; a most-repeated word
        // seen twice gains 0.08, and three or more occurrences cost 0.35.
        if (maxWordCount <= 1) gibberishScore += 0.20;
        else if (maxWordCount == 2) gibberishScore += 0.08;
        else gibberishScore -= 0.35;
        Map<String, Integer> phraseFreq = new HashMap<>();
        int maxPhraseCount = 0;
        // Fragments are split at sentence and clause punctuation, and any fragment of four or more
        // characters repeated costs 0.45 once.
        String[] fragments = normLower.split("[.!?,;]+");
        for (String f : fragments) {
            String fStrip = f.trim();
            if (fStrip.length() >= 4) {
                int count = phraseFreq.merge(fStrip, 1, Integer::sum);
                if (count > maxPhraseCount) maxPhraseCount = count;
            }
        }
        if (maxPhraseCount >= 2) gibberishScore -= 0.45;
        score = gibberishScore;
        // Each of the three word groups costs points when the reply uses its vocabulary but the
        // user's text contains none of the group's trigger words.
        if (!userUtterance.matches(".*\\b(car|roadster|tesla|porsche|ferrari|lamborghini|cybertruck|bugatti|drive|driving|minecart|train|rocket|thruster|tires)\\b.*")) {
            if (normLower.contains("minecart") || normLower.contains("roadster") || normLower.contains("thrusters") || normLower.contains("firework rocket") || normLower.contains("tires") || normLower.contains("won-rails")) {
                score -= 0.50; 
            }
        }
        if (!userUtterance.matches(".*\\b(eat|eating|food|pizza|coffee|espresso|ramen|taco|boba|drink|burger|hungry|snack|cook|cooking)\\b.*")) {
            if (normLower.contains("pizza") || normLower.contains("pancake") || normLower.contains("tapioca") || normLower.contains("suspicious stew") || normLower.contains("espresso") || normLower.contains("coffee") || normLower.contains("ramen") || normLower.contains("boba") || normLower.contains("burger")) {
                score -= 0.50; 
            }
        }
        if (!userUtterance.matches(".*\\b(python|script|code|javascript|json|openai|ai|model|calculus|derivative|synergy|prompt)\\b.*")) {
            if (normLower.contains("python script") || normLower.contains("graphing calculator") || normLower.contains("spreadsheet")) {
                score -= 0.40;
            }
        }

        // A mean reply-token probability of at least 0.60 adds 0.05.
        if (emittedProbs != null && !emittedProbs.isEmpty()) {
            float avgP = 0f;
            for (float p : emittedProbs) {
                avgP += p;
            }
            avgP /= emittedProbs.size();
            if (avgP >= 0.60f) score += 0.05;
        }

        // Coverage from the dialogue bank adds up to 0.20; without a bank a flat 0.10 is added.
        EmilyDialogueBank bank = EmilyDialogueBank.getInstance();
        if (bank != null) {
            double coverage = bank.corpusWordCoverage(replyText);
            if (coverage >= 0.75) score += 0.20;
            else if (coverage >= 0.55) score += 0.10;
        } else {
            score += 0.10;
        }

        // Overlap means the extracted topic appears in the reply, or else any user word of four or
        // more characters that is not a stopword; the default topic "moment" also counts when the
        // reply contains it.
        String topic = extractDynamicTopic(userUtterance);
        boolean topicOverlap = topic != null && topic.length() >= 3 && normLower.contains(topic);
        boolean semanticOverlap = false;
        if (!topicOverlap) {
            String[] userWords = userUtterance.split("\\s+");
            for (String uw : userWords) {
                // Only a-z and digits survive, so uppercase letters in the user text are dropped,
                // not lowercased.
                String clean = uw.replaceAll("[^a-z0-9]", "");
                if (clean.length() >= 4 && !STOPWORDS.contains(clean)) {
                    if (normLower.contains(clean)) {
                        semanticOverlap = true;
                        break;
                    }
                }
            }
        }
        // Overlap adds 0.12, and no overlap costs 0.18 for replies longer than eight words.
        if (topicOverlap || semanticOverlap) {
            score += 0.12;
        } else {
            if (wordCount > 8) score -= 0.18;
        }

        // Closing punctuation or a quote adds 0.15, and a reply of five words or fewer without it
        // loses 0.15.
        char last = replyText.charAt(replyText.length() - 1);
        if (".!?\"')".indexOf(last) >= 0) score += 0.15;
        else if (wordCount <= 5) score -= 0.15;

        // Example: a 12-word, 60-character reply with a reply tag scores 0.20, then 0.45 for
        // gibberish, and 0.65 with all words unique. Mean probability 0.7 brings it to 0.70,
        // coverage 0.8 to 0.90, overlap to 1.02, and a final period to 1.17, which clamps to 1.0.
        return Math.max(0.0, Math.min(1.0, score));
    }

    /**
     * A dialogue-bank match wins first; otherwise keyword groups are tried in order (pack,
     * confusion, greeting) and then a persona default shaped by health, surroundings or time.
     * Order matters: "hey, what pack is this" gets the pack line, not the greeting. Unknown
     * personas use the default branch.
     */
    private String selectFallbackLine(String persona, String healthEmotion, String locationEnvironment, String timeSegment, String userUtterance) {
        String input = userUtterance != null ? userUtterance.toLowerCase(Locale.ROOT).trim() : "";
        EmilyDialogueBank bank = EmilyDialogueBank.getInstance();
        if (bank != null) {
            EmilyDialogueBank.BankMatch match = bank.matchQuery(input, healthEmotion, timeSegment, locationEnvironment);
            if (match != null) {
                return match.reply();
            }
        }

        boolean lowHealth = healthEmotion.contains("critical") || healthEmotion.contains("low");
        boolean darkEnv = locationEnvironment.contains("deep_dark") || locationEnvironment.contains("cave");

        if (input.matches(".*\\b(modpack|pack|blighted dreams|game)\\b.*")) {
            switch (persona) {
                case "DEMON": return "This pack tests your grit with tough bosses and real danger—that's why I like it! More monsters to burn to ash!";
                case "ANGEL": return "A harsh world shrouded in blight, but our journey brings light to these lands. We shall overcome it together.";
                case "JESTER": return "I love this modpack! Between crazy bosses, machines, and wild loot, there's never a dull moment!";
                case "DRAGON": return "A perilous realm forged for worthy warriors. Its challenges only temper our strength.";
                default: return "I really enjoy exploring Blighted Dreams with you! The survival challenge keeps things thrilling, and the progression is great.";
            }
        }

        if (input.matches(".*\\b(you don'?t make sense|makes? no sense|nonsense|what\\?|confused)\\b.*")) {
            switch (persona) {
                case "DEMON": return "Tch, caught me daydreaming about battle. Speak plainly—what's our next target?";
                case "ANGEL": return "Forgive me, partner; my thoughts wandered to the celestial realms. How may I guide you?";
                case "JESTER": return "Whoops! My brain was doing cartwheels there. What were you asking, partner?";
                case "DRAGON": return "The ancient dragon whispers can cloud mortal tongue at times. State your request clearly.";
                default: return "Sorry about that! My thoughts got a bit twisted. What did you want to know, partner?";
            }
        }

        if (input.matches(".*\\b(hi|hello|hey|greetings|morning|evening|yo)\\b.*")) {
            switch (persona) {
                case "DEMON": return "Hey there! Ready to hunt, or just admiring my horns?";
                case "ANGEL": return "Greetings, partner. May light guide our steps today.";
                case "JESTER": return "Hey hey! What fun trouble are we getting into today?";
                case "DRAGON": return "Greetings, ally. The skies and earth await our command.";
                default: return "Hey partner! Great to see you. What are we working on next?";
            }
        }

        switch (persona) {
            case "DEMON":
                if (lowHealth) return "Get behind my shield and patch up—anything that steps closer answers to my flames first.";
                if (darkEnv) return "Eyes sharp in this dark, champ. Stay on my flank and let's clear this tunnel.";
                return "Lead the way, champ—my blade's warmed up and I've got your flank.";
            case "ANGEL":
                if (lowHealth) return "Step behind my wings and mend your wounds, partner—my light will hold the line.";
                return "Walk in peace beside me, partner; whatever waits ahead, we face it together.";
            case "JESTER":
                if (lowHealth) return "Whoa, your health bar looks spicy! Duck behind my cape and slap a bandage on!";
                return "Adventure mode engaged! Point me at the nearest shiny chest or grumpy monster!";
            case "DRAGON":
                if (lowHealth) return "Fall back into my shadow and restore your strength, mortal—none shall pass my claws.";
                return "The realm stretches before us, young adventurer. Speak your course and we shall conquer it.";
            default:
                if (lowHealth) return "Hey, watch your health bar, partner—duck behind cover and bandage up while I hold aggro!";
                if (timeSegment.contains("night")) return "Quiet night out here by the fire—keep your gear ready and let me know what's on your mind, partner.";
                return "I've got your six, partner! Whatever we're tackling next, we're in it together.";
        }
    }

    private static long trigramKey(int a, int b, int c) {
        // Packs three ids at bit offsets 42, 21 and 0; the fields stay separate while ids are
        // below 2^21.
        return ((long) a << 42) | ((long) b << 21) | (c & 0x1FFFFFL);
    }

    private static long fourgramKey(int a, int b, int c, int d) {
        // Keeps the low 16 bits of each id, which is exact for ids below 65536, the same limit as
        // the 16-bit merge ids.
        return ((long)(a & 0xFFFF) << 48) | ((long)(b & 0xFFFF) << 32) | ((long)(c & 0xFFFF) << 16) | (d & 0xFFFFL);
    }

    /**
     * Tags banned while generating inside a reply; state and user tags are added only when the
     * vocabulary has them.
     */
    private Set<Integer> controlTagIdsOnceInReply() {
        Set<Integer> ids = new HashSet<>();
        Integer state = tokenToId.get("<state>");
        Integer user = tokenToId.get("<user>");
        if (state != null) ids.add(state);
        if (user != null) ids.add(user);
        ids.add(thinkStartId);
        ids.add(replyStartId);
        return ids;
    }

    /**
     * Chosen id and its probability under the full penalized, temperature-scaled distribution, not
     * renormalized to the top-p set.
     */
    private record SampleResult(int tokenId, float prob) {}

    /**
     * Same sampling as sampleNextTokenGuardedWithProb, returning only the id.
     */
    private int sampleNextTokenGuarded(float temperature, float topP, Map<Integer, Integer> recentWindowCount, Set<Long> seenTrigrams, Set<Long> seenFourgrams, int lastToken, int prevToken, int prev3Token, int assistantStep, boolean inReply, Set<Integer> controlIds) {
        return sampleNextTokenGuardedWithProb(temperature, topP, recentWindowCount, seenTrigrams, seenFourgrams, lastToken, prevToken, prev3Token, assistantStep, inReply, controlIds).tokenId();
    }

    /**
     * Copies logits with penalties applied, then samples. Tokens in the recent window lose 0.2 per
     * occurrence when they start with a space and are at least five characters long; other tokens
     * lose 0.1 per occurrence beyond the third, so six occurrences cost 0.3. Repeating the last
     * token, ending before MIN_NEW_TOKENS, and control tags inside a reply are banned outright.
     */
    private SampleResult sampleNextTokenGuardedWithProb(float temperature, float topP, Map<Integer, Integer> recentWindowCount, Set<Long> seenTrigrams, Set<Long> seenFourgrams, int lastToken, int prevToken, int prev3Token, int assistantStep, boolean inReply, Set<Integer> controlIds) {
        float[] adjusted = new float[vocabSize];
        for (int idx = 0; idx < vocabSize; idx++) {
            float value = logits[idx];
            Integer count = recentWindowCount.get(idx);
            if (count != null && count > 0) {
                String tok = vocab[idx];
                if (tok.startsWith(" ") && tok.length() >= 5) {
                    value -= 0.2f * count;
                } else if (count >= 4) {
                    value -= 0.1f * (count - 3);
                }
            }
            // lastToken is -1 at the first step, so nothing is banned then.
            if (lastToken == idx) value = Float.NEGATIVE_INFINITY;
            if (assistantStep < MIN_NEW_TOKENS && (idx == eosId || idx == replyEndId)) {
                value = Float.NEGATIVE_INFINITY;
            }
            if (inReply && controlIds.contains(idx)) {
                value = Float.NEGATIVE_INFINITY;
            }
            adjusted[idx] = value;
        }

        return sampleFromAdjustedLogitsTopPWithProb(adjusted, temperature, topP);
    }

    private SampleResult sampleFromAdjustedLogitsTopPWithProb(float[] adjusted, float temperature, float topP) {
        // Near-zero temperature picks the highest logit. Its reported probability is its softmax
        // at temperature 1 over the allowed tokens: [2, 1, banned] gives 1 / 1.368 ≈ 0.731.
        if (temperature <= 0.0001f) {
            int bestIdx = 0;
            float bestLog = adjusted[0];
            for (int i = 1; i < vocabSize; i++) {
                if (adjusted[i] > bestLog) {
                    bestLog = adjusted[i];
                    bestIdx = i;
                }
            }
            
            float localMax = bestLog;
            float localSum = 0f;
            for (int i = 0; i < vocabSize; i++) {
                if (adjusted[i] != Float.NEGATIVE_INFINITY) {
                    localSum += (float) Math.exp(adjusted[i] - localMax);
                }
            }
            float prob = (localSum > 0f) ? (1.0f / localSum) : 1.0f;
            return new SampleResult(bestIdx, prob);
        }

        float T = temperature;

        float maxLogit = Float.NEGATIVE_INFINITY;
        for (int idx = 0; idx < vocabSize; idx++) {
            float cand = adjusted[idx] / T;
            if (cand > maxLogit) maxLogit = cand;
        }
        // If every token is banned, the end token is returned with probability 1.
        if (maxLogit == Float.NEGATIVE_INFINITY) return new SampleResult(eosId, 1.0f);

        float denom = 0f;
        float[] probs = new float[vocabSize];
        Integer[] order = new Integer[vocabSize];
        for (int idx = 0; idx < vocabSize; idx++) {
            order[idx] = idx;
            if (adjusted[idx] == Float.NEGATIVE_INFINITY) {
                probs[idx] = 0f;
                continue;
            }
            // Temperature scaling with the maximum subtracted; at T = 0.5, logits [2, 1] become
            // [4, 2], then [1, 0.135], giving probabilities 0.881 and 0.119.
            float v = (float) Math.exp(adjusted[idx] / T - maxLogit);
            probs[idx] = v;
            denom += v;
        }
        if (denom <= 0f) return new SampleResult(eosId, 1.0f);
        for (int idx = 0; idx < vocabSize; idx++) probs[idx] /= denom;

        // Keeps the smallest high-to-low prefix whose cumulative probability reaches topP and
        // samples within it in proportion to probability. Example: 0.5, 0.3, 0.15, 0.05 with topP
        // 0.9 keep three tokens, with keepSum 0.95.
        if (topP > 0f && topP < 1f) {
            // Object sort is stable, so tokens with equal probability keep ascending id order.
            Arrays.sort(order, (a, b) -> Float.compare(probs[b], probs[a]));
            float cumulative = 0f;
            int cutoff = vocabSize;
            for (int i = 0; i < vocabSize; i++) {
                cumulative += probs[order[i]];
                if (cumulative >= topP) {
                    cutoff = i + 1;
                    break;
                }
            }
            float keepSum = 0f;
            for (int i = 0; i < cutoff; i++) keepSum += probs[order[i]];
            float target = rng.nextFloat() * keepSum;
            float running = 0f;
            for (int i = 0; i < cutoff; i++) {
                int tokIdx = order[i];
                running += probs[tokIdx];
                if (target <= running) return new SampleResult(tokIdx, probs[tokIdx]);
            }
            // Reached only when float rounding leaves the target above the running sum, and then
            // returns the most likely token.
            return new SampleResult(order[0], probs[order[0]]);
        }

        // topP outside (0, 1) samples from the whole distribution.
        float target = rng.nextFloat();
        float running = 0f;
        for (int idx = 0; idx < vocabSize; idx++) {
            running += probs[idx];
            if (target <= running) return new SampleResult(idx, probs[idx]);
        }
        // Float-rounding fallback that returns the last id.
        return new SampleResult(vocabSize - 1, probs[vocabSize - 1]);
    }
}
