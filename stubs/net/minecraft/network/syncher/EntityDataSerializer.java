// Stand-in for Minecraft's EntityDataSerializer (the game cannot be had here).
package net.minecraft.network.syncher;

// The kind of a synced value; copy makes the client's copy of a server value.
public interface EntityDataSerializer<T> {
    T copy(T value);
}
