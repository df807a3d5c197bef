/*
 * Draws the current helper line as a camera-facing bubble in the world above the helper it belongs
 * to. It uses the same typewriter reveal, timing rules and 400 ms fade as the HUD box. show
 * records the text, timing and target entity id in static volatile fields. render is given a
 * helper, a pose stack and buffers; it checks the config and isActiveFor, builds the bubble from
 * flat quads in the textBackground buffer and draws the revealed text over it. The bubble grows
 * slightly with distance and is hidden beyond 28 blocks, and a new show call replaces the old
 * line.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.VoiceConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/**
 * Floating speech bubble above Emily with typewriter reveal, fade-out and distance scaling.
 */
public final class HelperSpeechBubble {
    /**
     * -1 means no specific target; isActiveFor then accepts any helper owned by the local player.
     */
    private static volatile int activeEntityId = -1;
    private static volatile String activeSpeaker = "Emily";
    private static volatile String activeText = "";
    private static volatile int accentColor = 0xFFE082;
    private static volatile long startMs = 0L;
    private static volatile long typeDurationMs = 1000L;
    private static volatile long expireMs = 0L;

    private HelperSpeechBubble() {
    }

    /**
     * Targets whichever helper HelperVoice reports, or no specific one (-1) when it returns null.
     */
    public static void show(String speaker, String text, HelperVariant variant, long typewriterMs) {
        HelperEntity emily = HelperVoice.currentEmily();
        show(emily != null ? emily.getId() : -1, speaker, text, variant, typewriterMs);
    }

    /**
     * Blank or null text leaves the current bubble untouched. Example: a 200-character, 40-word
     * line with typewriterMs 3000 and hold scale 1 gets a reveal of min(3000, 9600) = 3000 ms and
     * a read time of max(5500, 15200, 13000) = 15200 ms. It expires after min(24000, max(7500,
     * 18200)) = 18200 ms.
     */
    public static void show(int entityId, String speaker, String text, HelperVariant variant, long typewriterMs) {
        if (text == null || text.isBlank()) {
            return;
        }
        activeEntityId = entityId;
        activeSpeaker = speaker != null && !speaker.isBlank() ? speaker : "Emily";
        activeText = text.trim();
        accentColor = variant != null ? variant.titleColor : 0xFFE082;
        long now = System.currentTimeMillis();
        startMs = now;
        typeDurationMs = Math.max(400L, Math.min(typewriterMs, activeText.length() * 48L));
        long readMs = Math.max(5500L, Math.max(activeText.split("\\s+").length * 380L, activeText.length() * 65L));
        double holdScale = 1.0D;
        try {
            holdScale = VoiceConfig.hudHoldScale();
        } catch (Throwable ignored) {
        }
        long holdMs = Math.round(readMs * holdScale);
        expireMs = now + Math.min(24000L, Math.max(Math.round(7500L * holdScale), typeDurationMs + holdMs));
    }

    /**
     * Empties the text so isActiveFor returns false, and drops the target id.
     */
    public static void clear() {
        expireMs = 0L;
        activeText = "";
        activeEntityId = -1;
    }

    /**
     * False once expired, after clear, or for a null or removed helper. With a target id only that
     * entity matches; otherwise a helper owned by the local player does, and with no player none
     * does.
     */
    public static boolean isActiveFor(HelperEntity emily) {
        long now = System.currentTimeMillis();
        if (now >= expireMs || activeText.isEmpty() || emily == null || emily.isRemoved()) {
            return false;
        }
        if (activeEntityId != -1) {
            return emily.getId() == activeEntityId;
        }
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && emily.isOwner(mc.player);
    }

