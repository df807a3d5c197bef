/*
 * Draws one line of helper dialogue as a bordered box on the client GUI overlay. The text is
 * revealed character by character and fades out over its last 400 ms. show stores the speaker,
 * text, accent and a start and expiry time in static volatile fields. onRenderGui reads them after
 * each GUI frame and draws nothing once the expiry passes or clear empties the text. Only one line
 * is held at a time, so each show call replaces the previous one and restarts its timing, while
 * VoiceConfig decides whether and where the box appears.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.VoiceConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Compact bordered HUD box for Emily's lines, with a typewriter reveal and a short fade-out.
 */
@EventBusSubscriber(modid = "blighted_helper", value = Dist.CLIENT)
public final class HelperDialogueHud {
    /**
     * Shared between show and onRenderGui; volatile, so a value written by one thread is visible
     * to the thread that renders.
     */
    private static volatile String activeSpeaker = "";
    private static volatile String activeText = "";
    private static volatile int accentColor = 0xFFE082;
    private static volatile long startMs = 0L;
    /**
     * Reveal length, kept by show between 400 ms and 48 ms per character.
     */
    private static volatile long typeDurationMs = 1000L;
    /**
     * Wall-clock time after which the line is hidden; 0 means nothing is shown.
     */
    private static volatile long expireMs = 0L;

    private HelperDialogueHud() {
    }

    /**
     * Blank or null text is ignored and leaves the current line in place. Example: a 20-character,
     * 4-word line with typewriterMs 2000 and hold scale 1 gets a reveal of min(2000, 20*48) = 960
     * ms and a read time of max(5500, 4*380, 20*65) = 5500 ms. It expires after max(7500,
     * 960+5500) = 7500 ms, and never after more than 24 s.
     */
    public static void show(String speaker, String text, HelperVariant variant, long typewriterMs) {
        if (text == null || text.isBlank()) {
            return;
        }
        activeSpeaker = speaker != null && !speaker.isBlank() ? speaker : "Emily";
        activeText = text.trim();
        accentColor = variant != null ? variant.titleColor : 0xFFE082;
        long now = System.currentTimeMillis();
        startMs = now;
        typeDurationMs = Math.max(400L, Math.min(typewriterMs, activeText.length() * 48L));
        long readMs = Math.max(5500L, Math.max(activeText.split("\\s+").length * 380L, activeText.length() * 65L));
        double holdScale = 1.0D;
        // If the config can't be read, the hold scale stays at 1.
        try {
            holdScale = VoiceConfig.hudHoldScale();
        } catch (Throwable ignored) {
        }
        long holdMs = Math.round(readMs * holdScale);
        // The scale stretches both the read time and the 7.5 s minimum, but the 24 s ceiling is
        // not scaled.
        expireMs = now + Math.min(24000L, Math.max(Math.round(7500L * holdScale), typeDurationMs + holdMs));
    }

    /**
     * Hides the line at once: the next frame's expiry or empty-text check returns early.
     */
    public static void clear() {
        expireMs = 0L;
        activeText = "";
    }

