// Stand-in for Minecraft's DiggerItem, a mining tool (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final String kind;

    public DiggerItem(Tiers tier, String kind, Properties properties) {
        super(tier, properties);
        this.kind = kind;
    }

    // Right kind of tool for the block, and of a high enough tier when the block needs one.
    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Matches by the block's tool string and tier number rather than by the game's block tags.
        Block.Properties block = state.getBlock().properties;
        return kind.equals(block.tool) && getTier().level >= block.tier;
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return kind.equals(state.getBlock().properties.tool) ? getTier().getSpeed() : 1f;
    }
}
