// Stand-in for Minecraft's BlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only a position and a level; vanilla ticks block entities through a block's ticker, not
 * through a tick method.
 */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() { return worldPosition; }
    public void setLevel(Level level) { this.level = level; }

    // Everything lives in memory, so there is nothing to mark for saving.
    public void setChanged() {}

    // Run by the level once per server tick (a furnace cooks here).
    public void tick() {}
}
