/*
 * Loads the per-variant extra part definitions once and serves them from a static cache: get()
 * parses on first call, and reload() drops the cache so the next get() reads the JSON again.
 * load() picks the config-directory file if it exists, otherwise the bundled resource, and fills a
 * Data with the texture size, the part specs built by parse(), the per-model hidden bones and the
 * per-model bone tweaks. parse() turns each part object into a Spec with its Cubes, using arr() to
 * read fixed-length number arrays.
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data-driven, per-variant extra geometry: cubes attached to a parent bone and shown only on the
 * listed variants.
 *
 * <p>A config file at {@code config/blighted_helper-parts.json} wins; otherwise the bundled
 * default is read. Schema (both files):
 * <pre>
 * {
 *   "tex": [256, 128],
 *   "parts": [
 *     {"name": "cuff_l", "parent": "left_foot", "variants": ["melkens_frostborn"],
 *      "pivot": [x, y, z], "rot": [x, y, z],
 *      "cubes": [ {"box": [x, y, z, w, h, d], "uv": [u, v], "inflate": 0.4, "mirror": true} ] }
 *   ],
 *   "hide": { "gaia": ["rightwing", "leftwing"] },
 *   "tweak": { "angel": { "neck": [x, y, z] } }
 * }
 * </pre>
 * Optional part keys: "follow", "followVisible", "sway" (5 values), "scale", "group", "ang",
 * "hidden" and "phys" ({"p", "z", "g", "gc", "v": [x, z]}).
 */
public final class HelperVariantParts {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/variant_parts");
    private static final String RESOURCE = "/assets/blighted_helper/helper/variant_parts.json";
    /**
     * Resolved against the game's config directory; when that file exists, the bundled resource at
     * RESOURCE is not read at all.
     */
    private static final String OVERRIDE = "blighted_helper-parts.json";

    /**
     * One box of a part: x, y, z, w, h, d come from the six "box" values in that order and u, v
     * from "uv", with missing values read as zero.
     */
    public static final class Cube {
        public float u, v;       // texture offset
        public float x, y, z;    // box origin
        public float w, h, d;    // box size
        public float inflate;
        public boolean mirror;
    }

    public static final class Spec {
        public String name;
        public String parent;
        public final List<String> variants = new ArrayList<>();
        public float px, py, pz;  // pivot
        public float rx, ry, rz;  // rotation
        public final List<Cube> cubes = new ArrayList<>();
        public String follow;
        public boolean followVisible;
        public float[] sway;      // null when the part has no "sway" entry
        /**
         * Stays 1 when "scale" is absent; otherwise only the first number of the "scale" array is
         * kept.
         */
        public float scale = 1f;
        public String group;
        public float ang;
        /**
         * Set when "ang" is present, so an explicit angle of 0 can be told apart from no angle.
         */
        public boolean hasAng;
        public boolean hidden;
        // Values from the optional "phys" block; the defaults apply to keys it leaves out.
        public boolean hasPhys;
        public float physP = 16f, physZ = 0.32f, physG = 1.0f;
        public float physVx, physVz;
        public float physGc;

        /**
         * Exact list lookup against the names parse stored lower-cased, so a caller passing "Gaia"
         * does not match a part listed for "gaia".
         */
        public boolean appliesTo(String variant) {
            return variants.contains(variant);
        }
    }

    /**
     * Result of one load: for anything the file leaves out, or when loading fails early, the lists
     * and maps stay empty and the texture size stays 256 by 128.
     */
    public static final class Data {
        public final List<Spec> parts = new ArrayList<>();
        /**
         * Keyed by lower-cased model name; the bone names are kept as written.
         */
        public final Map<String, List<String>> hide = new HashMap<>();
        /** model -> bone -> {x, y, z}. */
        public final Map<String, Map<String, float[]>> tweak = new HashMap<>();
        /** Every bone name used by any "tweak" entry. */
        public final Set<String> tweakNames = new HashSet<>();
        public int texW = 256;
        public int texH = 128;
    }

    /**
     * Shared by get and reload under the class lock; null means the next get parses again.
     */
    private static Data cached;

    private HelperVariantParts() {}

    /**
     * Synchronized so that two threads calling at once share one load instead of both parsing.
     */
    public static synchronized Data get() {
        if (cached == null) cached = load();
        return cached;
    }

    public static synchronized void reload() {
        cached = null;
    }

