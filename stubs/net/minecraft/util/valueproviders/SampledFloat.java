// Stand-in for Minecraft's SampledFloat (the game cannot be had here).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

// A float drawn each time it is needed (a sound's volume or pitch).
public interface SampledFloat {
    float sample(RandomSource random);
}
