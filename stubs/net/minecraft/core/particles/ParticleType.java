// Stand-in for Minecraft's ParticleType (the game cannot be had here).
package net.minecraft.core.particles;

/**
 * This class is concrete and empty here; the game's ParticleType is abstract and supplies codecs.
 */
public class ParticleType<T extends ParticleOptions> {
}
