// Stand-in for Minecraft's Options (Minecraft's client cannot be had here).
package net.minecraft.client;

// The client settings the mod reads.
public class Options {
    // F1: hide the HUD.
    public boolean hideGui;
}
