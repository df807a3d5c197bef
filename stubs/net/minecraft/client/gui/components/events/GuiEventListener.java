// Stand-in for Minecraft's GuiEventListener (Minecraft's client cannot be had here).
package net.minecraft.client.gui.components.events;

// Something on a screen that takes keyboard and mouse input; true means the input was used.
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    /**
     * Minecraft's GuiEventListener leaves setFocused and isFocused abstract; here they are
     * defaults that keep nothing, so isFocused stays false.
     */
    default void setFocused(boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }
}
