/*
 * Loads a gzip-compressed JSON array of user/reply/category records from the classpath once, turns
 * each user line into a set of canonical tokens, and builds a per-category index plus IDF weights
 * over those tokens. The same canonicalization (lowercasing, stopword removal, synonym collapsing
 * and light suffix stemming) is applied to queries, so query and corpus tokens are comparable.
 * matchQuery first tries keyword patterns that return a random reply from a fixed category, then
 * scores every entry by IDF-weighted Jaccard overlap plus text-match bonuses. The coverage methods
 * use the IDF keys as the known vocabulary.
 */
package com.ellato.helper.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe, lazily loaded singleton holding Emily's dialogue corpus.
 * Keeps a per-category index and matches queries by IDF-weighted token overlap.
 */
public final class EmilyDialogueBank {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/dialogue_bank");
    private static final String RESOURCE_PATH = "/assets/blighted_helper/ai/emily_dialogue_bank.json.gz";

    /**
     * Volatile so the unsynchronized fast path in getInstance sees a fully built instance; it
     * stays null after a failed load, so the next call tries loading again.
     */
    private static volatile EmilyDialogueBank INSTANCE;
    private static final Object LOAD_LOCK = new Object();

    /**
     * A single conversation pair in our corpus.
     */
    public record BankEntry(String user, String reply, String category, Set<String> tokens) {}

    /**
     * Information about a successful dialogue retrieval match.
     */
    public record BankMatch(String reply, String mood, double confidence) {}

    /**
     * Dropped during tokenization unless every word of the text is one of these, in which case the
     * fallback in extractSemanticTokens keeps them.
     */
    private static final Set<String> STOPWORDS = Set.of(
            "a", "an", "the", "is", "are", "was", "were", "be", "been", "being", "do", "does", "did",
            "have", "has", "had", "can", "could", "will", "would", "i", "im", "my", "me", "we", "us",
            "our", "you", "your", "it", "its", "that", "this", "these", "those", "to", "for", "of",
            "in", "on", "at", "by", "with", "and", "or", "but", "so", "just", "like", "about",
            "what", "how", "why", "when", "where"
    );

    /**
     * Maps every alias, and each core word itself, to its core word, so a lookup returns the
     * canonical token or null; it is filled only by the static block below.
     */
    private static final Map<String, String> SYNONYMS = new HashMap<>();
    static {
        putSynonyms("dog", "canine", "canines", "hound", "hounds", "puppy", "puppies", "pup", "pups", "wolf", "wolves");
        putSynonyms("cat", "feline", "felines", "kitten", "kittens", "kitty", "kitties");
        putSynonyms("horse", "steed", "stallion", "mare", "pony", "camel", "donkey", "mule");
        putSynonyms("cow", "bovine", "cattle", "bull");
        putSynonyms("pig", "swine", "porker", "hog");
        putSynonyms("bird", "avian", "parrot", "crow", "raven", "chicken");

        putSynonyms("smart", "intelligent", "intellect", "brainy", "genius", "clever", "smartness", "iq", "knowledgeable");
        putSynonyms("clueless", "dumb", "stupid", "idiot", "foolish", "noob", "moron");
        putSynonyms("identity", "real", "human", "robot", "bot", "sentient", "alive", "conscious", "entity", "person", "ai");
        putSynonyms("sad", "down", "depressed", "unhappy", "gloomy", "miserable", "crying", "sorrow", "tearful", "heartbroken");
        putSynonyms("hype", "excited", "pumped", "hyped", "thrilled", "energetic", "ecstatic");
        putSynonyms("tired", "exhausted", "sleepy", "drowsy", "fatigued", "weary", "burnt", "burnout");
        putSynonyms("angry", "mad", "raging", "furious", "pissed", "tilt", "tilted", "rage");
        putSynonyms("joke", "laugh", "funny", "hilarious", "comedy", "amuse", "amusing", "humor", "pun", "puns", "chuckle", "giggle");
        putSynonyms("roast", "burn", "insult", "diss", "mock", "tease");
        putSynonyms("house", "crib", "mansion", "shack", "cabin", "cottage", "castle", "fort", "room", "home", "base", "shelter", "build", "building");
        putSynonyms("die", "perish", "died", "death", "slain", "killed", "rekt", "wiped", "dead");
        putSynonyms("sword", "blade", "katana", "saber", "weapon");
        putSynonyms("fight", "battle", "combat", "clash", "duel", "attack", "slay");
        putSynonyms("hello", "hi", "hey", "sup", "yo", "howdy", "hiya", "greetings", "salutations");
        putSynonyms("bye", "goodbye", "farewell", "cya", "night", "goodnight");
        putSynonyms("food", "snack", "meal", "dish", "eat", "eating", "hungry", "dinner", "lunch", "breakfast");
    }

