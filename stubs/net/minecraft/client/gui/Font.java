// Stand-in for Minecraft's Font (Minecraft's renderer cannot be had here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

// The default font's metrics: 9 px lines, glyph advances from a small table (most are 6 px).
public class Font {
    private static final ResourceLocation GLYPHS = ResourceLocation.withDefaultNamespace("textures/font/ascii.png");
    private static final String W2 = "!,.:;|'i";
    private static final String W3 = "`l";
    private static final String W4 = " It[]";
    private static final String W5 = "\"()*<>fk{}";
    private static final String W7 = "@~";
    public final int lineHeight = 9;
    // Text drawn into the world (name tags, speech bubbles) since the game last took it.
    public final List<String> worldText = new ArrayList<>();

    private static int advance(int cp) {
        if (cp < 128) {
            char c = (char) cp;
            if (W2.indexOf(c) >= 0) return 2;
            if (W3.indexOf(c) >= 0) return 3;
            if (W4.indexOf(c) >= 0) return 4;
            if (W5.indexOf(c) >= 0) return 5;
            if (W7.indexOf(c) >= 0) return 7;
        }
        return 6;
    }

    public int width(String text) {
        // Every code point adds width here, so § and the letter after it count; Minecraft's width
        // skips formatting codes.
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    // The longest start of the text that fits in maxWidth.
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp);
            if (w > maxWidth) {
                return text.substring(0, i);
            }
            i += Character.charCount(cp);
        }
        return text;
    }

    // Wraps at the last space that fits (or mid-word when a word alone is too wide); newlines break too.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.getString().split("\n", -1)) {
            while (width(rest) > maxWidth) {
                int fit = Math.max(1, plainSubstrByWidth(rest, maxWidth).length());
                int space = rest.lastIndexOf(' ', fit);
                if (space > 0) {
                    lines.add(FormattedCharSequence.of(rest.substring(0, space)));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(FormattedCharSequence.of(rest.substring(0, fit)));
                    rest = rest.substring(fit);
                }
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }

    // World text: one quad per visible glyph and shadow (plus one background quad when bgColor has alpha),
    // and the text is kept in worldText.
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int bgColor, int light) {
        String s = text.text();
        worldText.add(s);
        int w = width(s);
        if (bgColor >>> 24 != 0) {
            quad(buffers.getBuffer(RenderType.textBackground()), pose, x - 1, y - 1, x + w, y + lineHeight, bgColor, light);
        }
        VertexConsumer glyphs = buffers.getBuffer(RenderType.text(GLYPHS));
        float gx = x;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // A shadow is the glyph drawn again one pixel down and right.
            for (int pass = shadow ? 1 : 0; pass >= 0 && !Character.isWhitespace(cp); pass--) {
                // Both passes use the same colour here; Minecraft draws the shadow in the colour
                // darkened to a quarter.
                quad(glyphs, pose, gx + pass, y + pass, gx + pass + advance(cp) - 1, y + pass + 8, color, light);
            }
            gx += advance(cp);
            i += Character.charCount(cp);
        }
        return (int) gx;
    }

    private static void quad(VertexConsumer c, Matrix4f pose, float x1, float y1, float x2, float y2, int color, int light) {
        c.addVertex(pose, x1, y1, 0).setColor(color).setUv(0, 0).setLight(light);
        c.addVertex(pose, x1, y2, 0).setColor(color).setUv(0, 1).setLight(light);
        c.addVertex(pose, x2, y2, 0).setColor(color).setUv(1, 1).setLight(light);
        c.addVertex(pose, x2, y1, 0).setColor(color).setUv(1, 0).setLight(light);
    }

    public enum DisplayMode {
        NORMAL
    }
}
