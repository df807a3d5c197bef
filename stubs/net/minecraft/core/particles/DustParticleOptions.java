// Stand-in for Minecraft's DustParticleOptions (the game cannot be had here).
package net.minecraft.core.particles;

import org.joml.Vector3f;

// Coloured dust of a given size.
public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    /**
     * The scale is kept as given here; the game clamps it.
     */
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
