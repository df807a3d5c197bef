// Stand-in for Minecraft's MultiPlayerGameMode (Minecraft's client cannot be had here).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

// Sends the local player's menu actions to the server. Server and client share the JVM, so the
// "packet" is applied to the server player's menu directly, and the server menu's contents are
// then copied into the client's menu as the server's slot updates would.
public class MultiPlayerGameMode {
    // The local player's counterpart on the integrated server; set by the game at login.
    public ServerPlayer serverPlayer;

    private AbstractContainerMenu serverMenu(int containerId) {
        AbstractContainerMenu menu = serverPlayer == null ? null : serverPlayer.containerMenu;
        return menu != null && menu.containerId == containerId ? menu : null;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null) {
            // Unlike Minecraft, which applies the click to the client's own menu first and then
            // sends it, only the server menu takes the click here, and the player argument is
            // ignored.
            menu.clicked(slotId, button, type, serverPlayer);
            syncMenu();
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null && menu.clickMenuButton(serverPlayer, buttonId)) {
            syncMenu();
        }
    }

    public void handleContainerClose(int containerId) {
        if (serverMenu(containerId) != null) {
            serverPlayer.closeContainer();
        }
    }

    // Copies the server menu's slots and carried stack into the client's open menu of the same id;
    // Minecraft.tick() calls it every client tick while a menu is open. A menu the server has closed
    // is closed here too, with its screen.
    public void syncMenu() {
        Minecraft mc = Minecraft.getInstance();
        AbstractContainerMenu client = mc.player == null ? null : mc.player.containerMenu;
        if (client == null) {
            return;
        }
        AbstractContainerMenu server = serverMenu(client.containerId);
        if (server == null) {
            mc.player.containerMenu = null;
            mc.setScreen(null);
            return;
        }
        // Sent only when something differs, as the server's slot updates are.
        List<ItemStack> items = server.getItems();
        boolean changed = !ItemStack.matches(client.getCarried(), server.getCarried());
        for (int i = 0; i < items.size(); i++) {
            changed |= !ItemStack.matches(client.slots.get(i).getItem(), items.get(i));
        }
        if (changed) {
            client.initializeContents(0, items, server.getCarried().copy());
        }
    }
}
