// Stand-in for Minecraft's BaseFireBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties);
    }

    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).isAir();
    }

    public static BlockState getState(Level level, BlockPos pos) {
        // Always plain fire here, unlike the game, which gives soul fire on soul blocks.
        return Blocks.FIRE.defaultBlockState();
    }

    // Fire lit inside a closed obsidian frame (interior at least 2 wide and 3 tall) becomes a portal.
    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos) {
        // Any closed obsidian outline in any dimension counts here, unlike the game, which needs a
        // rectangular frame in the Overworld or Nether.
        for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
            List<BlockPos> inside = portalInterior(level, pos, axis);
            if (inside == null) continue;
            for (BlockPos p : inside) level.setBlock(p, Blocks.NETHER_PORTAL.defaultBlockState(), UPDATE_CLIENTS);
            return;
        }
    }

    // Flood fill in the frame's plane over air/fire; null unless obsidian closes it within 21x21.
    private static List<BlockPos> portalInterior(Level level, BlockPos start, Direction.Axis axis) {
        List<BlockPos> cells = new ArrayList<>();
        Deque<BlockPos> todo = new ArrayDeque<>(List.of(start));
        int minH = start.getY(), maxH = start.getY(), minW = Integer.MAX_VALUE, maxW = Integer.MIN_VALUE;
        while (!todo.isEmpty()) {
            BlockPos p = todo.pop();
            if (cells.contains(p)) continue;
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.OBSIDIAN)) continue;
            if (!s.isAir() && !s.is(Blocks.FIRE)) return null;
            cells.add(p);
            if (cells.size() > 441) return null;
            int w = axis == Direction.Axis.X ? p.getX() : p.getZ();
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
            minH = Math.min(minH, p.getY());
            maxH = Math.max(maxH, p.getY());
            todo.push(p.above());
            todo.push(p.below());
            todo.push(axis == Direction.Axis.X ? p.relative(Direction.EAST) : p.relative(Direction.SOUTH));
            todo.push(axis == Direction.Axis.X ? p.relative(Direction.WEST) : p.relative(Direction.NORTH));
        }
        return maxW - minW >= 1 && maxH - minH >= 2 ? cells : null;
    }
}
