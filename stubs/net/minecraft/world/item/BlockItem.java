// Stand-in for Minecraft's BlockItem (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

// The item of a block; it carries the block's tags as item tags (logs, planks...), as the game's data does.
public class BlockItem extends Item {
    /**
     * Cannot place its block, whereas the game's useOn does.
     */
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
        for (TagKey<Block> tag : block.properties.tags) TagKey.create(Registries.ITEM, tag.location()).bind(this);
    }

    public Block getBlock() { return block; }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }
}
