// Stand-in for Minecraft's SoundBufferLibrary (Minecraft's sound engine cannot be had here).
package net.minecraft.client.sounds;

// The loaded sound files; none can be decoded here, so it holds nothing.
public class SoundBufferLibrary {
}
