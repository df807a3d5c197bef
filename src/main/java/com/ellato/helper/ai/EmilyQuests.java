/*
 * Answers player questions about the bundled quest book by loading a JSON index once, building a
 * weighted inverted index with idf scores, and ranking quests against the tokens of a question.
 * `getInstance` loads and builds the shared index the first time it is called. `answer` then tries
 * several replies in turn: a chapter summary when a chapter title is fully named, then the single
 * best-scoring quest above a threshold, and finally, only for explicit quest questions, a count, a
 * chapter list or the opening quest. The index is filled once in `build`, and the public methods
 * only read it after that.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quest-book knowledge for Emily, loaded from the bundled quest index. Every quest
 * is a chapter plus a title, subtitle, description, task list, rewards and
 * dependencies. Lookups run against an inverted index weighted toward quest titles
 * and task objectives.
 *
 * Emily only volunteers general quest guidance when the player asks about quests
 * explicitly. Otherwise this stays quiet unless a single quest scores high, which
 * keeps ordinary chat untouched.
 */
public final class EmilyQuests {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/quests");
    private static final String RESOURCE = "/assets/blighted_helper/ai/quests.json";

    /**
     * Written once under the class lock; `volatile` lets the unlocked fast path in `getInstance`
     * see a fully built index.
     */
    private static volatile EmilyQuests INSTANCE;
    /**
     * Set before the load runs, so a failed load is not retried: later calls return null without
     * touching the resource again.
     */
    private static volatile boolean loadAttempted = false;

    public record Quest(String id, String title, String subtitle, String desc,
                        List<String> tasks, List<String> rewards, List<String> deps,
                        String chapter, boolean root) {}

    /** A retrieval hit, with Emily's mood attached so the reply can carry a feeling. */
    public record Answer(String text, String mood, double confidence) {}

    /**
     * Position in this list is the document id used in `postings` and in the score maps of
     * `answer`.
     */
    private final List<Quest> quests = new ArrayList<>();
    private final List<String> chapterTitles = new ArrayList<>();
    private final Map<String, Quest> byId = new HashMap<>();
    /**
     * Maps a stem to entries of {quest index, weight}. The weight is the highest field weight the
     * stem had in that quest, not a count, so 3 means it appeared in the title.
     */
    private final Map<String, List<int[]>> postings = new HashMap<>();
    private final Map<String, Double> idf = new HashMap<>();

    private static final Pattern WORD = Pattern.compile("[a-z0-9]+");
    private static final Pattern EXPLICIT_QUEST = Pattern.compile(
            ".*\\b(quest|quests|chapter|chapters|objective|objectives|progression)\\b.*");
    private static final Pattern ASK_COUNT = Pattern.compile(".*\\b(how many|number of|count)\\b.*");
    private static final Pattern ASK_CHAPTERS = Pattern.compile(".*\\b(chapters?|categories|sections|tabs)\\b.*");
    /**
     * Besides common words, this drops quest-book vocabulary such as "quest", "reward" and "task",
     * so those words do not add query weight or match every quest. Explicit quest intent is
     * detected separately by `EXPLICIT_QUEST`.
     */
    private static final java.util.Set<String> STOP = new java.util.HashSet<>(java.util.List.of(
            "the", "a", "an", "is", "it", "to", "of", "for", "and", "or", "in", "on", "at",
            "what", "whats", "how", "do", "does", "did", "i", "im", "you", "your", "my", "me",
            "we", "us", "can", "could", "this", "that", "these", "those", "with", "quest",
            "quests", "need", "needs", "needed", "get", "got", "find", "where", "which", "are",
            "there", "be", "want", "wants", "from", "give", "gives", "given", "reward", "rewards",
            "task", "tasks", "chapter", "chapters", "objective", "objectives", "should", "next",
            "first", "start", "starting", "begin", "beginning", "complete", "completed", "unlock",
            "unlocked", "any", "some", "tell", "about", "know", "have", "has", "just", "please",
            "hey", "emily", "help", "make", "making", "craft", "crafting", "recipe", "recipes"));

    private EmilyQuests() {}

    /**
     * Double-checked locking: the first read skips the lock once loading has succeeded, and the
     * second check stops two threads that both saw null from building the index twice.
     */
    @Nullable
    public static EmilyQuests getInstance() {
        EmilyQuests local = INSTANCE;
        if (local != null) return local;
        synchronized (EmilyQuests.class) {
            if (INSTANCE != null) return INSTANCE;
            if (loadAttempted) return null;
            loadAttempted = true;
            INSTANCE = load();
            return INSTANCE;
        }
    }

