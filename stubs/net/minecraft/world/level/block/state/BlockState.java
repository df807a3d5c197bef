// Stand-in for Minecraft's BlockState (the game cannot be had here).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;

// A block plus the one property the mod reads, crop age (0 for every other block).
public class BlockState {
    private final Block block;
    public final int age;

    public BlockState(Block block, int age) {
        this.block = block;
        this.age = age;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    // Blocks that drop nothing unless mined with the right tool of a high enough tier.
    public boolean requiresCorrectToolForDrops() { return block.properties.tier >= 0; }
    public boolean is(TagKey<Block> tag) { return tag.contains(block); }
    public boolean isAir() { return block.properties.air; }
    public boolean blocksMotion() { return block.properties.solid; }
    /**
     * Taken from the solid and opaque flags alone, ignoring level and pos, where vanilla checks
     * the block's shape.
     */
    public boolean isSolidRender(Level level, BlockPos pos) { return block.properties.solid && block.properties.opaque; }
    public boolean canBeReplaced() { return block.properties.replaceable; }
    public float getDestroySpeed(Level level, BlockPos pos) { return block.properties.hardness; }
    public FluidState getFluidState() { return block.properties.fluid; }
    public SoundType getSoundType() { return block.properties.sound; }
    public boolean canSurvive(Level level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    @Override
    public String toString() {
        // Only age is printed, never vanilla's other block properties.
        return BuiltInRegistries.BLOCK.getKey(block) + (age > 0 ? "[age=" + age + "]" : "");
    }
}
