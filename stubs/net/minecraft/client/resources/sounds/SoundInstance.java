// Stand-in for Minecraft's SoundInstance (Minecraft's sound engine cannot be had here).
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

// One sound to play: what, where, how loud.
public interface SoundInstance {
    ResourceLocation getLocation();

    WeighedSoundEvents resolve(SoundManager soundManager);

    Sound getSound();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    // Audio of a streamed sound (NeoForge's hook); resource files can't be decoded here.
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        // NeoForge's default asks soundBuffers for the file's stream, but this one always
        // completes exceptionally with UnsupportedOperationException.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("no decoder for " + sound.getLocation()));
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
