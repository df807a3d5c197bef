// Stand-in for Minecraft's TickableSoundInstance (Minecraft's sound engine cannot be had here).
package net.minecraft.client.resources.sounds;

// A sound updated every client tick until it says it's stopped.
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
