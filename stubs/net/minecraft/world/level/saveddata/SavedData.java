// Stand-in for Minecraft's SavedData (the game cannot be had here).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

// World data kept by a level's DimensionDataStorage, which writes it to a file when the world is saved.
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { dirty = true; }

    // Only when changed since last written; the file holds {data: ...}.
    public void save(File file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag tag = new CompoundTag();
        // Written with no DataVersion entry, and a write failure throws, where vanilla stamps the
        // data version and logs the error.
        tag.put("data", save(new CompoundTag(), registries));
        try {
            NbtIo.write(tag, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dirty = false;
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