    /**
     * Returns null when the resource is missing or when anything throws during parsing or
     * building, such as malformed JSON or a root that is not an object. The try-with-resources
     * block closes the stream in every case.
     */
    private static EmilyQuests load() {
        try (InputStream in = EmilyQuests.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LOGGER.warn("Quest index not found at {}", RESOURCE);
                return null;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            EmilyQuests index = new EmilyQuests();
            index.build(root);
            LOGGER.info("Loaded {} quests across {} chapters", index.quests.size(), index.chapterTitles.size());
            return index;
        } catch (Exception e) {
            LOGGER.warn("Failed to load quest index", e);
            return null;
        }
    }

    private void build(JsonObject root) {
        JsonArray chapterArray = root.getAsJsonArray("chapters");
        // A file without a "chapters" array leaves the index empty, and `answer` then always
        // returns null.
        if (chapterArray == null) return;
        for (JsonElement ce : chapterArray) {
            JsonObject co = ce.getAsJsonObject();
            String chapterTitle = optString(co, "title", "Unknown");
            // Each chapter title is recorded even when the chapter has no quest array, so chapter
            // counts can exceed the number of chapters that hold quests.
            chapterTitles.add(chapterTitle);
            JsonArray questArray = co.getAsJsonArray("quests");
            if (questArray == null) continue;
            for (JsonElement qe : questArray) {
                JsonObject qo = qe.getAsJsonObject();
                Quest q = new Quest(
                        optString(qo, "id", ""),
                        optString(qo, "title", "Quest"),
                        optString(qo, "subtitle", ""),
                        optString(qo, "desc", ""),
                        stringList(qo, "tasks"),
                        stringList(qo, "rewards"),
                        stringList(qo, "deps"),
                        chapterTitle,
                        qo.has("root") && qo.get("root").getAsBoolean());
                quests.add(q);
            }
        }

        // Inverted index. Title and task objectives outweigh description prose.
        Map<String, Integer> docFreq = new HashMap<>();
        for (int d = 0; d < quests.size(); d++) {
            Quest q = quests.get(d);
            // Quests that share an id, including the empty default, overwrite each other here, so
            // the last one wins for dependency lookups.
            byId.put(q.id(), q);
            Map<String, Integer> tf = new HashMap<>();
            addTokens(tf, q.title(), 3);
            addTokens(tf, q.chapter(), 1);
            addTokens(tf, q.subtitle(), 1);
            for (String task : q.tasks()) addTokens(tf, task, 2);
            addTokens(tf, q.desc(), 1);

            for (var e : tf.entrySet()) {
                // Each quest adds at most one posting per stem, because `tf` already collapsed
                // repeats.
                postings.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(new int[] { d, e.getValue() });
                docFreq.merge(e.getKey(), 1, Integer::sum);
            }
        }
        // Guarding n against zero keeps the formula defined when there are no quests.
        int n = Math.max(1, quests.size());
        for (var e : docFreq.entrySet()) {
            // BM25-style idf. With 100 quests, a stem found in 1 quest gives log(1 + 99.5/1.5) ≈
            // 4.21. A stem found in all 100 gives about 0.005, which the floor raises to 0.15, so
            // very common stems still count a little.
            double idfv = Math.log(1.0 + (n - e.getValue() + 0.5) / (e.getValue() + 0.5));
            idf.put(e.getKey(), Math.max(0.15, idfv));
        }
    }

