/*
 * Measures her rendered model by counting vertices: frame() parses the HelperSkinRenderer lines of
 * a !frame dump into a count per render type, and drawn() renders her client copy into a capturing
 * VertexConsumer to get every vertex position. Tests pick a variant with choose, change avatar
 * settings or write override files under run/config, reload them, and compare the counts with
 * multiples of 24, one box each. All tests share one game and helper, so each selects the variant
 * it needs and deletes the files it writes, leaving the built-in texture and parts for the next
 * test.
 */
package com.ellato.helper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 19: her avatar as a frame draws it. Every box of the model is 24 vertices: the 24 standard
// bones make 576, wings and tail 5 of them; the variant's extra parts come from variant_parts.json.
class AvatarRenderTest {
    /**
     * Matches a space, then a key up to the first "=" followed by digits, then the digits. For
     * example " eyes[a.png]=696" yields the key "eyes[a.png]" and the count 696.
     */
    private static final Pattern COUNT = Pattern.compile(" (\\S+?)=(\\d+)");

    @BeforeAll
    static void starterScreenOpens() {
        // The starter screen opens 25 ticks after the first login.
        assertTrue(Game.tick(30).contains("[screen] HelperStarterScreen"));
    }

    // Job 19: her variant renders its texture, its extra parts and its glow layer; with dragon
    // parts off the wings, tail and extras are not drawn.
    @Test
    void variantRendersWithAndWithoutDragonParts() throws Exception {
        choose(1, HelperVariant.GAIA);
        String tex = "blighted_helper:textures/entity/xl_gaia";
        Map<String, Integer> drawn = frame();
        // two horns of 2 boxes, tail tip
        assertEquals(696, drawn.get("entity_cutout_no_cull[" + tex + ".png]"), drawn.toString());
        // The glow pass redraws the same model once or (glow above 1) twice.
        int glow = drawn.getOrDefault("eyes[" + tex + "_glow.png]", 0);
        // Accepts exactly 696 or 1392, one or two passes of the full model.
        assertTrue(glow == 696 || glow == 2 * 696, drawn.toString());
        assertTrue(Game.run("/helperavatar dragonparts false").contains("tail off."));
        // 456 is 576 minus the 120 vertices of the five wing and tail boxes, and with the extra
        // parts gone nothing more is added.
        assertEquals(456, frame().get("entity_cutout_no_cull[" + tex + ".png]"));
        Game.run("/helperavatar dragonparts true");
        assertEquals(696, frame().get("entity_cutout_no_cull[" + tex + ".png]"));
    }

    // Settings go to run/config/blighted_helper-avatar.toml; env shading off drops the glow layer.
    @Test
    void envShadingAndSettingsFile() throws Exception {
        choose(1, HelperVariant.GAIA);
        Game.run("/helperavatar envshading false");
        Game.run("/helperavatar dragonparts false");
        assertTrue(Game.run("/helperavatar status").contains("dragonParts=false, envShading=false"));
        // No render type starting with "eyes[" means no glow pass was drawn at all.
        assertFalse(frame().keySet().stream().anyMatch(k -> k.startsWith("eyes[")));
        String toml = Files.readString(Game.runDir().resolve("config/blighted_helper-avatar.toml"));
        assertTrue(toml.contains("dragonParts = false") && toml.contains("envShading = false"), toml);
        Game.run("/helperavatar envshading true");
        Game.run("/helperavatar dragonparts true");
        assertTrue(frame().containsKey("eyes[blighted_helper:textures/entity/xl_gaia_glow.png]"));
    }

    // A skin PNG in the config folder replaces every variant's texture (and its glow) after
    // /helperavatar reload; removing it and reloading brings the variant's texture back.
    @Test
    void customSkinOverridesTheVariantTexture() throws Exception {
        // She is the demon variant here, while the skin file below is named for gaia; the override
        // still applies.
        choose(3, HelperVariant.DEMON);
        Path skin = Game.runDir().resolve("config/blighted_enhancements-emily-gaia.png");
        // A blank 64 by 64 ARGB image is all the file needs to be used as the skin.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skin.toFile());
        assertTrue(Game.run("/helperavatar reload").contains("Reloaded"));
        Map<String, Integer> drawn = frame();
        assertTrue(drawn.keySet().stream().anyMatch(k -> k.startsWith("entity_cutout_no_cull[minecraft:dynamic/blighted_emily_custom_gaia_skin")), drawn.toString());
        // The custom skin is drawn without any glow pass.
        assertFalse(drawn.keySet().stream().anyMatch(k -> k.startsWith("eyes[")), drawn.toString());
        Files.delete(skin);
        Game.run("/helperavatar reload");
        // The demon variant, like gaia, has 696 vertices once her own texture is back.
        assertEquals(696, frame().get("entity_cutout_no_cull[blighted_helper:textures/entity/xl_demon.png]"));
    }

