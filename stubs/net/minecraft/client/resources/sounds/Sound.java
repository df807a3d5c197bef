// Stand-in for Minecraft's Sound (Minecraft's sound engine cannot be had here).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

// One entry of a sound event; stream means its audio comes from a stream rather than a loaded buffer.
// Volume, pitch, weight and distance only matter to real playback.
public class Sound {
    private final ResourceLocation location;
    private final boolean stream;

    public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        // Only location and stream are kept, whereas Minecraft's Sound also stores the other
        // arguments.
        this.location = location;
        this.stream = stream;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public boolean shouldStream() {
        return stream;
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
