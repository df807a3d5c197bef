// Stand-in for Minecraft's WeighedSoundEvents (Minecraft's sound engine cannot be had here).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

// The sounds one sound event can play.
public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        // The subtitle is ignored here, whereas Minecraft's class keeps it for subtitles.
        this.location = location;
    }

    public void addSound(Sound sound) {
        sounds.add(sound);
    }
}