    /**
     * The core is mapped to itself so a word that is already canonical still gets a non-null
     * lookup and is not stemmed.
     */
    private static void putSynonyms(String core, String... aliases) {
        SYNONYMS.put(core, core);
        for (String a : aliases) {
            SYNONYMS.put(a, core);
        }
    }

    /**
     * Entries in load order; matchQuery scans this whole list, and the per-category lists below
     * hold the same entry objects.
     */
    private final List<BankEntry> allEntries = new ArrayList<>();
    private final Map<String, List<BankEntry>> categoryIndex = new HashMap<>();
    /**
     * Keys are exactly the tokens found in at least one entry, which is why the coverage methods
     * treat containsKey as knowing a word.
     */
    private final Map<String, Double> idfMap = new HashMap<>();

    private EmilyDialogueBank(List<BankEntry> entries) {
        this.allEntries.addAll(entries);
        for (BankEntry entry : entries) {
            categoryIndex.computeIfAbsent(entry.category(), k -> new ArrayList<>()).add(entry);
        }

        // Compute IDF weights
        Map<String, Integer> tokenDocFrequency = new HashMap<>();
        int totalDocs = entries.size();
        for (BankEntry entry : entries) {
            for (String token : entry.tokens()) {
                tokenDocFrequency.put(token, tokenDocFrequency.getOrDefault(token, 0) + 1);
            }
        }
        for (Map.Entry<String, Integer> e : tokenDocFrequency.entrySet()) {
            int df = e.getValue();
            // BM25-style IDF, so rare tokens weigh more: with 100 entries, df=1 gives
            // log(1+99.5/1.5) ≈ 4.21, while df=100 gives log(1+0.5/100.5) ≈ 0.005, which the 0.2
            // floor lifts so a token found everywhere still counts a little.
            double idf = Math.log(1.0 + (totalDocs - df + 0.5) / (df + 0.5));
            idfMap.put(e.getKey(), Math.max(0.2, idf));
        }
    }

    public static EmilyDialogueBank getInstance() {
        // Reads the volatile field once so the common case takes no lock.
        EmilyDialogueBank inst = INSTANCE;
        if (inst != null) {
            return inst;
        }
        synchronized (LOAD_LOCK) {
            // Checked again under the lock so only one thread parses the resource when several
            // race on the first call.
            if (INSTANCE == null) {
                try (InputStream is = EmilyDialogueBank.class.getResourceAsStream(RESOURCE_PATH)) {
                    if (is != null) {
                        long start = System.nanoTime();
                        try (GZIPInputStream gis = new GZIPInputStream(is);
                             InputStreamReader isr = new InputStreamReader(gis, StandardCharsets.UTF_8)) {
                            
                            // The root must be a JSON array of objects with "u" and "r" keys; a
                            // missing key or wrong shape throws, and the catch below abandons the
                            // whole load.
                            JsonArray array = JsonParser.parseReader(isr).getAsJsonArray();
                            List<BankEntry> entries = new ArrayList<>(array.size());
                            for (JsonElement el : array) {
                                JsonObject obj = el.getAsJsonObject();
                                String user = obj.get("u").getAsString().trim();
                                String reply = obj.get("r").getAsString().trim();
                                String cat = obj.has("c") ? obj.get("c").getAsString().trim() : "GENERAL";
                                
                                // Only the user side is tokenized; replies are never searched.
                                Set<String> tokens = extractSemanticTokens(user);
                                entries.add(new BankEntry(user, reply, cat, tokens));
                            }
                            // Assigned only after every entry and the IDF table are built, so no
                            // caller sees a partial bank.
                            INSTANCE = new EmilyDialogueBank(entries);
                            double elapsedMs = (System.nanoTime() - start) / 1_000_000.0;
                            LOGGER.info("Loaded Emily Semantic Dialogue Bank ({} entries, IDF-indexed) in {} ms", entries.size(), String.format("%.1f", elapsedMs));
                        }
                    } else {
                        LOGGER.warn("Could not find Emily Dialogue Bank at {}", RESOURCE_PATH);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to load Emily Dialogue Bank: {}", e.getMessage());
                }
            }
            return INSTANCE;
        }
    }

    /**
     * Rules are tried in order and the first match wins: "puppies" becomes "puppy", "fighting"
     * becomes "fight", "boss" is kept by the "ss" guard, and "houses" becomes "hous" because the
     * "es" rule runs before the plain "s" rule.
     */
    private static String stem(String token) {
        if (token.length() > 4 && token.endsWith("ies")) {
            return token.substring(0, token.length() - 3) + "y";
        }
        if (token.length() > 3 && token.endsWith("es")) {
            return token.substring(0, token.length() - 2);
        }
        if (token.length() > 3 && token.endsWith("s") && !token.endsWith("ss")) {
            return token.substring(0, token.length() - 1);
        }
        if (token.length() > 4 && token.endsWith("ing")) {
            return token.substring(0, token.length() - 3);
        }
        if (token.length() > 4 && token.endsWith("ed")) {
            return token.substring(0, token.length() - 2);
        }
        return token;
    }

    /**
     * Returns a set, so repeated words collapse to one token. An exact synonym lookup runs before
     * stemming, and the stem is looked up again, so "swords" goes to "sword" and "tilted" maps
     * straight to "angry".
     */
    public static Set<String> extractSemanticTokens(String text) {
        Set<String> tokens = new HashSet<>();
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
        Matcher matcher = pattern.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String word = matcher.group();
            if (STOPWORDS.contains(word)) {
                continue;
            }

            String mapped = SYNONYMS.get(word);
            if (mapped != null) {
                tokens.add(mapped);
                continue;
            }

            String stemmed = stem(word);
            mapped = SYNONYMS.get(stemmed);
            tokens.add(mapped != null ? mapped : stemmed);
        }
        
        // When every word was a stopword, the words are kept so that a query like "how are you"
        // still yields {"how", "are", "you"} and can match entries that were tokenized the same
        // way; text with no letters or digits returns an empty set.
        if (tokens.isEmpty()) {
            pattern = Pattern.compile("[a-zA-Z0-9]+");
            matcher = pattern.matcher(text.toLowerCase(Locale.ROOT));
            while (matcher.find()) {
                String word = matcher.group();
                String stemmed = stem(word);
                tokens.add(SYNONYMS.getOrDefault(word, stemmed));
            }
        }
        return tokens;
    }

