// Stand-in for Minecraft's RegistryAccess (the game cannot be had here).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    // The one access of the stand-in game: all registries are the BuiltInRegistries ones.
    RegistryAccess BUILTIN = new RegistryAccess() {
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        // Never throws here: a key with no registry gets a new empty one, whereas the game's
        // registryOrThrow throws when the access lacks that registry.
        return BuiltInRegistries.byKey((ResourceKey) key);
    }
}
