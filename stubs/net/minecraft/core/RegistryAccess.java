// Stand-in for Minecraft's RegistryAccess (the game cannot be had here).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    // The one access of the stand-in game: all registries are the BuiltInRegistries ones.
    RegistryAccess BUILTIN = new RegistryAccess() {
    };
}