    /** Fraction (0.0–1.0) of alphabetic words longer than two letters in {@code text} that the bank has some concept of. */
    public double corpusWordCoverage(String text) {
        if (text == null || text.isBlank()) return 0.0;
        // Letters only, so digits split words and never count.
        Matcher m = Pattern.compile("[a-zA-Z]+").matcher(text.toLowerCase(Locale.ROOT));
        int total = 0, known = 0;
        while (m.find()) {
            String w = m.group();
            // Words of one or two letters are excluded from both counts; text made only of such
            // words returns 0.0.
            if (w.length() <= 2) continue;
            total++;
            String canon = SYNONYMS.get(w);
            // Mirrors the canonicalization in extractSemanticTokens, but without stopword removal
            // or a synonym lookup of the stem.
            if (canon == null) canon = stem(w);
            if (idfMap.containsKey(canon)) known++;
        }
        return total == 0 ? 0.0 : (double) known / total;
    }

    /** Single-word version of {@link #corpusWordCoverage}: true if the bank knows this word (or its stem). */
    public boolean knowsWord(String word) {
        // Null and very short words report true so they never count as unknown.
        if (word == null || word.length() <= 2) return true; // treat tiny words as fine
        String low = word.toLowerCase(Locale.ROOT);
        String canon = SYNONYMS.get(low);
        if (canon == null) canon = stem(low);
        return idfMap.containsKey(canon);
    }

