// Stand-in for Minecraft's SoundEvent (the game cannot be had here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

// A sound by id; the sound manager finds what to play from the id.
public record SoundEvent(ResourceLocation location) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