    // config/blighted_helper-parts.json replaces the built-in parts on /helperavatar reloadparts;
    // variant names match in any case, and a broken part ends the load keeping the parts before it.
    @Test
    void partsOverrideFileReloads() throws Exception {
        choose(1, HelperVariant.GAIA);
        Path parts = Game.runDir().resolve("config/blighted_helper-parts.json");
        // crest has two cubes for GAIA, so it adds 48 vertices; fin names only the demon variant
        // and is not drawn on gaia; broken has no parent and no cubes, which ends the load before
        // "after".
        Files.writeString(parts, """
                {"tex": [256, 128], "parts": [
                  {"name": "crest", "parent": "head", "variants": ["GAIA"], "pivot": [0, -8, 0],
                   "cubes": [{"box": [-1, -4, -1, 2, 4, 2], "uv": [0, 0]}, {"box": [-2, -2, 0, 4, 1, 1], "uv": [8, 0]}]},
                  {"name": "fin", "parent": "head", "variants": ["demon"],
                   "cubes": [{"box": [0, 0, 0, 1, 1, 1], "uv": [0, 8]}]},
                  {"name": "broken", "variants": ["gaia"], "cubes": []},
                  {"name": "after", "parent": "head", "variants": ["gaia"],
                   "cubes": [{"box": [0, 0, 0, 1, 1, 1], "uv": [0, 8]}]}
                ]}""");
        assertTrue(Game.run("/helperavatar reloadparts").contains("Reloaded the variant parts"));
        // 576 + the two crest boxes; the built-in horns and tail tip are gone, "after" never loads.
        assertEquals(624, frame().get("entity_cutout_no_cull[blighted_helper:textures/entity/xl_gaia.png]"));
        Files.delete(parts);
        Game.run("/helperavatar reloadparts");
        // With the override file gone, the reload brings back the built-in horns and tail tip: 696
        // again.
        assertEquals(696, frame().get("entity_cutout_no_cull[blighted_helper:textures/entity/xl_gaia.png]"));
    }

    // Job 19: the parts file's "hide" and "tweak" entries for the variant drawn hide and
    // move her bones, named as the model names them.
    @Test
    void partsFileHidesAndMovesBones() throws Exception {
        choose(1, HelperVariant.GAIA);
        Path parts = Game.runDir().resolve("config/blighted_helper-parts.json");
        // An empty object still replaces the built-in parts with none, so the baseline is the
        // standard bones alone and only the tweak differs in the next measurement.
        Files.writeString(parts, "{}");
        Game.run("/helperavatar reloadparts");
        float top = top(drawn().get(BODY));
        // Hides one bone (rightwing, a single 24-vertex box) and offsets the head by -16 on y,
        // which the assertion below expects to raise her top by one block times her scale.
        Files.writeString(parts, "{\"hide\": {\"gaia\": [\"rightwing\"]}, \"tweak\": {\"gaia\": {\"head\": [0, -16, 0]}}}");
        Game.run("/helperavatar reloadparts");
        List<Vector3f> body = drawn().get(BODY);
        // 552 vertices: the 576 of the standard bones minus the hidden wing's box.
        assertEquals(576 - 24, body.size());
        // Her head, the top of her, is drawn a block (at her size) higher.
        assertEquals(top + Game.helper().getScale(), top(body), 0.05F);
        // Removing the file and reloading restores the built-in parts for the tests that follow.
        Files.delete(parts);
        Game.run("/helperavatar reloadparts");
    }