    public static void render(HelperEntity emily, float partialTick, PoseStack poseStack, MultiBufferSource buffers, EntityRenderDispatcher dispatcher, Font font) {
        if (!VoiceConfig.speechBubbles() || !isActiveFor(emily)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) {
            return;
        }
        double distSq = dispatcher.distanceToSqr(emily);
        // Hidden beyond 28 blocks and when the camera is within 0.5 blocks of the helper;
        // comparing squared distances avoids a square root.
        if (distSq > 28.0D * 28.0D || distSq < 0.25D) {
            return;
        }

        long now = System.currentTimeMillis();
        long typeElapsed = Math.max(0L, now - startMs);
        float typeProgress = typeDurationMs > 0 ? Math.min(1.0F, typeElapsed / (float) typeDurationMs) : 1.0F;
        int visibleChars = Math.max(1, Math.min(activeText.length(), Math.round(activeText.length() * typeProgress)));
        String visibleText = activeText.substring(0, visibleChars);

        long remaining = expireMs - now;
        // Same fade as the HUD, with separate alpha ceilings for the body, border, corner accents
        // and text.
        float fade = remaining < 400L ? Math.max(0.05F, remaining / 400.0F) : 1.0F;
        int bgAlpha = (int) (fade * 220.0F) << 24;
        int borderAlpha = (int) (fade * 238.0F) << 24;
        int accentFill = (int) (fade * 136.0F) << 24;
        int textAlpha = (int) (fade * 255.0F) << 24;
        // Prefers the entity's own variant colour; the stored accent is used only when the variant
        // is null.
        int accent = (emily.getVariant() != null ? emily.getVariant().titleColor : accentColor) & 0xFFFFFF;

        // Wrap width in bubble units, before the world scale below is applied.
        int maxWidth = 145;
        String label = "[" + activeSpeaker + "] ";
        int labelWidth = font.width(label);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                net.minecraft.network.chat.Component.empty()
                        .append(net.minecraft.network.chat.Component.literal(label).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(accent)))
                        .append(net.minecraft.network.chat.Component.literal(activeText).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(0xFFFFFF))),
                maxWidth);
        java.util.List<net.minecraft.util.FormattedCharSequence> visibleLines = font.split(
                net.minecraft.network.chat.Component.empty()
                        .append(net.minecraft.network.chat.Component.literal(label).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(accent)))
                        .append(net.minecraft.network.chat.Component.literal(visibleText).withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(0xFFFFFF))),
                maxWidth);

        // Minimum content width is the label plus 20, and the bubble is measured from the full
        // text so it keeps its size while the text reveals.
        int contentWidth = labelWidth + 20;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            contentWidth = Math.max(contentWidth, font.width(line));
        }

        int paddingX = 7;
        int paddingY = 5;
        int lineHeight = font.lineHeight + 2;
        int bubbleWidth = contentWidth + paddingX * 2;
        // e.g. one line with lineHeight 9 gives 11-2+10 = 19 units of height.
        int bubbleHeight = Math.max(1, lines.size()) * lineHeight - 2 + paddingY * 2;
        // The body ends this far above the origin, and the tail fills the gap down to its tip at y
        // 0.
        int tailHeight = 5;

        // The anchor sits above the hitbox; a downed helper gets a fixed low height, and a visible
        // nameplate pushes it 0.38 blocks higher.
        double anchorY = emily.getBbHeight() + 0.35D;
        if (emily.isDowned()) {
            anchorY = 0.55D;
        } else if (emily.shouldShowName()) {
            anchorY += 0.38D;
        }

        // The pose change is undone in finally, so the stack stays balanced even if drawing
        // throws.
        poseStack.pushPose();
        try {
            poseStack.translate(0.0D, anchorY, 0.0D);
            // Rotating by the camera orientation keeps the bubble facing the viewer.
            poseStack.mulPose(dispatcher.cameraOrientation());
            float dist = (float) Math.sqrt(distSq);
            // Beyond 4 blocks the bubble grows 3.5% per block: 14 blocks gives 1 + 10*0.035 =
            // 1.35, and from about 16.9 blocks the factor stays at 1.45.
            float distScale = dist > 4.0F ? Math.min(1.45F, 1.0F + (dist - 4.0F) * 0.035F) : 1.0F;
            float scale = 0.022F * (float) VoiceConfig.bubbleScale() * distScale;
            // The negative y scale maps the y-down layout used below, which font drawing also
            // uses, onto world up.
            poseStack.scale(scale, -scale, scale);

            // The layout is centred on x 0, with the body wholly above the tail, whose tip lands
            // on the anchor point.
            float left = -bubbleWidth / 2.0F;
            float right = bubbleWidth / 2.0F;
            float top = -tailHeight - bubbleHeight;
            float bottom = -tailHeight;

            int bg = bgAlpha | 0x121018;
            int border = borderAlpha | accent;
            int accentLine = accentFill | accent;

            // Body and outline quads use separate depths, so the outline layer is not coplanar
            // with the body.
            float z = -0.015F;
            float zBorder = -0.008F;

            org.joml.Matrix4f pose = poseStack.last().pose();
            VertexConsumer solid = buffers.getBuffer(RenderType.textBackground());
            // bubble body (corner-cut look via notched rects)
            fillQuad(solid, pose, left + 2, top, right - 2, bottom, z, bg);
            // The side strips are inset 2 units vertically, leaving the 2x2 corner notches empty.
            fillQuad(solid, pose, left, top + 2, left + 2, bottom - 2, z, bg);
            fillQuad(solid, pose, right - 2, top + 2, right, bottom - 2, z, bg);
            drawTail(solid, pose, bottom, 0.0F, z, bg);

            // borders; the bottom edge leaves a gap where the tail joins
            fillQuad(solid, pose, left + 2, top, right - 2, top + 1, zBorder, border);
            // The bottom border stops at x -3 and resumes at 3, the tail's half-width, so the tail
            // opens into the body.
            fillQuad(solid, pose, left + 2, bottom - 1, -3.0F, bottom, zBorder, border);
            fillQuad(solid, pose, 3.0F, bottom - 1, right - 2, bottom, zBorder, border);
            fillQuad(solid, pose, left, top + 2, left + 1, bottom - 2, zBorder, border);
            fillQuad(solid, pose, right - 1, top + 2, right, bottom - 2, zBorder, border);
            drawTailBorder(solid, pose, bottom, 0.0F, zBorder, border);

            // accent corners
            fillQuad(solid, pose, left + 1, top + 1, left + 2, top + 2, zBorder, accentLine);
            fillQuad(solid, pose, right - 2, top + 1, right - 1, top + 2, zBorder, accentLine);
            fillQuad(solid, pose, left + 1, bottom - 2, left + 2, bottom - 1, zBorder, accentLine);
            fillQuad(solid, pose, right - 2, bottom - 2, right - 1, bottom - 1, zBorder, accentLine);

            // Text starts at the padded left edge, truncated to whole units.
            int textX = (int) (left + paddingX);
            for (int i = 0; i < visibleLines.size(); i++) {
                // Drawn without shadow and full-bright, so world lighting doesn't darken it.
                font.drawInBatch(visibleLines.get(i), textX, (int) (top + paddingY + i * lineHeight),
                        textAlpha | 0xFFFFFF, false, pose, buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Emits one quad as four vertices in a fixed winding: bottom-left, bottom-right, top-right,
     * top-left in the y-down layout. The colour is ARGB, with full-bright light.
     */
    private static void fillQuad(VertexConsumer consumer, org.joml.Matrix4f pose, float x1, float y1, float x2, float y2, float z, int color) {
        consumer.addVertex(pose, x1, y2, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, x2, y2, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, x2, y1, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, x1, y1, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
    }

    // Tail quad centred on x = 0, running from the bubble's bottom edge down to the tip.
    private static void drawTail(VertexConsumer consumer, org.joml.Matrix4f pose, float y, float tipY, float z, int color) {
        // A trapezoid 6 units wide at the bubble edge, narrowing to 1.2 at the tip.
        float half = 3.0F;
        consumer.addVertex(pose, -half, y, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, -0.6F, tipY, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, 0.6F, tipY, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, half, y, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
    }

    // Two thin quads outlining the left and right edges of the tail.
    private static void drawTailBorder(VertexConsumer consumer, org.joml.Matrix4f pose, float y, float tipY, float z, int color) {
        // Eight vertices make two quads: the left strip runs from x -3..-2.2 at the edge to
        // -0.7..-0.1 at the tip, and the right strip mirrors it.
        float half = 3.0F;
        consumer.addVertex(pose, -half, y, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, -2.2F, y, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, -0.1F, tipY, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, -0.7F, tipY, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, 2.2F, y, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, half, y, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, 0.7F, tipY, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        consumer.addVertex(pose, 0.1F, tipY, z).setColor(color).setLight(LightTexture.FULL_BRIGHT);
    }

}
