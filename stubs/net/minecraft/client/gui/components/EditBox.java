// Stand-in for Minecraft's EditBox (Minecraft's client cannot be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

// A one-line text field: a cursor and a selection (between highlightPos and cursorPos) that typing
// replaces, backspace/delete, arrows, home/end.
public class EditBox implements GuiEventListener, Renderable {
    private final Font font;
    private int x;
    private int y;
    private int width;
    private final int height;
    public boolean visible = true;
    private boolean focused;
    private boolean bordered = true;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;

    /**
     * The message argument is dropped here; Minecraft's EditBox keeps it as the widget's message.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    private void moveCursorTo(int pos, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!select) {
            highlightPos = cursorPos;
        }
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    // Replaces the selection, keeping within maxLength.
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String added = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, start) + added + value.substring(end);
        moveCursorTo(start + added.length(), false);
    }

    // dir -1: backspace, +1: delete; a selection is deleted as a whole.
    private void deleteChars(int dir) {
        if (cursorPos == highlightPos) {
            highlightPos = Math.max(0, Math.min(value.length(), cursorPos + dir));
        }
        insertText("");
    }

    private boolean canConsumeInput() {
        return visible && focused;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Printable characters only (no controls, no section sign).
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Modifiers are ignored, so there is no shift-selection, word movement or Ctrl+A/C/V/X
        // here, all of which Minecraft's EditBox handles.
        switch (key) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursorTo(cursorPos + 1, false);
            case 263 -> moveCursorTo(cursorPos - 1, false);
            case 268 -> moveCursorTo(0, false);
            case 269 -> moveCursorToEnd(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    // A click inside puts the cursor at the clicked character.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        // No horizontal scroll offset is kept, so the clicked character is counted from the start
        // of the value, where Minecraft's EditBox counts from the first visible character.
        int left = bordered ? x + 4 : x;
        moveCursorTo(font.plainSubstrByWidth(value, (int) mouseX - left).length(), false);
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is drawn, the whole value even when wider than the box, with no border,
        // cursor or selection highlight, unlike Minecraft's, which draws these and clips to the
        // width.
        if (visible) {
            graphics.drawString(font, value, bordered ? x + 4 : x, bordered ? y + (height - 8) / 2 : y, textColor, true);
        }
    }
}
