// Stand-in for Minecraft's MenuAccess (Minecraft's client cannot be had here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

// A screen showing a menu.
public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
