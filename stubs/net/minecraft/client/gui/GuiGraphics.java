// Stand-in for Minecraft's GuiGraphics (Minecraft's renderer cannot be had here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.joml.Vector3f;

// Draws nothing: fills, gradients and outlines are dropped; every text, item and tooltip is
// recorded with its screen position, which is what the console shows of a GUI.
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final List<Entry> drawn = new ArrayList<>();

    private static final class Entry {
        String text;
        final float x;
        final float y;
        float endX;

        Entry(String text, float x, float y, float endX) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.endX = endX;
        }
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int guiWidth() {
        // Fixed here; Minecraft's guiWidth and guiHeight come from the window's scaled size.
        return Minecraft.GUI_WIDTH;
    }

    public int guiHeight() {
        return Minecraft.GUI_HEIGHT;
    }

    // Everything drawn, one line each: "text @x,y" in screen coordinates, then vertex counts.
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Entry e : drawn) {
            if (!e.text.isBlank()) {
                out.add(e.text.strip() + " @" + Math.round(e.x) + "," + Math.round(e.y));
            }
        }
        // Models drawn into the GUI (entity previews).
        bufferSource.counts().forEach((type, n) -> out.add("vertices " + type + ": " + n));
        return out;
    }

    // Placed through the pose, so scaled and translated text lands where it shows. Text that continues
    // the previous text on the same line (letter-spaced titles) extends that entry.
    private void record(String text, float x, float y, float localWidth, boolean joins) {
        Vector3f start = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        Vector3f end = pose.last().pose().transformPosition(x + localWidth, y, 0, new Vector3f());
        Entry last = drawn.isEmpty() ? null : drawn.get(drawn.size() - 1);
        if (joins && last != null && Math.abs(last.y - start.y) < 0.5F && start.x >= last.endX - 0.5F && start.x <= last.endX + 4.0F) {
            last.text += text;
            last.endX = end.x;
        } else {
            drawn.add(new Entry(text, start.x, start.y, end.x));
        }
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y, font.width(text), true);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            record("[" + stack.getHoverName().getString() + "]", x, y, 16, false);
        }
    }

    // The stack size, drawn at the slot's lower right when above one.
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (!stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            record(count, x + 19 - 2 - font.width(count), y + 9, font.width(count), false);
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        record("tooltip: " + text.getString(), x + 12, y - 12, font.width(text.getString()), false);
    }

    // An item's tooltip is its tooltip lines (the name, then what the item adds), one below the other.
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        List<Component> lines = stack.getTooltipLines(Item.TooltipContext.EMPTY, Minecraft.getInstance().player, TooltipFlag.NORMAL);
        for (int i = 0; i < lines.size(); i++) {
            // Formatting codes colour the text; they are not drawn.
            String text = lines.get(i).getString().replaceAll("§.", "");
            // Minecraft shifts a tooltip left or up to keep it on screen; these positions are
            // never adjusted.
            record("tooltip: " + text, x + 12, y - 12 + i * 10 + (i > 0 ? 2 : 0), font.width(text), false);
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    /**
     * Clipping is ignored, so text drawn outside the region is still recorded; Minecraft's scissor
     * cuts it off.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
