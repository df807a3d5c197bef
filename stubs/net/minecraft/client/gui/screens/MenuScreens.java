// Stand-in for Minecraft's MenuScreens (Minecraft's client cannot be had here).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

// Which screen shows which menu type (bound by RegisterMenuScreensEvent).
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        // A second registration for the same type silently replaces the first here, where
        // Minecraft throws an IllegalStateException for the duplicate.
        SCREENS.put(type, constructor);
    }

    // For the game: the client's copy of a menu the server opened becomes the local player's
    // open menu and is shown with its bound screen. False when no screen is bound to the type.
    @SuppressWarnings("unchecked")
    public static boolean open(MenuType<?> type, AbstractContainerMenu menu, Component title) {
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (constructor == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.player.containerMenu = menu;
        mc.gameMode.syncMenu();
        mc.setScreen(constructor.create(menu, mc.player.getInventory(), title));
        return true;
    }

    // U is bounded by Screen only: with the MenuAccess bound too, javac 17 can't infer a lambda's type here.
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory playerInventory, Component title);
    }
}
