/*
 * Builds a client-side picker screen from a compound tag of player state (summon flag, active
 * variant id, per-variant profiles, cooldowns), where the user browses the variants, renames one
 * and then chooses, summons or unsummons it. Each frame, render derives every animation from clock
 * time: a colour and slide crossfade from prevSel to sel keyed on switchAt, the stage spin, eased
 * stat bars and burst particles. It then draws backdrop, stage entity, panels, name, button and
 * strip in that order. Every selection change goes through select, which commits the pending name
 * first. confirm checks cooldowns counted from openedAt, sends a payload and sets closing, after
 * which tick closes the screen about 560 ms later.
 */
package com.ellato.helper.client.starter;

import com.ellato.helper.HelperEntities;
import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperStats;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.network.HelperPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Full-screen starter picker with an animated backdrop, orbit rings under the stage,
 * real entity previews, stat and perk panels and a bottom strip of variants.
 *
 * The stage preview is a real {@link HelperEntity} for the selected variant.
 */
public class HelperStarterScreen extends Screen {
    /**
     * Index order here is the index space shared by names, levels, initialized, dummies, ratings,
     * the strip card positions and the number keys 1 to 4.
     */
    private final HelperVariant[] variants = { HelperVariant.GAIA, HelperVariant.ANGEL, HelperVariant.DEMON, HelperVariant.JESTER };

    private static final String[] ROLES = { "Frontline Tank", "Radiant Healer", "Hellfire Mage", "Chaos Trickster" };

    /** Presentation order is {@link HelperStats#LABELS}. */
    private static final String[] APT_LABELS = HelperStats.LABELS;

    /** The base five-apt rating of every variant, computed lazily. */
    private final int[][] ratings = new int[variants.length][];

    /**
     * Plain RGB with no alpha byte; every draw call adds alpha through argb.
     */
    private static final int WHITE = 0xFFFFFF;

    /** Subdued body text that sits between white headlines and the dark backdrop. */
    private static final int DIM = 0x9C93B4;

    /**
     * Together with activeVariant this decides whether the selected variant is the live one, which
     * turns the button into UNSUMMON.
     */
    private final boolean isSummoned;

    /**
     * Holds a variant id that is compared against v.id, not an index into variants; defaults to 0
     * when the key is absent.
     */
    private final int activeVariant;

    /**
     * Per-variant sub-tags keyed "variant_" plus the variant id; read only in the constructor.
     */
    private final CompoundTag profiles;

    /**
     * Remaining cooldown in game ticks at open time; converted at 50 ms per tick and counted down
     * against openedAt, never refreshed while the screen is open.
     */
    private final long summonCooldownTicks;

    private final long chooseCooldownTicks;

    /**
     * Only when this is set does the choose cooldown count; getRemainingChooseSec returns 0
     * otherwise.
     */
    private final boolean hasChosenStarter;

    /**
     * Edited names live here per variant until confirm sends the selected one with the
     * ChooseStarter payload.
     */
    private final String[] names = new String[variants.length];

    /**
     * Never below 1, because the constructor clamps stored values.
     */
    private final int[] levels = new int[variants.length];

    /**
     * Decides between the SUMMON and CHOOSE labels and between the bonded and not-bonded status
     * lines.
     */
    private final boolean[] initialized = new boolean[variants.length];

    /** One persistent client-side preview entity per variant. Null until the level exists. */
    private final HelperEntity[] dummies = new HelperEntity[variants.length];

    /** Eased display values for the animated stat bars. */
    private final float[] aptShown = new float[5];

    /** Burst particles. */
    private static final class Mote {
        /**
         * Position in pixels, velocity in pixels per second, remaining and starting life in
         * seconds, square size of 1 or 2 pixels, and an RGB colour without alpha.
         */
        float x; float y; float vx; float vy; float life; float max; float size; int rgb;
    }
    /**
     * Filled by spawnBurst, and advanced and culled once per frame in render.
     */
    private final List<Mote> bursts = new ArrayList<>();
    /**
     * Shared by name rolls and burst motes.
     */
    private final Random random = new Random();

    /**
     * Created in init and hidden unless focused; render places it over the drawn name while
     * editing and always reads it without a null check, so init must run before the first frame.
     */
    private EditBox nameBox;

    /**
     * Current index into variants; starts at 0 unless the constructor finds the active variant.
     */
    private int sel;

    /**
     * Source of the colour crossfade; equals sel until the first switch.
     */
    private int prevSel;

    /** Which way the incoming preview slides in from: +1 = from the right, -1 = from the left. */
    private int slideDir = 1;

    /** Timestamp (ms) of the last selection change, for the switch animations. */
    private long switchAt = -10_000L;

    /**
     * Stage rotation in degrees; advances 26 degrees per second unless dragging or paused.
     */
    private float spin;
    /**
     * Absolute Util.getMillis timestamp, not relative to openedAt; select resets it to 0 so
     * auto-spin resumes immediately.
     */
    private long spinPausedUntil;
    /**
     * Set only by a left click in the stage region, cleared on the next release.
     */
    private boolean dragging;

    /**
     * Time origin for now(), every entrance animation and both cooldown countdowns.
     */
    private final long openedAt = Util.getMillis();
    /**
     * Previous frame time, used to compute dt for the spin, stat bars and particles.
     */
    private long lastFrame = openedAt;

    /**
     * Once set, every click and key is swallowed, render draws the white-out and tick closes the
     * screen.
     */
    private boolean closing;
    private long confirmAt;

    /**
     * With four variants the strip spans 4 * 30 + 3 * 10 = 150 px.
     */
    private static final int CARD_W = 30;
    private static final int CARD_GAP = 10;

    /**
     * An empty tag yields the defaults: not summoned, active id 0, no profiles, zero cooldowns,
     * level 1 and a random name for every variant.
     */
    public HelperStarterScreen() {
        this(new CompoundTag());
    }

    /**
     * Null data is replaced with an empty tag; the tag getters return false, 0 or an empty
     * compound for missing keys, so any missing field falls back to a neutral value.
     */
    public HelperStarterScreen(CompoundTag data) {
        super(Component.literal("Companion Sanctuary"));
        CompoundTag safeData = data != null ? data : new CompoundTag();
        this.isSummoned = safeData.getBoolean("isSummoned");
        this.activeVariant = safeData.contains("activeVariant") ? safeData.getInt("activeVariant") : 0;
        this.profiles = safeData.getCompound("profiles");
        this.summonCooldownTicks = safeData.getLong("summonCooldownRemaining");
        this.chooseCooldownTicks = safeData.getLong("chooseCooldownRemaining");
        this.hasChosenStarter = safeData.getBoolean("hasChosenStarter");

        for (int i = 0; i < variants.length; i++) {
            HelperVariant v = variants[i];
            String key = "variant_" + v.id;
            // A variant without a profile entry stays uninitialized at level 1 with a random name.
            if (profiles.contains(key)) {
                CompoundTag p = profiles.getCompound(key);
                initialized[i] = p.getBoolean("initialized");
                // A stored level of 0 or a missing level shows as 1.
                levels[i] = Math.max(1, p.getInt("level"));
                String n = p.getString("name");
                // A blank stored name is replaced by a fresh random name rather than shown empty.
                names[i] = n == null || n.isBlank() ? v.getRandomName() : n;
            } else {
                levels[i] = 1;
                names[i] = v.getRandomName();
            }
            // When summoned, the screen opens on the active variant; if no variant matches the id,
            // sel stays at 0.
            if (isSummoned && v.id == activeVariant) sel = i;
        }
        // Starting prevSel equal to sel means the first crossfade has the same colour at both
        // ends.
        prevSel = sel;
        // Bars start empty so they grow toward the ratings as the screen opens.
        for (int k = 0; k < 5; k++) aptShown[k] = 0;
    }