    @Nullable
    public BankMatch matchQuery(String fullQuery, String situationKey, String lastTopicDisplay, String lastOriginalQuery) {
        // fullQuery must be non-null; the trimmed, lowercased form is reused for the keyword
        // patterns, tokenizing and the text-equality bonuses.
        String queryLower = fullQuery.trim().toLowerCase(Locale.ROOT);
        if (queryLower.isEmpty()) {
            return null;
        }

        List<BankEntry> categoricalEntries = null;
        // String.matches needs a whole-string match, so the pattern is wrapped in .* and uses \b
        // word boundaries; a missing or empty category falls through to the next check.
        if (queryLower.matches(".*\\b(joke|jokes|pun|puns|funny|make me laugh|humor|comedy)\\b.*")) {
            categoricalEntries = categoryIndex.get("HUMOR_JOKES_ROASTS");
            if (categoricalEntries != null && !categoricalEntries.isEmpty()) {
                BankEntry pick = categoricalEntries.get(ThreadLocalRandom.current().nextInt(categoricalEntries.size()));
                return new BankMatch(pick.reply(), "cheerful", 1.0);
            }
        }
        if (queryLower.matches(".*\\b(bored|what should we do|what to do|give me a quest|dare me|build idea|boredom)\\b.*")) {
            categoricalEntries = categoryIndex.get("BOREDOM_PROJECTS");
            if (categoricalEntries != null && !categoricalEntries.isEmpty()) {
                BankEntry pick = categoricalEntries.get(ThreadLocalRandom.current().nextInt(categoricalEntries.size()));
                return new BankMatch(pick.reply(), "cheerful", 1.0);
            }
        }
        // Runs after the joke check, so a query containing both "roast me" and "funny" takes the
        // joke branch; the filter uses substring tests, so a user line with "building" also
        // qualifies, and if none qualify, scoring below decides.
        if (queryLower.matches(".*\\b(roast me|roast my|rate my house|roast my house|roast my build|rate my build|roast my crib)\\b.*")) {
            categoricalEntries = categoryIndex.get("HUMOR_JOKES_ROASTS");
            if (categoricalEntries != null && !categoricalEntries.isEmpty()) {
                List<BankEntry> housingEntries = categoricalEntries.stream()
                        .filter(e -> e.user().contains("roast") || e.user().contains("house") || e.user().contains("build"))
                        .toList();
                if (!housingEntries.isEmpty()) {
                    BankEntry pick = housingEntries.get(ThreadLocalRandom.current().nextInt(housingEntries.size()));
                    return new BankMatch(pick.reply(), "smug", 1.0);
                }
            }
        }

        Set<String> queryTokens = extractSemanticTokens(queryLower);

        BankEntry bestEntry = null;
        double bestScore = 0.0;
        List<BankEntry> topCandidates = new ArrayList<>();

        List<BankEntry> searchScope = this.allEntries;

        for (BankEntry entry : searchScope) {
            Set<String> entryTokens = entry.tokens();
            
            double weightedIntersection = 0.0;
            for (String qTok : queryTokens) {
                if (entryTokens.contains(qTok)) {
                    // A query token unknown to the corpus can never match here, since entry tokens
                    // are all IDF keys; the 1.0 default matters only for the query length below.
                    weightedIntersection += idfMap.getOrDefault(qTok, 1.0);
                }
            }
            // Entries sharing no token are skipped, so an exact-text bonus cannot rescue an entry
            // with zero overlap.
            if (weightedIntersection <= 0.0) continue;

            double weightedQueryLength = 0.0;
            for (String qTok : queryTokens) {
                weightedQueryLength += idfMap.getOrDefault(qTok, 1.0);
            }

            double weightedEntryLength = 0.0;
            for (String eTok : entryTokens) {
                weightedEntryLength += idfMap.getOrDefault(eTok, 1.0);
            }

            double weightedUnionLength = weightedQueryLength + weightedEntryLength - weightedIntersection;
            // Example: query {dog 2.0, sad 1.0} against entry {dog 2.0, house 1.5} gives
            // intersection 2.0 and union 3.0+3.5-2.0 = 4.5, so 0.444; the 1.0 floor keeps tiny
            // weights from producing inflated ratios.
            double weightedJaccard = weightedIntersection / Math.max(1.0, weightedUnionLength);

            String entryQueryLower = entry.user().toLowerCase(Locale.ROOT);
            
            double finalScore = weightedJaccard;
            
            // Entry user text was trimmed at load and the query here is trimmed, so equal wording
            // earns +3.0 and containment either way earns +1.5, letting literal matches outrank
            // any pure token score, which is at most 1.0.
            if (queryLower.equals(entryQueryLower)) {
                finalScore += 3.0; 
            } else if (queryLower.contains(entryQueryLower) || entryQueryLower.contains(queryLower)) {
                finalScore += 1.5;
            }

            // A strictly higher score clears the tie list, while a score within 0.06 below the
            // best that is also at least 0.28 joins it; the tie set therefore depends on scan
            // order, since a later entry just above the best drops earlier near-ties.
            if (finalScore > bestScore) {
                bestScore = finalScore;
                bestEntry = entry;
                topCandidates.clear();
                topCandidates.add(entry);
            } else if (Math.abs(finalScore - bestScore) < 0.06 && finalScore >= 0.28) {
                topCandidates.add(entry);
            }
        }

        double confidenceThreshold = 0.18;
        // The returned confidence is the raw best score, which can exceed 1.0 when a text bonus
        // applied.
        if (bestScore >= confidenceThreshold && !topCandidates.isEmpty()) {
            BankEntry pick = topCandidates.get(ThreadLocalRandom.current().nextInt(topCandidates.size()));
            String matchedMood = "cheerful";
            // situationKey must be non-null; any key containing "critical" forces "worried"
            // whatever the category, and category checks are substring tests.
            if (pick.category().contains("COMBAT") || pick.category().contains("DANGER") || situationKey.contains("critical")) {
                matchedMood = "worried";
            } else if (pick.category().contains("HUMOR") || pick.category().contains("ROAST") || pick.category().contains("SLANG")) {
                matchedMood = "smug";
            }
            return new BankMatch(pick.reply(), matchedMood, bestScore);
        }

        // Null when nothing reaches the threshold, including when no entry shares any token with
        // the query.
        return null;
    }
}
