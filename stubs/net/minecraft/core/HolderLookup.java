// Stand-in for Minecraft's HolderLookup (the game cannot be had here).
package net.minecraft.core;

public interface HolderLookup {
    // What saving and loading code is handed to resolve registry ids; here every registry is a
    // BuiltInRegistries one, so it carries nothing.
    interface Provider {
    }
}
