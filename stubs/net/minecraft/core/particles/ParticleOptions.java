// Stand-in for Minecraft's ParticleOptions (the game cannot be had here).
package net.minecraft.core.particles;

// A particle to spawn: its type plus any settings.
public interface ParticleOptions {
    ParticleType<?> getType();
}