    /**
     * Any Throwable, including one from a config read, is swallowed, so a failure only skips the
     * box for that frame.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        try {
            if (!VoiceConfig.actionBarHud()) {
                return;
            }
            String position = VoiceConfig.hudPosition();
            if ("off".equalsIgnoreCase(position)) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now >= expireMs || activeText.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) {
                return;
            }

            HelperEntity emily = HelperVoice.currentEmily();
            // A live helper's variant colour takes priority over the one stored by show; the mask
            // drops any alpha so the fade alphas can be ORed in.
            int accent = (emily != null ? emily.getVariant().titleColor : accentColor) & 0xFFFFFF;
            long typeElapsed = Math.max(0L, now - startMs);
            float typeProgress = typeDurationMs > 0 ? Math.min(1.0F, (float) typeElapsed / (float) typeDurationMs) : 1.0F;
            // At least one character shows from the first frame; e.g. 30 characters at progress
            // 0.5 round to 15.
            int visibleChars = Math.max(1, Math.min(activeText.length(), Math.round(activeText.length() * typeProgress)));
            String visibleText = activeText.substring(0, visibleChars);
            long remaining = expireMs - now;
            // Alpha ramps down over the final 400 ms but never below 5%; e.g. 200 ms left gives
            // fade 0.5 and a background alpha of 102.
            float fade = remaining < 400L ? Math.max(0.05F, remaining / 400.0F) : 1.0F;
            int bgAlpha = (int) (fade * 204.0F) << 24;
            int borderAlpha = (int) (fade * 238.0F) << 24;
            int textAlpha = (int) (fade * 255.0F) << 24;
            GuiGraphics graphics = event.getGuiGraphics();
            Font font = mc.font;
            int screenWidth = graphics.guiWidth();
            int screenHeight = graphics.guiHeight();
            // Wrap width is 340 GUI pixels, narrower on screens under 390 wide.
            int maxWidth = Math.min(340, screenWidth - 50);

            String label = "[" + activeSpeaker + "] ";
            int labelWidth = font.width(label);
            java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                    net.minecraft.network.chat.Component.empty()
                            .append(net.minecraft.network.chat.Component.literal(label).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(accent)))
                            .append(net.minecraft.network.chat.Component.literal(activeText).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(0xFFFFFF))),
                    maxWidth);
            // The box is sized from the full text, but only the revealed prefix is drawn, wrapped
            // separately, so the box keeps its size during the reveal.
            java.util.List<net.minecraft.util.FormattedCharSequence> visibleLines = font.split(
                    net.minecraft.network.chat.Component.empty()
                            .append(net.minecraft.network.chat.Component.literal(label).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(accent)))
                            .append(net.minecraft.network.chat.Component.literal(visibleText).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(0xFFFFFF))),
                    maxWidth);

            // Width is at least the label plus 40 pixels, even for very short lines.
            int maxLineWidth = labelWidth + 40;
            for (net.minecraft.util.FormattedCharSequence line : lines) {
                maxLineWidth = Math.max(maxLineWidth, font.width(line));
            }

            int paddingX = 10;
            int paddingY = 6;
            int lineHeight = font.lineHeight + 2;
            int boxWidth = maxLineWidth + paddingX * 2;
            // Each line takes the font height plus 2, minus the trailing gap; e.g. 2 lines with
            // lineHeight 9 give 2*11-2+12 = 32.
            int boxHeight = Math.max(1, lines.size()) * lineHeight - 2 + paddingY * 2;
            String pos = VoiceConfig.hudPosition().toLowerCase(Locale.ROOT);
            int configuredY = VoiceConfig.hudYOffset();
            int boxLeft = (screenWidth - boxWidth) / 2;
            int boxTop;
            // Bottom placements measure the margin up from the screen bottom, using 85 when the
            // offset is 0 or negative; e.g. height 240 and a box of 32 put the top at 123. Any
            // other position counts down from the top, no closer than 12.
            if ("above_hotbar".equals(pos) || "bottom".equals(pos)) {
                int bottomMargin = configuredY > 0 ? configuredY : 85;
                boxTop = screenHeight - bottomMargin - boxHeight;
            } else {
                boxTop = Math.max(12, configuredY);
            }

            // Top and bottom edges use a fainter accent line, while the 2-pixel side bars use the
            // stronger border alpha.
            int bg = bgAlpha | 0x100C18;
            int border = (borderAlpha | accent);
            int accentLine = (int) (fade * 119.0F) << 24 | accent;

            graphics.fill(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, bg);
            graphics.fill(boxLeft, boxTop, boxLeft + boxWidth, boxTop + 1, accentLine);
            graphics.fill(boxLeft, boxTop + boxHeight - 1, boxLeft + boxWidth, boxTop + boxHeight, accentLine);
            graphics.fill(boxLeft, boxTop, boxLeft + 2, boxTop + boxHeight, border);
            graphics.fill(boxLeft + boxWidth - 2, boxTop, boxLeft + boxWidth, boxTop + boxHeight, border);

            for (int i = 0; i < visibleLines.size(); i++) {
                graphics.drawString(font, visibleLines.get(i), boxLeft + paddingX, boxTop + paddingY + i * lineHeight, textAlpha | 0xFFFFFF, true);
            }
        } catch (Throwable ignored) {
        }
    }

}