    // Job 19: a block in her head slot is drawn where her head is.
    @Test
    void headSlotBlockSitsOnHerHead() {
        choose(1, HelperVariant.GAIA);
        Game.helper().setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.STONE));
        Game.tick(1); // her client copy gets it
        Map<String, List<Vector3f>> drawn = drawn();
        List<Vector3f> body = drawn.get(BODY);
        // The stone item's first 24 vertices form its block, and their centre is compared with her
        // boxes.
        Vector3f block = centre(drawn.get("entity_cutout[minecraft:textures/item/stone.png]"), 0);
        // The block is centred on her head box, one of the boxes of 24 vertices she is drawn with.
        boolean onABox = false;
        // Walks her vertices one box of 24 at a time; any box whose centre lies within 0.001 of
        // the block's centre counts as her head.
        for (int i = 0; i < body.size(); i += 24) onABox |= centre(body, i).distance(block) < 0.001F;
        assertTrue(onABox, block.toString());
    }

    // The variant's motion clips drive the rig: the jester's first flourish shows her bell for
    // its length, then hides it again.
    @Test
    void idleFlourishClipShowsTheJestersBell() {
        choose(4, HelperVariant.JESTER);
        // A flourish plays only while she stands still.
        Game.run("/hp stay");
        Game.tick(20);
        String tex = "entity_cutout_no_cull[blighted_helper:textures/entity/xl_jester.png]";
        // 672 is 576 plus four boxes; with the bell out one more box makes 696.
        assertEquals(672, frame().get(tex));
        assertTrue(Game.run("/helperavatar idle 0").contains("Started idle flourish 0 on 1 helper(s)."));
        // Her pose eases frame by frame, so she is watched every tick as the game draws her.
        assertEquals(696, watch(15).get(tex), "bell out during the flourish");
        assertEquals(672, watch(60).get(tex), "bell hidden after it");
        // Job 20: R anim idle sends the same flourish from the server to her client copy.
        Game.run("/hp anim idle 0");
        assertEquals(696, watch(15).get(tex), "bell out after R anim idle");
    }

    /** Picks a card on the starter screen (opened with R choose) and waits for her to arrive. */
    private static void choose(int key, HelperVariant variant) {
        HelperEntity now = Game.helper();
        // Skips the screen when she already has the variant, so repeated calls do not pick her
        // again.
        if (now != null && now.getVariant() == variant) return;
        // Clears the cooldown before the starter screen is reopened.
        Game.run("/hp resetcooldown");
        Game.run("/hp choose");
        // The number key picks a card on the screen and enter confirms it; twenty ticks later she
        // must have that variant.
        Game.run("!key " + key);
        Game.run("!key enter");
        Game.tick(20);
        assertEquals(variant, Game.helper().getVariant());
    }

    /** A frame every tick for n ticks; returns the last. */
    private static Map<String, Integer> watch(int n) {
        Map<String, Integer> last = frame();
        // Renders n frames in all, the first plus n - 1 more, and returns only the last; n of 1 or
        // less still renders one.
        for (int i = 1; i < n; i++) last = frame();
        return last;
    }

    /**
     * This key is gaia's texture, so drawn().get(BODY) finds her body only while gaia is the
     * variant chosen.
     */
    private static final String BODY = "entity_cutout_no_cull[blighted_helper:textures/entity/xl_gaia.png]";

    /** Her client copy drawn once as a frame draws her: where each vertex went, per render type. */
    private static Map<String, List<Vector3f>> drawn() {
        Map<String, List<Vector3f>> out = new LinkedHashMap<>();
        // The client level's entity with the server helper's id is her client copy.
        Entity her = Minecraft.getInstance().level.getEntity(Game.helper().getId());
        // Renders her with a buffer source that gives every render type a capturing consumer;
        // positions are recorded as passed to addVertex, keyed by the type's string, and colour,
        // UV, light and normal are discarded.
        Minecraft.getInstance().getEntityRenderDispatcher().render(her, 0, 0, 0, her.getYRot(), 1.0F, new PoseStack(), type -> new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) {
                out.computeIfAbsent(type.toString(), k -> new ArrayList<>()).add(new Vector3f(x, y, z));
                return this;
            }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }, 0);
        return out;
    }

    private static float top(List<Vector3f> vertices) {
        // The highest y among the vertices; an empty list throws.
        return (float) vertices.stream().mapToDouble(v -> v.y).max().orElseThrow();
    }

    /** The centre of the box of 24 vertices that starts at from. */
    private static Vector3f centre(List<Vector3f> vertices, int from) {
        Vector3f sum = new Vector3f();
        // Reads the 24 vertices starting at from, so from + 24 must be within the list.
        for (int i = from; i < from + 24; i++) sum.add(vertices.get(i));
        return sum.div(24);
    }

    /** One frame: vertices per render type drawn for her. */
    private static Map<String, Integer> frame() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String line : Game.run("!frame").split("\n")) {
            // Only lines for her renderer, indented by two spaces, are counted; a key repeated
            // later overwrites the earlier count.
            if (!line.startsWith("  HelperSkinRenderer ")) continue;
            Matcher m = COUNT.matcher(line);
            while (m.find()) out.put(m.group(1), Integer.parseInt(m.group(2)));
        }
        return out;
    }
}
