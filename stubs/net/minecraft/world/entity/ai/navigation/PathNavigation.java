// Stand-in for Minecraft's PathNavigation (the game cannot be had here).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

// Paths are straight lines over the ground: column by column toward the goal, stepping up one
// block or down up to three. A path is only made when that line gets within reach of the goal.
public abstract class PathNavigation {
    private static final int MAX_COLUMNS = 256;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private int lastProgressTick;
    private Vec3 lastProgressPos = Vec3.ZERO;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        List<BlockPos> nodes = new ArrayList<>();
        BlockPos current = start;
        int dx = target.getX() - start.getX();
        int dz = target.getZ() - start.getZ();
        // Unlike the game's A* search, only the straight line is tried: a column with no standing
        // spot stops it, and the path is null unless the line got within accuracy by then, so
        // walls are never walked around.
        int steps = Math.min(MAX_COLUMNS, Math.max(Math.abs(dx), Math.abs(dz)));
        for (int i = 1; i <= steps; i++) {
            int x = start.getX() + Math.round((float) dx * i / steps);
            int z = start.getZ() + Math.round((float) dz * i / steps);
            BlockPos next = standable(x, current.getY(), z);
            if (next == null) break;
            nodes.add(next);
            current = next;
        }
        if (Math.abs(current.getX() - target.getX()) > accuracy || Math.abs(current.getZ() - target.getZ()) > accuracy
                || Math.abs(current.getY() - target.getY()) > accuracy + 1) {
            return null;
        }
        if (nodes.isEmpty()) nodes.add(current);
        return new Path(nodes);
    }

    // Where a mob can stand in column (x, z) coming from height y: same level first, then one up,
    // then up to three down.
    private BlockPos standable(int x, int y, int z) {
        for (int dy : new int[] {0, 1, -1, -2, -3}) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            if (canStandAt(feet)) return feet;
        }
        return null;
    }

    protected boolean canStandAt(BlockPos feet) {
        // Only a solid block below and open feet and head space count here, whereas the game also
        // tells fences, fire, doors, water and other node types apart and weighs them with costs.
        return level.getBlockState(feet.below()).blocksMotion() && isPassable(feet) && isPassable(feet.above());
    }

    protected boolean isPassable(BlockPos pos) {
        return !level.getBlockState(pos).blocksMotion() && level.getFluidState(pos).getType() != Fluids.LAVA;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        if (path == null) return false;
        this.speedModifier = speed;
        this.lastProgressTick = mob.tickCount;
        this.lastProgressPos = mob.position();
        return true;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    // Heads for the next node, taking it as reached within about half a block; gives up when
    // the mob has made no headway for three seconds.
    public void tick() {
        if (isDone()) return;
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos node = path.getNextNodePos();
        double dx = node.getX() + 0.5 - mob.getX(), dz = node.getZ() + 0.5 - mob.getZ();
        if (dx * dx + dz * dz < reach * reach && Math.abs(node.getY() - mob.getY()) < 1.0) {
            path.advance();
            if (path.isDone()) return;
            node = path.getNextNodePos();
        }
        mob.getMoveControl().setWantedPosition(node.getX() + 0.5, node.getY(), node.getZ() + 0.5, speedModifier);
        if (mob.horizontalCollision && mob.onGround()) mob.getJumpControl().jump();
        if (mob.tickCount - lastProgressTick >= 60) {
            if (mob.position().distanceToSqr(lastProgressPos) < 1.0) stop();
            lastProgressTick = mob.tickCount;
            lastProgressPos = mob.position();
        }
    }
}
