// Stand-in for Minecraft's Path (the game cannot be had here).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

// The standing positions a mob walks through, and which one it heads for next.
public class Path {
    /**
     * Plain positions, where vanilla keeps Node objects with costs and types.
     */
    private final List<BlockPos> nodes;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes) {
        this.nodes = nodes;
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex);
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }
}