    private static Data load() {
        Data data = new Data();
        try {
            Reader reader;
            Path override = FMLPaths.CONFIGDIR.get().resolve(OVERRIDE);
            if (Files.isRegularFile(override)) {
                reader = Files.newBufferedReader(override, StandardCharsets.UTF_8);
                LOGGER.info("Variant parts from {}", override);
            } else {
                InputStream stream = HelperVariantParts.class.getResourceAsStream(RESOURCE);
                // With no override and no bundled file, the empty defaults are returned without
                // logging.
                if (stream == null) return data;
                reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            }
            // Closes whichever reader was chosen, including the config file that was opened before
            // this try.
            try (reader) {
                JsonObject root = new Gson().fromJson(reader, JsonObject.class);
                if (root.has("tex")) {
                    JsonArray tex = root.getAsJsonArray("tex");
                    // Both entries are read, so "tex" needs at least two numbers; a shorter array
                    // throws and the catch skips the rest of the file.
                    data.texW = tex.get(0).getAsInt();
                    data.texH = tex.get(1).getAsInt();
                }
                JsonArray parts = root.getAsJsonArray("parts");
                if (parts != null) {
                    for (JsonElement element : parts) {
                        // A part that fails to parse throws out of the whole loop, so later parts
                        // and the "hide" and "tweak" sections are not read, while parts added
                        // before it are kept.
                        data.parts.add(parse(element.getAsJsonObject()));
                    }
                }
                JsonObject hide = root.getAsJsonObject("hide");
                if (hide != null) {
                    for (Map.Entry<String, JsonElement> entry : hide.entrySet()) {
                        List<String> bones = new ArrayList<>();
                        for (JsonElement bone : entry.getValue().getAsJsonArray()) bones.add(bone.getAsString());
                        data.hide.put(entry.getKey().toLowerCase(Locale.ROOT), bones);
                    }
                }
                JsonObject tweak = root.getAsJsonObject("tweak");
                if (tweak != null) {
                    for (Map.Entry<String, JsonElement> entry : tweak.entrySet()) {
                        Map<String, float[]> bones = new HashMap<>();
                        for (Map.Entry<String, JsonElement> bone : entry.getValue().getAsJsonObject().entrySet()) {
                            JsonArray rot = bone.getValue().getAsJsonArray();
                            bones.put(bone.getKey(), new float[]{
                                    rot.get(0).getAsFloat(), rot.get(1).getAsFloat(), rot.get(2).getAsFloat()});
                            // Collected across all models, so a bone tweaked for any one model is
                            // listed here.
                            data.tweakNames.add(bone.getKey());
                        }
                        data.tweak.put(entry.getKey().toLowerCase(Locale.ROOT), bones);
                    }
                }
            }
        } catch (Exception e) {
            // The partly filled data is still returned and then cached by get until reload is
            // called.
            LOGGER.warn("Could not read variant parts: {}", e.toString());
        }
        return data;
    }

    /**
     * Always returns an array of the requested length: a missing key gives all zeros, a short
     * array is padded with zeros and extra entries are ignored, so "pivot": [1, 2] reads as {1, 2,
     * 0}.
     */
    private static float[] arr(JsonObject object, String key, int length) {
        float[] out = new float[length];
        if (object.has(key)) {
            JsonArray array = object.getAsJsonArray(key);
            for (int i = 0; i < length && i < array.size(); i++) out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    private static Spec parse(JsonObject object) {
        Spec spec = new Spec();
        // A missing "name", "parent", "variants" or "cubes" key throws here or below, which load
        // catches.
        spec.name = object.get("name").getAsString();
        spec.parent = object.get("parent").getAsString();
        for (JsonElement variant : object.getAsJsonArray("variants")) {
            spec.variants.add(variant.getAsString().toLowerCase(Locale.ROOT));
        }
        float[] pivot = arr(object, "pivot", 3);
        float[] rot = arr(object, "rot", 3);
        spec.px = pivot[0];
        spec.py = pivot[1];
        spec.pz = pivot[2];
        spec.rx = rot[0];
        spec.ry = rot[1];
        spec.rz = rot[2];
        if (object.has("follow")) spec.follow = object.get("follow").getAsString();
        if (object.has("followVisible")) spec.followVisible = object.get("followVisible").getAsBoolean();
        // With the key, always five values, zero-padded: [1, 2] gives {1, 2, 0, 0, 0}.
        if (object.has("sway")) spec.sway = arr(object, "sway", 5);
        if (object.has("scale")) spec.scale = arr(object, "scale", 3)[0];
        if (object.has("group")) spec.group = object.get("group").getAsString();
        if (object.has("ang")) {
            spec.ang = object.get("ang").getAsFloat();
            spec.hasAng = true;
        }
        if (object.has("hidden")) spec.hidden = object.get("hidden").getAsBoolean();
        if (object.has("phys")) {
            JsonObject phys = object.getAsJsonObject("phys");
            // hasPhys is set even for an empty block, which then keeps every default: p 16, z
            // 0.32, g 1, gc and v zero.
            spec.hasPhys = true;
            if (phys.has("p")) spec.physP = phys.get("p").getAsFloat();
            if (phys.has("z")) spec.physZ = phys.get("z").getAsFloat();
            if (phys.has("g")) spec.physG = phys.get("g").getAsFloat();
            if (phys.has("gc")) spec.physGc = phys.get("gc").getAsFloat();
            if (phys.has("v")) {
                float[] v = arr(phys, "v", 2);
                spec.physVx = v[0];
                spec.physVz = v[1];
            }
        }
        for (JsonElement cubeElement : object.getAsJsonArray("cubes")) {
            JsonObject cubeObject = cubeElement.getAsJsonObject();
            Cube cube = new Cube();
            float[] uv = arr(cubeObject, "uv", 2);
            float[] box = arr(cubeObject, "box", 6);
            cube.u = uv[0];
            cube.v = uv[1];
            cube.x = box[0];
            cube.y = box[1];
            cube.z = box[2];
            cube.w = box[3];
            cube.h = box[4];
            cube.d = box[5];
            cube.inflate = cubeObject.has("inflate") ? cubeObject.get("inflate").getAsFloat() : 0.0f;
            // mirror is false unless the key is present and true; inflate above defaults to 0.
            cube.mirror = cubeObject.has("mirror") && cubeObject.get("mirror").getAsBoolean();
            spec.cubes.add(cube);
        }
        return spec;
    }
}