    @Override
    protected void init() {
        super.init();
        clearWidgets();
        // On a resize the box already exists and its in-progress text carries over; on the first
        // call the stored name for sel is used.
        String carry = nameBox != null ? nameBox.getValue() : names[sel];

        nameBox = new EditBox(font, 0, 0, 90, 14, Component.literal("Name"));
        nameBox.setMaxLength(16);
        nameBox.setBordered(false);
        nameBox.setTextColor(WHITE);
        nameBox.setValue(carry);
        // Stays hidden until the name is clicked; render recomputes visibility from focus every
        // frame.
        nameBox.visible = false;
        addRenderableWidget(nameBox);

        // Preview entities are only built once a client level exists, and each one persists across
        // re-inits; without a level the stage and cards simply draw no entity.
        if (minecraft != null && minecraft.level != null) {
            for (int i = 0; i < variants.length; i++) {
                if (dummies[i] == null) {
                    HelperEntity dummy = new HelperEntity(HelperEntities.HELPER.get(), minecraft.level);
                    dummy.setVariant(variants[i]);
                    // Resets the scale attribute's base value to 1.0 when the attribute is
                    // present, so the preview's size depends only on the GUI scale passed to
                    // drawEntity.
                    if (dummy.getAttribute(Attributes.SCALE) != null) dummy.getAttribute(Attributes.SCALE).setBaseValue(1.0D);
                    dummies[i] = dummy;
                }
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: render() paints the whole backdrop in one pass.
    }

    /**
     * Returning false keeps a single-player game running while the picker is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Preview entities are not ticked by a world, so their tick counter is advanced here to
        // keep anything keyed on tickCount animating.
        for (HelperEntity dummy : dummies) if (dummy != null) dummy.tickCount++;
        // Waits 560 ms after confirm, slightly longer than the 520 ms white-out drawn in render,
        // before closing.
        if (closing && Util.getMillis() - confirmAt > 560L) onClose();
    }

    /**
     * Computes a variant's ratings on first request and caches them, so render's per-frame calls
     * reuse the array.
     */
    private int[] ratingsOf(int i) {
        if (ratings[i] == null) ratings[i] = HelperStats.ratings(variants[i]);
        return ratings[i];
    }

    // ---------------------------------------------------------------
    //  Time + color helpers
    // ---------------------------------------------------------------

    /** Milliseconds since the menu opened. This is what makes everything enter together instead of snapping in. */
    private long now() {
        return Util.getMillis() - openedAt;
    }

    private static float clamp01(float v) {
        return Mth.clamp(v, 0.0F, 1.0F);
    }

    /** Smooth ease-out cubic for entrance motion. */
    private static float easeOut(float t) {
        t = clamp01(t);
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /** Fade-in progress for an element that starts appearing at {@code delayMs}. */
    private float appear(long delayMs, long durationMs) {
        return easeOut((now() - delayMs) / (float) durationMs);
    }

    /**
     * Alpha 0.5 becomes 127 in the top byte; values outside 0..1 are clamped to 0 or 255.
     */
    private static int argb(int rgb, float alpha) {
        return (Mth.clamp((int) (alpha * 255F), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Per-channel linear blend with t clamped; mixing black and white at 0.5 gives 0x7F7F7F,
     * because 127.5 truncates to 127.
     */
    private static int mix(int a, int b, float t) {
        t = clamp01(t);
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Fractional part that is always in 0..1, so frac(-0.25) is 0.75; the rising motes rely on
     * this to wrap.
     */
    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    // ---------------------------------------------------------------
    //  Text helpers
    // ---------------------------------------------------------------

    private void text(GuiGraphics g, String s, float x, float y, int rgb, float alpha, float scale, boolean shadow) {
        if (alpha < 0.04F) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, s, 0, 0, argb(rgb, alpha), shadow);
        g.pose().popPose();
    }

    private void textCentered(GuiGraphics g, String s, float cx, float y, int rgb, float alpha, float scale, boolean shadow) {
        // Uses the scaled width so centring still holds at scales other than 1.
        float w = font.width(s) * scale;
        text(g, s, cx - w / 2.0F, y, rgb, alpha, scale, shadow);
    }

    /** Advance width of a string with {@code spacing} px added between every glyph. */
    private float spacedWidth(String s, float spacing) {
        float w = 0.0F;
        for (int i = 0; i < s.length(); i++) w += font.width(String.valueOf(s.charAt(i))) + spacing;
        return w - spacing;
    }

    /**
     * Draws one glyph at a time at truncated pixel positions; any shimmerX of -999 or below turns
     * the shimmer off, which is why callers pass -9999.
     */
    private void spaced(GuiGraphics g, String s, float x, float y, int rgb, float alpha, float spacing, float shimmerX) {
        float cx = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            int w = font.width(ch);
            int color = rgb;
            if (shimmerX > -999.0F) {
                // A glyph whose centre lies 13 px from shimmerX gets near = 0.5 and is blended
                // 42.5% toward white; beyond 26 px it keeps its own colour.
                float near = clamp01(1.0F - Math.abs(cx + w / 2.0F - shimmerX) / 26.0F);
                color = mix(rgb, WHITE, near * 0.85F);
            }
            if (alpha >= 0.04F) g.drawString(font, ch, (int) cx, (int) y, argb(color, alpha), false);
            cx += w + spacing;
        }
    }

    private void spacedCentered(GuiGraphics g, String s, float cx, float y, int rgb, float alpha, float spacing, float shimmerX) {
        spaced(g, s, cx - spacedWidth(s, spacing) / 2.0F, y, rgb, alpha, spacing, shimmerX);
    }

    /** Wraps description text into at most {@code maxLines} lines, ellipsizing the last. */
    private List<FormattedCharSequence> wrap(String value, int width, int maxLines) {
        // Requires maxLines of at least 1, because the ellipsis step reads index maxLines - 1;
        // callers pass 5 and 2.
        List<FormattedCharSequence> all = font.split(Component.literal(value), width);
        if (all.size() <= maxLines) return new ArrayList<>(all);
        List<FormattedCharSequence> clipped = new ArrayList<>(all.subList(0, maxLines));
        // Rebuild the final kept line with an ellipsis that actually fits.
        List<FormattedCharSequence> lineWidth = font.split(Component.literal(value), width);
        StringBuilder last = new StringBuilder();
        // Reads the last kept line back out as code points, since the split result is a visual
        // sequence rather than a String.
        lineWidth.get(maxLines - 1).accept((i, s, cp) -> {
            last.appendCodePoint(cp);
            return true;
        });
        // Characters are dropped from the end until the text plus "..." fits the width; if nothing
        // fits, the line becomes just "...".
        String trimmed = last.toString().trim();
        while (!trimmed.isEmpty() && font.width(trimmed + "...") > width) trimmed = trimmed.substring(0, trimmed.length() - 1);
        clipped.set(maxLines - 1, Component.literal(trimmed + "...").getVisualOrderText());
        return clipped;
    }

    // ---------------------------------------------------------------
    //  Drawing primitives
    // ---------------------------------------------------------------

    /** A soft, glowing ellipse. Built from nested translucent layers so it reads as light, not a filled disc. */
    private void glow(GuiGraphics g, float cx, float cy, float rx, float ry, int rgb, float alpha) {
        // Twelve concentric ellipses, each smaller by 1/12 of the radius, are drawn on top of one
        // another, so the centre gathers the most alpha (about 0.9 * alpha where all layers
        // overlap) and the rim the least.
        int layers = 12;
        for (int layer = 0; layer < layers; layer++) {
            float shrink = 1.0F - (float) layer / layers;
            float ly = ry * shrink;
            float lx = rx * shrink;
            int a = argb(rgb, (alpha / layers) * 0.9F);
            // Draws 2 px rows, each half-width taken from the ellipse equation; at dy = ly / 2 the
            // half-width is about 0.866 of lx.
            for (float dy = -ly; dy < ly; dy += 2.0F) {
                float t = dy / ly;
                float w = lx * (float) Math.sqrt(Math.max(0.0F, 1.0F - t * t));
                g.fill((int) (cx - w), (int) (cy + dy), (int) (cx + w), (int) (cy + dy) + 2, a);
            }
        }
    }

    /** A dotted orbital ring, bright where it passes the "front" so it visibly rotates. */
    private void ring(GuiGraphics g, float cx, float cy, float rx, float ry, int rgb, float alpha, float spin) {
        // At least 120 dots, more on wide rings; at a unit of 2 the 92 px outer ring gets 460
        // dots.
        int dashes = (int) Math.max(120.0F, rx * 5.0F);
        for (int i = 0; i < dashes; i++) {
            float angle = (float) (i * Math.PI * 2.0 / dashes);
            float px = cx + (float) Math.cos(angle) * rx;
            float py = cy + (float) Math.sin(angle) * ry;
            // spin is subtracted from the angle before the degree conversion, so it is in radians
            // here; dots within 70 degrees of it brighten toward white and grow more opaque.
            float front01 = clamp01(1.0F - Math.abs(Mth.wrapDegrees((float) Math.toDegrees(angle - spin))) / 70.0F);
            int c = mix(rgb, WHITE, front01 * 0.7F);
            g.fill((int) px, (int) py, (int) px + 1, (int) py + 1, argb(c, alpha * (0.35F + 0.65F * front01)));
        }
    }

    /** Chevron arrow pointing left or right, built from pixel steps. */
    private void chevron(GuiGraphics g, int cx, int cy, int dir, int size, int rgb, float alpha) {
        // Draws size + 1 pairs of 2 px steps mirrored about cy; for dir < 0 the middle row sits at
        // cx - size and the arms move right as they spread, so the tip points left.
        int color = argb(rgb, alpha);
        for (int i = 0; i <= size; i++) {
            int x = dir < 0 ? cx - size + i : cx + size - i;
            g.fill(x, cy - i, x + 2, cy - i + 1, color);
            g.fill(x, cy + i, x + 2, cy + i + 1, color);
        }
    }

    /**
     * Each mote gets 0.35 to 1.35 times speed in a random direction, vertical speed scaled by 0.7
     * and biased upward by a quarter of speed, and 0.7 to 1.4 s of life; about one in four is 2 px
     * and about half are tinted toward white.
     */
    private void spawnBurst(float x, float y, int rgb, int count, float speed) {
        for (int i = 0; i < count; i++) {
            Mote m = new Mote();
            double angle = random.nextDouble() * Math.PI * 2.0;
            float s = speed * (0.35F + random.nextFloat());
            m.x = x;
            m.y = y;
            m.vx = (float) Math.cos(angle) * s;
            m.vy = (float) Math.sin(angle) * s * 0.7F - speed * 0.25F;
            m.max = m.life = 0.7F + random.nextFloat() * 0.7F;
            m.size = random.nextInt(4) == 0 ? 2.0F : 1.0F;
            m.rgb = random.nextBoolean() ? rgb : mix(rgb, WHITE, 0.6F);
            bursts.add(m);
        }
    }

    // ---------------------------------------------------------------
    //  Layout
    // ---------------------------------------------------------------

    private float unit() {
        // Layout scale factor: a 480 px tall screen gives 2, so offsets written for a 240 px
        // height scale with the window.
        return height / 240.0F;
    }

    private float stageX() {
        return width / 2.0F;
    }

    private float feetY() {
        return height * 0.55F;
    }

    /**
     * Fixed pixel offset from the bottom, so the strip does not scale with unit().
     */
    private int stripTop() {
        return height - 68;
    }

    private int stripLeft() {
        int total = variants.length * CARD_W + (variants.length - 1) * CARD_GAP;
        // Centres the card row; for example width 400 gives (400 - 150) / 2 = 125.
        return (width - total) / 2;
    }

    private int panelW() {
        // 27% of the width, clamped to 96..132 px; width 427 gives 115.
        return Mth.clamp((int) (width * 0.27F), 96, 132);
    }

    private int leftX() {
        // Places the left panel 19% of the width left of centre, then a panel width further, but
        // never closer than 14 px to the edge; width 427 gives 17.
        return Math.max(14, (int) (width * 0.5F - width * 0.19F - panelW()));
    }

    private int rightX() {
        // Mirrors the left panel, so width 427 gives 427 - 17 - 115 = 295.
        return width - leftX() - panelW();
    }

    private int panelY() {
        return (int) (height * 0.22F);
    }

    private int btnW() {
        return 116;
    }

    private int btnY() {
        // The button sits 20 px under the name's top edge; the name sits 14 px under the stage
        // feet.
        return (int) (nameY() + 20.0F);
    }

    private int btnX() {
        return (int) (stageX() - btnW() / 2.0F);
    }

    private float nameScale() {
        return 1.5F;
    }

    private float nameY() {
        return feetY() + 14.0F;
    }

    // ---------------------------------------------------------------
    //  Selection + name editing
    // ---------------------------------------------------------------

    private void commitName() {
        if (nameBox == null) return;
        String trimmed = nameBox.getValue().trim();
        names[sel] = trimmed.isEmpty() ? variants[sel].getRandomName(random) : trimmed;
        nameBox.setValue(names[sel]);
    }

    private void select(int index, boolean sound) {
        // floorMod wraps both ways, so -1 becomes the last index; re-selecting the current variant
        // returns early with no sound, burst or name commit.
        int wrapped = Math.floorMod(index, variants.length);
        if (wrapped == sel) return;
        // Commits before sel changes so the typed text is saved under the variant it was typed
        // for.
        commitName();
        blurName();
        prevSel = sel;

        int from = sel;
        int to = wrapped;
        // Take the shortest way around the ring so the slide matches the click direction.
        int forward = Math.floorMod(to - from, variants.length);
        slideDir = forward <= variants.length / 2 ? 1 : -1;

        sel = wrapped;
        nameBox.setValue(names[sel]);
        // Restarts every switch animation keyed on switchAt, and zeroes the spin and pause so the
        // new preview faces front and auto-spin resumes at once.
        switchAt = now();
        spin = 0.0F;
        spinPausedUntil = 0L;

        spawnBurst(stageX(), feetY() - height * 0.2F, variants[sel].glowColor, 26, 70.0F * unit());

        if (sound && minecraft != null) {
            // Pitch rises by 0.08 with each index, so each variant chimes at its own pitch.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.3F + sel * 0.08F, 0.7F));
        }
    }

    private void blurName() {
        // Clears both the widget's focus and the screen's focused child; render hides the box on
        // the next frame.
        if (nameBox != null && nameBox.isFocused()) {
            nameBox.setFocused(false);
            setFocused(null);
        }
    }

    private long getRemainingSummonSec() {
        // Rounds up to whole seconds: 100 ticks is 5000 ms, and at 1200 ms elapsed (3800 + 999) /
        // 1000 gives 4.
        long elapsedMs = Util.getMillis() - openedAt;
        long cooldownMs = summonCooldownTicks * 50L;
        if (elapsedMs >= cooldownMs) return 0L;
        return (cooldownMs - elapsedMs + 999L) / 1000L;
    }

    private long getRemainingChooseSec() {
        if (!hasChosenStarter) return 0L;
        long elapsedMs = Util.getMillis() - openedAt;
        long cooldownMs = chooseCooldownTicks * 50L;
        if (elapsedMs >= cooldownMs) return 0L;
        return (cooldownMs - elapsedMs + 999L) / 1000L;
    }

    private void confirm() {
        // A second confirm during the closing animation is ignored, so at most one payload is sent
        // per screen.
        if (closing) return;
        // Commits first so the payload carries the trimmed or freshly rolled name rather than a
        // blank entry.
        commitName();
        HelperVariant v = variants[sel];
        boolean active = isSummoned && v.id == activeVariant;

        long summonRemaining = getRemainingSummonSec();
        long chooseRemaining = getRemainingChooseSec();

        // Unsummoning waits only on the summon cooldown; choosing or summoning any other variant
        // waits on the summon cooldown and, once a starter has been chosen, also on the choose
        // cooldown.
        boolean locked = active
                ? summonRemaining > 0
                : (hasChosenStarter ? chooseRemaining > 0 || summonRemaining > 0 : summonRemaining > 0);

        // A locked press plays a refusal sound and leaves the screen open without sending
        // anything.
        if (locked) {
            if (minecraft != null) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1.0F));
            }
            return;
        }

        if (!active) {
            PacketDistributor.sendToServer(new HelperPayloads.ChooseStarter(v.id, names[sel]));
            if (minecraft != null) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.0F));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_ACTIVATE, 1.4F, 0.6F));
            }
        } else {
            PacketDistributor.sendToServer(new HelperPayloads.UnsummonCompanion());
            if (minecraft != null) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ENDER_EYE_DEATH, 1.2F));
            }
        }
        // Only reached after a payload is sent; from here tick closes the screen and render draws
        // the white-out.
        closing = true;
        confirmAt = Util.getMillis();
        spawnBurst(stageX(), feetY() - height * 0.2F, v.glowColor, 70, 130.0F * unit());
    }

    // ---------------------------------------------------------------
    //  Frame
    // ---------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        long real = Util.getMillis();
        // dt is capped at 0.1 s so a stalled frame does not make the spin, bars or motes jump.
        float dt = Math.min(0.1F, (real - lastFrame) / 1000.0F);
        lastFrame = real;
        float t = now() / 1000.0F;

        float u = unit();
        int w = width;
        int h = height;

        HelperVariant v = variants[sel];
        HelperVariant prev = variants[prevSel];
        // Crossfade progress over 480 ms after a switch, shared by the colours, the slide, the
        // panels and the stage pop.
        float sw = easeOut((now() - switchAt) / 480.0F);
        int glowRgb = mix(prev.glowColor, v.glowColor, sw);
        int titleRgb = mix(prev.titleColor, v.titleColor, sw);

        boolean auto = real >= spinPausedUntil;
        if (!dragging && auto) spin += dt * 26.0F;
        // Each bar closes a share of its gap every frame; at dt = 0.016 that is about 11%, giving
        // an exponential ease toward the selected ratings.
        for (int i = 0; i < 5; i++) aptShown[i] += (ratingsOf(sel)[i] - aptShown[i]) * Math.min(1.0F, dt * 7.0F);

        // --- backdrop ---
        g.fillGradient(0, 0, w, h, 0xFF05030C, 0xFF000000 | mix(0x0B0716, glowRgb, 0.16F));
        // Darkens the top 18% and, on the next line, the bottom 18%, so the headline and strip sit
        // on darker ground.
        g.fillGradient(0, 0, w, (int) (h * 0.18F), 0xCC000000, 0x00000000);
        g.fillGradient(0, (int) (h * 0.82F), w, h, 0x00000000, 0xAA000000);

        // Spotlight behind the stage.
        float backdropIn = appear(100L, 900L);
        float cx = stageX();
        float feet = feetY();
        float spot = feet - height * 0.20F;
        // Breathes the spotlight between 0.7 and 1.0 of full strength.
        float breathe = 0.85F + 0.15F * (float) Math.sin(t * 1.6);

        // Two big layered glows: a wide dim halo and a tight bright core, so the spotlight has shape.
        glow(g, cx, spot + 6 * u, 118 * u, 104 * u, glowRgb, 0.30F * backdropIn * breathe);
        glow(g, cx, spot, 58 * u, 70 * u, mix(glowRgb, WHITE, 0.35F), 0.22F * backdropIn * breathe);

        // Soft beams fanning up from the spotlight.
        for (int i = 0; i < 4; i++) {
            // Four overlapping beams 10u, 24u, 38u and 52u wide each side, so the light is
            // brightest in the middle, where all four overlap.
            int spread = (int) ((10 + i * 14) * u);
            g.fillGradient((int) cx - spread, (int) (h * 0.06F), (int) cx + spread, (int) feet,
                    0x00000000, argb(glowRgb, 0.05F * backdropIn));
        }

        // Drifting motes that rise slowly with a gentle sway and twinkle.
        for (int i = 0; i < 46; i++) {
            // Each mote's column, start height and rise speed are derived from its index alone, so
            // the field needs no stored state between frames.
            float seed = frac(i * 0.6180339F + 0.13F);
            // Rise wraps over h + 12 px, so each mote loops from just below the bottom edge to
            // just above the top.
            float rise = frac(frac(i * 0.7548777F + 0.37F) + (t * (5.0F + 9.0F * frac(i * 0.5698403F))) / (h + 12.0F)) * (h + 12.0F);
            float drift = (float) Math.sin(t * 0.6 + i) * 7.0F;
            float px = seed * w + drift;
            float py = h + 6 - rise;
            float twinkle = 0.35F + 0.65F * (0.5F + 0.5F * (float) Math.sin(t * (1.2 + seed * 2.0F) + i * 3));
            // Every fifth mote is 2 px; the others are 1 px.
            int mote = i % 5 == 0 ? 2 : 1;
            g.fill((int) px, (int) py, (int) px + mote, (int) py + mote,
                    argb(mix(glowRgb, WHITE, 0.4F), 0.28F * twinkle * appear(i * 20L, 900L)));
        }

        // --- orbit ring under the stage ---
        float ringIn = appear(250L, 700L);
        // Pulses the outer ring by up to 4% in size; the inner ring keeps its size and turns the
        // other way, faster.
        float pulse = 1.0F + 0.04F * (float) Math.sin(t * 2.0);
        ring(g, cx, feet + 1.0F, 46 * u * pulse, 10 * u * pulse, glowRgb, 0.55F * ringIn, t * 1.4F);
        ring(g, cx, feet + 1.0F, 31 * u, 6.5F * u, mix(glowRgb, WHITE, 0.4F), 0.45F * ringIn, -t * 2.1F);
        glow(g, cx, feet + 1.0F, 54 * u, 11 * u, glowRgb, 0.32F * ringIn);

        // Bright flash ring that races out when the companion changes.
        float sinceSwitch = (now() - switchAt) / 800.0F;
        if (sinceSwitch >= 0.0F && sinceSwitch < 1.0F) {
            float e = easeOut(sinceSwitch);
            ring(g, cx, feet + 1.0F, (14 + 90 * e) * u, (3 + 20 * e) * u, WHITE, (1.0F - sinceSwitch) * 0.7F, t * 3.0F);
        }

        // --- the companion ---
        float dummyIn = appear(200L, 800L);
        // The incoming preview slides in from the direction of travel.
        float slideIn = (1.0F - sw) * slideDir * 38.0F * u;
        float pop = 0.92F + 0.08F * sw;
        HelperEntity stage = dummies[sel];
        if (stage != null && dummyIn > 0.02F) {
            // Targets a third of the screen height; the 1.4 floor on the box height keeps short
            // models from being blown up.
            float fit = h * 0.335F;
            float base = fit / Math.max(1.4F, stage.getBbHeight());
            if (stage.getVariant().usesXlModel()) base *= 0.9F;
            base *= pop * (0.92F + 0.08F * dummyIn);
            // On open the entity starts 16u higher and settles; during a switch it also dips 6 px
            // and rises back.
            float drop = (1.0F - dummyIn) * 16.0F * u;
            drawEntity(g, stage, cx + slideIn, feet + 2.0F - drop + (1.0F - sw) * 6.0F, base, spin);
        }

        // --- headline ---
        float headIn = appear(0L, 600L);
        String head = isSummoned ? "YOUR COMPANIONS" : "CHOOSE YOUR COMPANION";
        float headWidth = spacedWidth(head, 3.5F);
        // The sheen sweeps from 40 px before the text to 50 px past its end every 4.6 s.
        float sheen = -40.0F + frac(t / 4.6F) * (headWidth + 90.0F);
        float headX = cx - headWidth / 2.0F;
        // min(u, 1.4) stops the headline from sliding down on tall screens; it enters 6 px higher
        // and settles.
        float headY = 9 * Math.min(u, 1.4F) + (1.0F - headIn) * -6.0F;
        spaced(g, head, headX, headY, 0xF1E9FF, headIn, 3.5F, headX + sheen);
        // The accent rule grows to 70 px each side of centre, starting 250 ms after open.
        float line = 70.0F * easeOut((now() - 250L) / 700.0F);
        g.fillGradient((int) (cx - line), (int) headY + 13, (int) cx, (int) headY + 14, 0x00000000, argb(glowRgb, 0.8F * headIn));
        g.fillGradient((int) cx, (int) headY + 13, (int) (cx + line), (int) headY + 14, argb(glowRgb, 0.8F * headIn), 0x00000000);
        textCentered(g, "Each companion keeps her own level, gear and spells", cx, headY + 18, DIM, 0.8F * headIn, 0.8F, false);

        // --- side panels ---
        renderLeftPanel(g, v, titleRgb, glowRgb, sw);
        renderRightPanel(g, v, titleRgb, glowRgb, sw);

        // --- stage chevrons, anchored to the companion's sides but clear of the eyes ---
        float chevronIn = appear(750L, 500L);
        // The hover boxes (14 px by 20 px half-sizes) match the click rectangles in mouseClicked;
        // a hovered chevron moves 2 px outward and turns white.
        int chevronY = (int) (feet - height * 0.18F);
        int chevronGap = (int) (62 * u);
        boolean leftHover = Math.abs(mouseX - (cx - chevronGap)) < 14 && Math.abs(mouseY - chevronY) < 20;
        boolean rightHover = Math.abs(mouseX - (cx + chevronGap)) < 14 && Math.abs(mouseY - chevronY) < 20;
        chevron(g, (int) (cx - chevronGap - (leftHover ? 2 : 0)), chevronY, -1, 6, leftHover ? WHITE : titleRgb, chevronIn * (leftHover ? 1.0F : 0.55F));
        chevron(g, (int) (cx + chevronGap + (rightHover ? 2 : 0)), chevronY, 1, 6, rightHover ? WHITE : titleRgb, chevronIn * (rightHover ? 1.0F : 0.55F));

        // --- name + action ---
        renderNameAndButton(g, v, titleRgb, glowRgb, mouseX, mouseY, t);
        renderStrip(g, mouseX, mouseY, t, glowRgb);

        // Control hints so rename and cycling are discoverable.
        textCentered(g, "A / D  or  arrows  browse        Enter  choose        click the name to rename", cx, h - 11, 0x6E668A, appear(1000L, 600L), 0.75F, false);

        // --- particles (drawn before the fade so they dissolve with the screen) ---
        for (int i = bursts.size() - 1; i >= 0; i--) {
            Mote m = bursts.get(i);
            m.life -= dt;
            if (m.life <= 0.0F) {
                bursts.remove(i);
                continue;
            }
            m.x += m.vx * dt;
            m.y += m.vy * dt;
            // Gravity of 60 px/s² plus a 1.5% horizontal drag each frame gives the burst an arc.
            m.vy += 60.0F * dt;
            m.vx *= 0.985F;
            int s = (int) m.size;
            g.fill((int) m.x, (int) m.y, (int) m.x + s, (int) m.y + s, argb(m.rgb, clamp01(m.life / m.max)));
        }

        // Opening fade from black.
        float flash = 1.0F - clamp01(now() / 450.0F);
        if (flash > 0.01F) g.fill(0, 0, w, h, argb(0x000000, flash));

        if (closing) {
            // Over 520 ms the first term falls from 0.45 to 0 by cut = 0.71 and the second rises
            // from 0 at 0.6 to 0.55 at 1.0; at cut 0.8 the overlay is 0.275.
            float cut = (real - confirmAt) / 520.0F;
            g.fill(0, 0, w, h, argb(WHITE,
                    clamp01(1.0F - cut * 1.4F) * 0.45F + clamp01((cut - 0.6F) * 2.5F) * 0.55F));
        }

        // --- name box, placed over the drawn name while editing ---
        nameBox.visible = nameBox.isFocused();
        if (nameBox.visible) {
            int fieldW = Math.max(46, font.width(nameBox.getValue()) + 12);
            nameBox.setWidth(fieldW);
            nameBox.setX((int) (cx - fieldW / 2.0F));
            nameBox.setY((int) (nameY() + 2.0F));
            nameBox.setTextColor(WHITE);
        }

        // Drawing widgets last puts the name box over the fade and the white-out.
        super.render(g, mouseX, mouseY, partialTicks);
    }

    private void drawEntity(GuiGraphics g, HelperEntity dummy, float x, float y, float scale, float spinDeg) {
        // Both current and previous-frame rotations are set so partial-tick interpolation cannot
        // blend in a stale facing.
        dummy.yBodyRotO = 180.0F;
        dummy.yBodyRot = 180.0F;
        dummy.yHeadRotO = 180.0F;
        dummy.yHeadRot = 180.0F;
        dummy.setYRot(180.0F);
        dummy.yRotO = 180.0F;
        dummy.setXRot(0.0F);
        dummy.xRotO = 0.0F;

        float height = dummy.getBbHeight();
        // Flips the model about Z by half a turn and then applies the spin about Y in degrees.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(spinDeg));
        // Passes a half-height translation and raises y by half the scaled height, so the spin
        // turns the model around its middle while it stays anchored at y.
        InventoryScreen.renderEntityInInventory(g, x, y - height * scale / 2.0F, scale, new Vector3f(0.0F, height / 2.0F, 0.0F), pose, null, dummy);
    }

    // ---------------------------------------------------------------
    //  Panels
    // ---------------------------------------------------------------

    private void renderLeftPanel(GuiGraphics g, HelperVariant v, int titleRgb, int glowRgb, float sw) {
        // Alpha is multiplied by sw, so the panel fades out and back in on every switch as well as
        // entering on open.
        float in = appear(450L, 600L);
        float alpha = in * sw;
        float x = leftX() + (1.0F - in) * -14.0F + (1.0F - sw) * -8.0F;
        float y = panelY();
        int pw = panelW();

        spaced(g, "COMPANION", x, y, DIM, alpha * 0.9F, 2.5F, -9999.0F);
        text(g, v.title, x, y + 13, titleRgb, alpha, 1.6F, true);
        text(g, v.subtitle, x, y + 13 + 9 * 1.6F + 3, DIM, alpha, 0.9F, false);

        float ruleY = y + 13 + 9 * 1.6F + 3 + 12;
        g.fillGradient((int) x, (int) ruleY, (int) x + 34, (int) ruleY + 1, argb(glowRgb, alpha), argb(glowRgb, 0.0F));
        y = ruleY + 7;

        String status;
        int statusRgb;
        int slot = sel;
        // The active state wins over the bonded state, so an active variant never shows its level
        // here.
        if (isSummoned && v.id == activeVariant) {
            status = "Active guardian";
            statusRgb = 0x6BFF9A;
        } else if (initialized[slot]) {
            status = "Level " + levels[slot] + "  -  bonded";
            statusRgb = 0xFFD76B;
        } else {
            status = "Not yet bonded";
            statusRgb = 0x8C85A6;
        }
        text(g, status, x, y, statusRgb, alpha, 0.85F, false);

        y += 13;
        // Wraps at pw / 0.85 because the lines are drawn at 0.85 scale, so they fill the panel's
        // on-screen width; at most five lines are kept.
        List<FormattedCharSequence> lines = wrap(v.description, (int) (pw / 0.85F), 5);
        for (FormattedCharSequence line : lines) {
            if (alpha > 0.04F) {
                g.pose().pushPose();
                g.pose().translate(x, y, 0);
                g.pose().scale(0.85F, 0.85F, 1.0F);
                g.drawString(font, line, 0, 0, argb(0xD9D2EA, alpha), false);
                g.pose().popPose();
            }
            y += 8.5F;
        }
    }

    private void renderRightPanel(GuiGraphics g, HelperVariant v, int titleRgb, int glowRgb, float sw) {
        // Enters 150 ms after the left panel and slides in from the right, mirroring it.
        float in = appear(600L, 600L);
        float alpha = in * sw;
        float x = rightX() + (1.0F - in) * 14.0F + (1.0F - sw) * 8.0F;
        float y = panelY();
        int pw = panelW();

        spaced(g, "STATS", x, y, DIM, alpha * 0.9F, 2.5F, -9999.0F);
        y += 14;
        float scale = 0.8F;
        for (int i = 0; i < 5; i++) {
            // Bars fill out when the panel opens, then track the selection.
            float bar = clamp01((aptShown[i]) / 10.0F);
            text(g, APT_LABELS[i], x, y, 0xD9D2EA, alpha, scale, false);
            // The number shows the exact rating right-aligned, while the bar shows the eased
            // value.
            String value = String.valueOf(ratingsOf(sel)[i]);
            float vw = font.width(value) * scale;
            text(g, value, x + pw - vw, y, titleRgb, alpha, scale, false);

            int barY = (int) y + 9;
            int fill = (int) (pw * bar);
            g.fill((int) x, barY, (int) x + pw, barY + 2, argb(0xFFFFFF, 0.10F * alpha));
            if (fill > 0) {
                g.fill((int) x, barY, (int) x + fill, barY + 2, argb(glowRgb, alpha));
                // Bright cap on the leading edge so the fill reads as a live meter.
                g.fill((int) x + Math.max(0, fill - 3), barY - 1, (int) x + fill, barY + 3, argb(WHITE, 0.9F * alpha));
            }
            y += 14;
        }

        y += 3;
        HelperStats.Profile profile = HelperStats.of(v);
        spaced(g, "PERKS", x, y, DIM, alpha * 0.9F, 2.5F, -9999.0F);
        y += 12;
        float perkScale = 0.80F;
        for (int i = 0; i < profile.perks().length; i++) {
            String perk = profile.perks()[i];
            // The first perk takes the accent colour; the rest use a muted tone, and each keeps at
            // most two lines.
            int rgb = i == 0 ? titleRgb : 0xBDB5D3;
            List<FormattedCharSequence> lines = wrap(perk, (int) (pw / perkScale), 2);
            for (FormattedCharSequence line : lines) {
                if (alpha > 0.04F) {
                    g.pose().pushPose();
                    g.pose().translate(x, y, 0);
                    g.pose().scale(perkScale, perkScale, 1.0F);
                    g.drawString(font, line, 0, 0, argb(rgb, alpha), false);
                    g.pose().popPose();
                }
                y += 8;
            }
            y += 3;
        }
    }

    // ---------------------------------------------------------------
    //  Name + action button
    // ---------------------------------------------------------------

    private void renderNameAndButton(GuiGraphics g, HelperVariant v, int titleRgb, int glowRgb, int mouseX, int mouseY, float t) {
        float cx = stageX();
        // Multiplies by a 380 ms switch ease, so the name re-fades on every switch.
        float nameIn = appear(700L, 600L) * easeOut((now() - switchAt) / 380.0F);
        float ns = nameScale();
        String entry = names[sel];

        float textW = font.width(entry) * ns;
        float ny = nameY();

        boolean editing = nameBox.isFocused();
        if (!editing) text(g, entry, cx - textW / 2, ny, 0xFFFFFF, nameIn, ns, true);

        // Hover detection over the name so it reads as clickable.
        boolean hoverName = !editing && mouseX >= cx - textW / 2 - 4 && mouseX <= cx + textW / 2 + 4
                && mouseY >= ny - 2 && mouseY <= ny + 12 * ns;

        // Underline in the accent colour, brighter on hover or while editing.
        float underline = editing ? (font.width(nameBox.getValue()) / 2.0F + 6) : textW / 2;
        int uy = (int) (ny + 10 * ns + 1);
        g.fill((int) (cx - underline), uy, (int) (cx + underline), uy + 1,
                argb(hoverName || editing ? 0xFFFFFF : glowRgb, (hoverName || editing ? 0.9F : 0.45F) * nameIn));

        // Shuffle die for a random name.
        int diceX = (int) (cx + Math.max(textW, 40) / 2.0F + 9);
        int diceY = (int) (ny + 1);
        boolean hoverDice = mouseX >= diceX && mouseX <= diceX + 11 && mouseY >= diceY && mouseY <= diceY + 11;
        int diceRgb = hoverDice ? 0xFFFFFF : mix(glowRgb, WHITE, 0.3F);
        float diceAlpha = (hoverDice ? 1.0F : 0.65F) * nameIn;
        g.renderOutline(diceX, diceY, 11, 11, argb(diceRgb, diceAlpha));
        int[][] pips = { { 2, 2 }, { 7, 2 }, { 4, 4 }, { 2, 7 }, { 7, 7 } };
        for (int[] p : pips) g.fill(diceX + p[0], diceY + p[1], diceX + p[0] + 2, diceY + p[1] + 2, argb(diceRgb, diceAlpha));

        // --- action button ---
        float btnIn = appear(900L, 500L);
        int bx = btnX();
        int by = btnY();
        int bw = btnW();
        int bh = 18;
        boolean active = isSummoned && v.id == activeVariant;

        long summonRemaining = getRemainingSummonSec();
        long chooseRemaining = getRemainingChooseSec();

        boolean locked = active
                ? summonRemaining > 0
                : (hasChosenStarter ? chooseRemaining > 0 || summonRemaining > 0 : summonRemaining > 0);

        // For non-active variants the choose countdown is shown while it runs, otherwise the
        // summon countdown.
        long countdown = active ? summonRemaining : (chooseRemaining > 0 ? chooseRemaining : summonRemaining);

        boolean hover = !closing && mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh;

        // Grey while locked, red for unsummon, otherwise the variant glow.
        int accent = locked ? 0x6E667E : (active ? 0xFF6B6B : glowRgb);
        float lift = hover && !locked ? 1.0F : 0.0F;

        // Fill, then a moving light streak across it so the button looks alive.
        g.fill(bx, by, bx + bw, by + bh, argb(accent, (0.10F + 0.28F * lift) * btnIn));
        g.renderOutline(bx, by, bw, bh, argb(mix(accent, WHITE, hover && !locked ? 0.6F : 0.15F), (0.7F + 0.3F * lift) * btnIn));
        if (!locked) {
            float sweep = frac(t / 2.8F);
            // A 12 px streak crosses the button every 2.8 s, starting and ending 24 px outside it
            // and clipped to inside the border; its brightness peaks at the middle column.
            int streakX = bx - 24 + (int) (sweep * (bw + 48));
            for (int i = 0; i < 12; i++) {
                int sx = streakX + i;
                if (sx > bx && sx < bx + bw - 1) {
                    float edge = 1.0F - Math.abs(i - 6) / 6.0F;
                    g.fill(sx, by + 1, sx + 1, by + bh - 1, argb(0xFFFFFF, 0.16F * edge * btnIn));
                }
            }
        }

        // Ground glow under the button.
        float pulseGlow = locked ? 0.0F : (0.5F + 0.5F * (float) Math.sin(t * 2.4)) * 0.1F;
        g.fillGradient(bx + 6, by + bh, bx + bw - 6, by + bh + 5, argb(accent, (0.10F + pulseGlow + 0.20F * lift) * btnIn), 0x00000000);

        String buttonText;
        if (locked) {
            buttonText = (active ? "UNSUMMON" : (initialized[sel] ? "SUMMON" : "CHOOSE")) + " (" + countdown + "s)";
        } else {
            buttonText = active ? "UNSUMMON" : (initialized[sel] ? "SUMMON" : "CHOOSE");
        }
        spacedCentered(g, buttonText, bx + bw / 2.0F, by + 5,
                locked ? 0xAAA2BC : (hover ? WHITE : mix(accent, WHITE, 0.75F)), btnIn, 3.0F, -9999.0F);
    }

    // ---------------------------------------------------------------
    //  Bottom strip of variants
    // ---------------------------------------------------------------

    private void renderStrip(GuiGraphics g, int mouseX, int mouseY, float t, int glowRgb) {
        int stripY = stripTop();
        int startX = stripLeft();

        for (int i = 0; i < variants.length; i++) {
            // Cards enter 90 ms apart, left to right.
            float in = appear(750L + i * 90L, 500L);
            if (in < 0.02F) continue;
            HelperVariant p = variants[i];
            int x = startX + i * (CARD_W + CARD_GAP);
            boolean isSel = i == sel;
            // The hover box matches the card click rectangle in mouseClicked.
            boolean hover = mouseX >= x - 3 && mouseX <= x + CARD_W + 3 && mouseY >= stripY - 6 && mouseY <= stripY + 46;

            // Selected companion lifts toward the stage instead of a border lighting up.
            float lift = isSel ? 4.0F : (hover ? 2.0F : 0.0F);
            float cx = x + CARD_W / 2.0F;
            float base = stripY + 36;

            if (isSel) glow(g, cx, base, 24, 7, p.glowColor, 0.5F * in);

            HelperEntity dummy = dummies[i];
            if (dummy != null) {
                // The selected card's entity is drawn at a 36 px fit height and sways ±25 degrees;
                // a hovered card sways ±18 degrees; idle cards stay still.
                float fit = (isSel ? 36.0F : 31.0F);
                float scale = fit / Math.max(1.4F, dummy.getBbHeight());
                float spinCard = isSel ? (float) Math.sin(t * 1.3) * 25.0F : (hover ? (float) Math.sin(t * 2.0) * 18.0F : 0.0F);
                drawEntity(g, dummy, cx, base - lift + (1.0F - in) * 10.0F, scale, spinCard);
            }

            // Small accent bar under each card.
            int mark = isSel ? p.glowColor : (hover ? p.titleColor : 0x5A5373);
            int barW = isSel ? 30 : (hover ? 16 : 8);
            // Splitting the width as barW / 2 and (barW + 1) / 2 keeps it exactly barW wide even
            // for odd values.
            g.fill((int) cx - barW / 2, stripY + 40, (int) cx + (barW + 1) / 2, stripY + 41, argb(mark, isSel ? in : 0.8F * in));

            if (isSel) textCentered(g, p.title.toUpperCase(), cx, stripY + 44, p.titleColor, in, 0.7F, false);
        }
    }

    // ---------------------------------------------------------------
    //  Input
    // ---------------------------------------------------------------

    private boolean inRect(double mx, double my, double x, double y, double w, double h) {
        // Edges are inclusive on all four sides.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks during the closing animation are swallowed entirely.
        if (closing) return true;
        // Only left clicks drive this screen; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mx, my, button);

        float cx = stageX();
        float u = unit();

        // Name region: a click starts editing. Clicking elsewhere while editing confirms it.
        float ns = nameScale();
        float textW = font.width(names[sel]) * ns;
        float ny = nameY();
        boolean editing = nameBox.isFocused();

        int diceX = (int) (cx + Math.max(textW, 40) / 2.0F + 9);
        int diceY = (int) (ny + 1);
        // Regions are tested in order, so earlier ones win; while editing, the die's hit box is
        // taken 10 px further right.
        if ((!editing && inRect(mx, my, diceX, diceY, 11, 11)) || (editing && inRect(mx, my, diceX + 10, diceY, 11, 11))) {
            // Roll a random name.
            String rolled = variants[sel].getRandomName(random);
            names[sel] = rolled;
            nameBox.setValue(rolled);
            // Rolling also ends any edit, so the box shows the new name and loses focus.
            blurName();
            if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.4F));
            return true;
        }

        // Clicking the drawn name focuses the box with the cursor at the end and the whole text
        // selected.
        if (!editing && inRect(mx, my, cx - textW / 2 - 4, ny - 2, textW + 8, 12 * ns)) {
            nameBox.visible = true;
            setFocused(nameBox);
            nameBox.setFocused(true);
            nameBox.moveCursorToEnd(false);
            nameBox.setHighlightPos(0);
            return true;
        }

        // A click inside the box goes to the box; any other click commits and blurs, then falls
        // through, so the same click can also press the button or switch variants.
        if (editing) {
            if (nameBox.mouseClicked(mx, my, button)) return true;
            commitName();
            blurName();
        }

        if (inRect(mx, my, btnX(), btnY(), btnW(), 18)) {
            confirm();
            return true;
        }

        float chevronY = feetY() - height * 0.18F;
        float chevronGap = 62 * u;
        // The chevron rectangles, 28 by 40 px, sit just outside the stage drag region, whose
        // half-width is 60u against the chevrons' 62u.
        if (inRect(mx, my, cx - chevronGap - 14, chevronY - 20, 28, 40)) {
            select(sel - 1, true);
            return true;
        }
        if (inRect(mx, my, cx + chevronGap - 14, chevronY - 20, 28, 40)) {
            select(sel + 1, true);
            return true;
        }

        int stripY = stripTop();
        int startX = stripLeft();
        for (int i = 0; i < variants.length; i++) {
            int x = startX + i * (CARD_W + CARD_GAP);
            if (inRect(mx, my, x - 3, stripY - 6, CARD_W + 6, 52)) {
                select(i, true);
                return true;
            }
        }

        // Dragging on the stage turns the preview.
        if (inRect(mx, my, cx - 60 * u, height * 0.10F, 120 * u, feetY() - height * 0.10F)) {
            dragging = true;
            return true;
        }

        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Each pixel of horizontal drag turns the preview 1.6 degrees, and auto-spin stays
            // paused for 2.5 s after the last movement.
            spin += (float) dx * 1.6F;
            spinPausedUntil = Util.getMillis() + 2500L;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            // Auto-spin also waits 2.5 s after release before resuming.
            spinPausedUntil = Util.getMillis() + 2500L;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (closing || scrollY == 0.0) return super.mouseScrolled(mx, my, scrollX, scrollY);
        // Scrolling down advances to the next variant and scrolling up goes back; both wrap.
        select(sel + (scrollY < 0 ? 1 : -1), true);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (closing) return true;

        // While editing, every key is consumed, so A, D and digits type instead of switching;
        // Enter, keypad Enter and Escape commit the name instead of confirming or closing.
        if (nameBox.isFocused()) {
            if (key == 257 || key == 335 || key == 256) {
                commitName();
                blurName();
                return true;
            }
            if (nameBox.keyPressed(key, scanCode, modifiers)) return true;
            return true;
        }

        // Enter, keypad Enter or space confirms; the arrow keys and A/D step through the variants,
        // and the digit keys from 1 pick a variant by position.
        if (key == 257 || key == 335 || key == 32) {
            confirm();
            return true;
        }
        if (key == 263 || key == 65) {
            select(sel - 1, true);
            return true;
        }
        if (key == 262 || key == 68) {
            select(sel + 1, true);
            return true;
        }
        if (key >= 49 && key < 49 + variants.length) {
            select(key - 49, true);
            return true;
        }

        return super.keyPressed(key, scanCode, modifiers);
    }
}
