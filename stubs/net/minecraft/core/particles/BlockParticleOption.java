// Stand-in for Minecraft's BlockParticleOption (the game cannot be had here).
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

// Block-break dust of a given block state.
public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
