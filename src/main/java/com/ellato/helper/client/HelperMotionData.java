/*
 * Parses the motion JSON lazily into a map of RawVariant objects keyed by lowercased variant name,
 * reading the config-folder override when it is a regular file and the bundled resource otherwise.
 * Every public accessor goes through get(), which parses on first use and then serves the cached
 * map. reload() clears that map and bumps generation, so the next access re-parses and events()
 * stops finding its old cache entries. events() turns ev.* tracks of a flourish into time-sorted
 * Event lists, cached per variant, generation and flourish index.
 */
package com.ellato.helper.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Animation clips loaded from assets/blighted_helper/helper/motion.json, or from an override file
 * in the config folder — timelines of tracks, keyed by variant.
 */
public final class HelperMotionData {

    private HelperMotionData() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/motion");
    private static final String RESOURCE = "/assets/blighted_helper/helper/motion.json";
    private static final String OVERRIDE = "blighted_helper-motion.json";

    static final class RawTrack {
        String c;       // channel name; ev.<name> marks events
        int mode;       // 0 add, 1 set
        float[] keys = new float[0]; // (t, v, easeCode) triples
        int nkeys;
        float[] osc = new float[0];  // (amp, period, phase, gated) quads
        int nosc;
        float wIn = 0.15f, wOut = 0.15f;
        float loop;  // >0 = keys sampled at (age % loop) / loop
        int tb;      // osc time base: 0 = age ticks, 1 = limb-swing phase
    }

    static final class RawClip {
        String name = "";
        float dur = 60f;
        final List<RawTrack> tracks = new ArrayList<>();
    }

    static final class RawVariant {
        RawClip idle, walk, run;
        final List<RawClip> flourish = new ArrayList<>();
    }

    private static Map<String, RawVariant> data;

    /**
     * Whatever load returns, even an empty or partial map after a failed read, stays cached until
     * reload(), so a bad file is not re-read on every call.
     */
    private static synchronized Map<String, RawVariant> get() {
        if (data == null) data = load();
        return data;
    }

    // Reload generation: the event cache keys on it, so events are rebuilt after a reload.
    static volatile int generation = 0;

    /** Drops the parsed clips (next access reloads from the override-or-builtin source). */
    public static synchronized void reload() {
        data = null;
        // events() builds its cache key from generation, so lists built from the old data are no
        // longer looked up after this.
        generation++;
    }

    /** The parsed variant for a key (case-insensitive), or null. */
    static RawVariant variant(String key) {
        // Lowercasing with Locale.ROOT matches how load stores keys, so "Fox" and "fox" resolve to
        // the same variant.
        return get().get(key.toLowerCase(Locale.ROOT));
    }

    public static boolean has(String body) {
        return variant(body) != null;
    }

    /** Flourish count for the variant (0 when unknown). */
    public static int flourishCount(String body) {
        RawVariant v = variant(body);
        return v == null ? 0 : v.flourish.size();
    }

    /** Duration of one flourish in ticks; 60 when unknown. */
    public static int flourishTicks(String body, int i) {
        RawVariant v = variant(body);
        // An out-of-range index falls back to 60, the same as an unknown variant; a dur of 37.5
        // rounds to 38.
        if (v == null || i < 0 || i >= v.flourish.size()) return 60;
        return Math.round(v.flourish.get(i).dur);
    }

    /** A fire-once performance event authored on a {@code ev.<name>} channel. */
    public record Event(String name, float t) {
    }

    private static final Map<String, List<List<Event>>> EVENTS = new HashMap<>();

    /** Fire-once events of one flourish, time-sorted — safe to call per frame (cached). */
    public static synchronized List<Event> events(String body, int flourish) {
        RawVariant v = variant(body);
        if (v == null || flourish < 0 || flourish >= v.flourish.size()) return List.of();
        // Each variant and generation gets one list indexed by flourish; it is padded with nulls
        // below so slots are filled only when first asked for.
        List<List<Event>> per = EVENTS.computeIfAbsent(
                body.toLowerCase(Locale.ROOT) + "#" + generation, k -> new ArrayList<>());
        while (per.size() <= flourish) per.add(null);
        List<Event> evs = per.get(flourish);
        if (evs == null) {
            evs = new ArrayList<>();
            for (RawTrack tr : v.flourish.get(flourish).tracks) {
                // Only channels starting with "ev." produce events, and the stored name keeps that
                // prefix.
                if (!tr.c.startsWith("ev.")) continue;
                for (int i = 0; i < tr.nkeys; i++)
                    if (tr.keys[i * 3 + 1] >= 0.5f) evs.add(new Event(tr.c, tr.keys[i * 3]));
            }
            // List.sort is stable, so events with equal times keep their track and key order.
            evs.sort((e0, e1) -> Float.compare(e0.t(), e1.t()));
            per.set(flourish, evs);
        }
        return evs;
    }

