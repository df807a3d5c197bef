// Stand-in for Minecraft's SoundSource (the game cannot be had here).
package net.minecraft.sounds;

// The volume category a sound plays in.
public enum SoundSource {
    /**
     * Lacks the game's MUSIC, RECORDS and AMBIENT categories.
     */
    MASTER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, VOICE, WEATHER
}
