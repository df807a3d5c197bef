// Stand-in for Minecraft's SimpleParticleType (the game cannot be had here).
package net.minecraft.core.particles;

// A particle type without settings, so it is its own options.
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /**
     * No override-limiter flag is taken here, unlike the game's constructor.
     */
    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