    private static void addTokens(Map<String, Integer> tf, String text, int weight) {
        if (text == null || text.isBlank()) return;
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String token = m.group();
            if (token.length() < 2 || STOP.contains(token)) continue;
            String stem = stem(token);
            if (stem.length() < 2) continue;
            // Taking the max instead of summing keeps the strongest field weight. "sword" in both
            // title and description stays 3, not 4.
            tf.merge(stem, weight, Math::max);
        }
    }

    /**
     * The suffix rules are tried in order, and the first match wins. "berries" becomes "berry"
     * through the "ies" rule before the "es" rule can yield "berri"; "boxes" becomes "box",
     * "swords" becomes "sword", "glass" stays, and "crafted" becomes "craft". The length guards
     * keep short words such as "yes" and "bus" intact.
     */
    private static String stem(String token) {
        if (token.length() > 4 && token.endsWith("ies")) return token.substring(0, token.length() - 3) + "y";
        if (token.length() > 4 && token.endsWith("es")) return token.substring(0, token.length() - 2);
        if (token.length() > 3 && token.endsWith("s") && !token.endsWith("ss")) return token.substring(0, token.length() - 1);
        if (token.length() > 5 && token.endsWith("ing")) return token.substring(0, token.length() - 3);
        if (token.length() > 4 && token.endsWith("ed")) return token.substring(0, token.length() - 2);
        return token;
    }

    private static String optString(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    /**
     * List entries may be plain strings or objects with a "text" field. Null entries and objects
     * without text are skipped, and a missing key gives an empty list.
     */
    private static List<String> stringList(JsonObject o, String key) {
        JsonArray arr = o.getAsJsonArray(key);
        if (arr == null) return List.of();
        List<String> out = new ArrayList<>(arr.size());
        for (JsonElement e : arr) {
            if (e.isJsonObject()) {
                JsonElement t = e.getAsJsonObject().get("text");
                if (t != null && !t.isJsonNull()) out.add(t.getAsString());
            } else if (!e.isJsonNull()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Find the quest Emily should answer with, or null to stay quiet. */
    @Nullable
    public Answer answer(String question) {
        if (quests.isEmpty() || question == null || question.isBlank()) return null;
        boolean explicit = EXPLICIT_QUEST.matcher(question).find();

        List<String> qTokens = queryTokens(question);

        // Chapter questions: "what are in the combat chapter", "quests in the house chapter".
        if (ASK_CHAPTERS.matcher(question).find() || question.contains(" in ") || question.contains(" about ")) {
            // Only a chapter whose every title token appears in the question is accepted here.
            // Otherwise scoring continues as if this branch had not run.
            String matched = matchChapter(qTokens);
            if (matched != null) return new Answer(chapterSummary(matched), "calm", 0.82);
        }

        // Score by shared idf weight, normalised by the query's total weight.
        Map<Integer, Double> scores = new LinkedHashMap<>();
        Map<Integer, Boolean> titleHit = new HashMap<>();
        double qMass = 0;
        // Repeated query tokens add their weight each time to both a quest's score and `qMass`, so
        // a ratio stays at most 1 before the title bonus.
        for (String t : qTokens) {
            double w = idf.getOrDefault(t, 0.0);
            // Tokens unknown to the index get weight 0 and are ignored entirely, so they neither
            // match nor lower the normalised score.
            if (w <= 0) continue;
            qMass += w;
            List<int[]> posting = postings.get(t);
            if (posting == null) continue;
            for (int[] p : posting) {
                scores.merge(p[0], w, Double::sum);
                // Weight 3 can only come from the title, because tasks use 2 and other fields use
                // 1.
                if (p[1] >= 3) titleHit.put(p[0], true);
            }
        }

        int bestIdx = -1;
        double bestScore = 0;
        boolean bestTitle = false;
        if (qMass > 0) {
            for (var e : scores.entrySet()) {
                double s = e.getValue() / qMass;
                boolean title = titleHit.getOrDefault(e.getKey(), false);
                double adjusted = s + (title ? 0.12 : 0.0);
                // Strict comparison keeps the earliest-inserted quest on ties. `LinkedHashMap`
                // order follows the order in which quests first received a score.
                if (adjusted > bestScore) {
                    bestScore = adjusted;
                    bestIdx = e.getKey();
                    bestTitle = title;
                }
            }
        }

        // Example with query stems "iron" (idf 2.0) and "pickaxe" (idf 3.0). A quest with
        // "pickaxe" in its title scores 3/5 = 0.6 plus 0.12, giving 0.72, which passes. A quest
        // matching only "iron" in a task scores 0.4 and fails. The same 0.4 match in a title would
        // reach 0.52 and pass the 0.42 title threshold.
        if (bestIdx >= 0 && (bestScore >= 0.6 || (bestTitle && bestScore >= 0.42))) {
            Quest q = quests.get(bestIdx);
            // The 0.72 example gives 0.45 + 0.72 = 1.17, which is capped to 0.95.
            return new Answer(describe(q), moodFor(q), Math.min(0.95, 0.45 + bestScore));
        }

        // No clear winner. Only volunteer guidance if the player asked about quests.
        if (!explicit) return null;
        if (ASK_COUNT.matcher(question).find()) {
            return new Answer("The pack has " + quests.size() + " quests spread over " + chapterTitles.size()
                    + " chapters.", "cheerful", 0.85);
        }
        if (ASK_CHAPTERS.matcher(question).find()) {
            return new Answer("There are " + chapterTitles.size() + " quest chapters: "
                    + joinNatural(chapterTitles) + ".", "calm", 0.80);
        }
        return noGuidance();
    }

    /**
     * Within `answer`, the quest list is never empty here, so a reply is always produced. The null
     * return is reached only on an empty index.
     */
    private Answer noGuidance() {
        Quest root = firstRootQuest();
        if (root != null) {
            return new Answer("The pack opens with \"" + root.title() + "\" in the " + root.chapter()
                    + " chapter. " + describeTasks(root), moodFor(root), 0.62);
        }
        return null;
    }

    /**
     * Falls back to the first quest in file order when no quest is flagged as root.
     */
    private Quest firstRootQuest() {
        for (Quest q : quests) if (q.root()) return q;
        return quests.isEmpty() ? null : quests.get(0);
    }

    /**
     * Words shorter than 3 letters are dropped here, but the index keeps 2-letter words, so those
     * are never matched from a query. The text is lowercased before matching, as the index is.
     */
    private List<String> queryTokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            String t = m.group();
            if (t.length() < 3 || STOP.contains(t)) continue;
            String stem = stem(t);
            if (stem.length() >= 3) tokens.add(stem);
        }
        return tokens;
    }

    /**
     * Used for scored matches. `noGuidance` builds its own lead-in sentence and shares only
     * `describeTasks`.
     */
    private String describe(Quest q) {
        return "\"" + q.title() + "\" is in the " + q.chapter() + " chapter. " + describeTasks(q);
    }

    /**
     * Parts are joined with single spaces only when earlier text exists. Tasks take precedence
     * over the description, which is used only when the task list is empty.
     */
    private String describeTasks(Quest q) {
        StringBuilder sb = new StringBuilder(140);
        if (!q.tasks().isEmpty()) {
            sb.append("It wants ").append(joinNatural(q.tasks())).append('.');
        } else if (!q.desc().isBlank()) {
            sb.append(firstSentence(q.desc()));
        }
        if (!q.rewards().isEmpty()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append("You get ").append(joinNatural(q.rewards())).append('.');
        }
        // Dependencies are named only when there are one or two. Ids missing from `byId` are
        // skipped silently, and nothing is added if none resolve.
        if (!q.deps().isEmpty() && q.deps().size() <= 2) {
            List<String> names = new ArrayList<>();
            for (String depId : q.deps()) {
                Quest dep = byId.get(depId);
                if (dep != null) names.add(dep.title());
            }
            if (!names.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append("It unlocks after ").append(joinNatural(names)).append('.');
            }
        }
        return sb.toString().trim();
    }

    @Nullable
    private String matchChapter(List<String> qTokens) {
        if (qTokens.isEmpty()) return null;
        String best = null;
        double bestCov = 0;
        for (String ct : chapterTitles) {
            List<String> ctToks = queryTokens(ct.toLowerCase(Locale.ROOT));
            if (ctToks.isEmpty()) continue;
            int hit = 0;
            for (String t : ctToks) if (qTokens.contains(t)) hit++;
            double cov = (double) hit / ctToks.size();
            if (cov > bestCov) {
                bestCov = cov;
                best = ct;
            }
        }
        // A coverage of 1.0 means every title token is in the query. Since coverage cannot exceed
        // 1.0, the first fully matched chapter in list order is kept.
        return bestCov >= 1.0 ? best : null;
    }

    /**
     * Counts every quest in the chapter but lists at most four distinct titles in file order. ",
     * and more" appears whenever the total exceeds the number listed, including when titles were
     * repeated.
     */
    private String chapterSummary(String chapter) {
        List<String> titles = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int total = 0;
        for (Quest q : quests) {
            if (!q.chapter().equals(chapter)) continue;
            total++;
            if (titles.size() < 4 && seen.add(q.title())) titles.add(q.title());
        }
        StringBuilder sb = new StringBuilder(160);
        sb.append('"').append(chapter).append("\" has ").append(total).append(" quests.");
        if (!titles.isEmpty()) {
            sb.append(" It starts with ").append(joinNatural(titles));
            if (total > titles.size()) sb.append(", and more");
            sb.append('.');
        }
        return sb.toString();
    }

    private static String moodFor(Quest q) {
        String tag = q.title().toLowerCase(Locale.ROOT);
        if (tag.contains("spell") || tag.contains("weapon") || tag.contains("armor")) return "fierce";
        if (tag.contains("house") || tag.contains("cute") || tag.contains("pet")) return "cheerful";
        return "cheerful";
    }

    /**
     * Requiring the first ". " past index 20 avoids cutting at a short lead-in. The text is then
     * capped at 180 characters: 177 kept plus "...".
     */
    private static String firstSentence(String text) {
        int cut = text.indexOf(". ");
        String s = cut > 20 ? text.substring(0, cut + 1) : text;
        return s.length() > 180 ? s.substring(0, 177) + "..." : s;
    }

    /**
     * Three items give "a, b and c", with no comma before the final "and".
     */
    private static String joinNatural(List<String> items) {
        if (items.isEmpty()) return "";
        if (items.size() == 1) return items.get(0);
        if (items.size() == 2) return items.get(0) + " and " + items.get(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(i == items.size() - 1 ? " and " : ", ");
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    public int questCount() {
        return quests.size();
    }

    /**
     * Returns a read-only view of the live list, which does not change after `build`.
     */
    public List<String> chapterNames() {
        return Collections.unmodifiableList(chapterTitles);
    }
}
