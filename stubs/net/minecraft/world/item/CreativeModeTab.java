// Stand-in for Minecraft's CreativeModeTab (the game cannot be had here).
package net.minecraft.world.item;

// Tabs are known here only by their keys (CreativeModeTabs); the items put in one are the event's business.
public class CreativeModeTab {
}
