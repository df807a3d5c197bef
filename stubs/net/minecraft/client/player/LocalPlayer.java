// Stand-in for Minecraft's LocalPlayer (Minecraft's client cannot be had here).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

// The client's copy of the player at this console.
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    // Client-side messages go straight to the console.
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    // Closes the open menu on both sides and its screen.
    public void closeContainer() {
        Minecraft mc = Minecraft.getInstance();
        if (containerMenu != null) {
            mc.gameMode.handleContainerClose(containerMenu.containerId);
            containerMenu.removed(this);
            // Leaves containerMenu null, unlike Minecraft, where closing falls back to the
            // player's inventory menu.
            containerMenu = null;
        }
        mc.setScreen(null);
    }
}