    private static Map<String, RawVariant> load() {
        Map<String, RawVariant> out = new HashMap<>();
        try {
            // A config file overrides the bundled resource.
            Path override = FMLPaths.CONFIGDIR.get().resolve(OVERRIDE);
            Reader r;
            if (Files.isRegularFile(override)) {
                r = Files.newBufferedReader(override, StandardCharsets.UTF_8);
                LOGGER.info("Helper motion from {}", override);
            } else {
                InputStream in = HelperMotionData.class.getResourceAsStream(RESOURCE);
                // With neither the override nor the resource present, an empty map is returned and
                // cached.
                if (in == null) return out;
                r = new InputStreamReader(in, StandardCharsets.UTF_8);
            }
            // Try-with-resources closes whichever reader was opened above.
            try (Reader reader = r) {
                JsonObject root = new Gson().fromJson(reader, JsonObject.class);
                JsonObject variants = root.getAsJsonObject("variants");
                // A root without a "variants" object yields an empty map.
                if (variants == null) return out;
                for (Map.Entry<String, JsonElement> e : variants.entrySet()) {
                    JsonObject body = e.getValue().getAsJsonObject();
                    RawVariant v = new RawVariant();
                    v.idle = clip(body.get("idle"));
                    v.walk = clip(body.get("walk"));
                    v.run = clip(body.get("run"));
                    if (body.has("flourish"))
                        for (JsonElement f : body.getAsJsonArray("flourish")) v.flourish.add(clip(f));
                    // Keys are lowercased here, so two variants differing only in case collapse
                    // into one, and the later one wins.
                    out.put(e.getKey().toLowerCase(Locale.ROOT), v);
                }
            }
        } catch (Exception ex) {
            // Malformed JSON or a track without "c" lands here; variants already put into out are
            // kept and returned.
            LOGGER.warn("Could not read helper motion: {}", ex.toString());
        }
        return out;
    }

    private static RawClip clip(JsonElement el) {
        // A missing or non-object clip entry becomes null, leaving that slot empty.
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        RawClip c = new RawClip();
        if (o.has("name")) c.name = o.get("name").getAsString();
        // Without "dur" the clip keeps the 60-tick default.
        if (o.has("dur")) c.dur = o.get("dur").getAsFloat();
        if (o.has("tracks"))
            for (JsonElement t : o.getAsJsonArray("tracks")) c.tracks.add(track(t.getAsJsonObject()));
        return c;
    }

    private static RawTrack track(JsonObject o) {
        RawTrack t = new RawTrack();
        // "c" is required; its absence throws and aborts the rest of the load.
        t.c = o.get("c").getAsString();
        // Only an "m" of exactly "set" selects mode 1; any other value adds.
        t.mode = o.has("m") && "set".equals(o.get("m").getAsString()) ? 1 : 0;
        if (o.has("k")) {
            JsonArray ks = o.getAsJsonArray("k");
            t.nkeys = ks.size();
            t.keys = new float[t.nkeys * 3];
            for (int i = 0; i < t.nkeys; i++) {
                JsonArray k = ks.get(i).getAsJsonArray();
                t.keys[i * 3] = k.get(0).getAsFloat();
                t.keys[i * 3 + 1] = k.get(1).getAsFloat();
                // A two-element key gets ease code 1, the sine in-out curve.
                t.keys[i * 3 + 2] = k.size() > 2 ? k.get(2).getAsFloat() : 1f; // default sine inOut
            }
        }
        if (o.has("o")) {
            JsonArray os = o.getAsJsonArray("o");
            t.nosc = os.size();
            t.osc = new float[t.nosc * 4];
            for (int i = 0; i < t.nosc; i++) {
                JsonArray s = os.get(i).getAsJsonArray();
                t.osc[i * 4] = s.get(0).getAsFloat();
                t.osc[i * 4 + 1] = s.get(1).getAsFloat();
                t.osc[i * 4 + 2] = s.size() > 2 ? s.get(2).getAsFloat() : 0f;
                // A missing phase defaults to 0 and a missing gate flag to 1, so the oscillator is
                // scaled by the window amount.
                t.osc[i * 4 + 3] = s.size() > 3 ? s.get(3).getAsFloat() : 1f; // gated by default
            }
        }
        if (o.has("in")) t.wIn = o.get("in").getAsFloat();
        if (o.has("out")) t.wOut = o.get("out").getAsFloat();
        if (o.has("loop")) t.loop = o.get("loop").getAsFloat();
        if (o.has("tb")) t.tb = o.get("tb").getAsInt();
        return t;
    }
}
