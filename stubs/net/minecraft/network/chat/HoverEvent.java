// Stand-in for Minecraft's HoverEvent (the game cannot be had here).
package net.minecraft.network.chat;

// What hovering over a piece of chat shows.
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public static final class Action<T> {
        /**
         * Only SHOW_TEXT exists here; the game also has item and entity actions.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {
        }
    }
}
