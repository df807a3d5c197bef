// Stand-in for Minecraft's ClickEvent (the game cannot be had here).
package net.minecraft.network.chat;

// What clicking a piece of chat does, e.g. run a command.
public record ClickEvent(Action action, String value) {
    public enum Action {
        /**
         * Only RUN_COMMAND exists here; the game has more actions.
         */
        RUN_COMMAND
    }
}
