// Stand-in for NeoForge's INBTSerializable (NeoForge cannot be had here).
package net.neoforged.neoforge.common.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

// An object that saves itself to NBT and loads back from it (serializable attachments, item handlers).
public interface INBTSerializable<T extends Tag> {
    T serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, T nbt);
}
