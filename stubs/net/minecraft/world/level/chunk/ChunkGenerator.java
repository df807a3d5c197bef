// Stand-in for Minecraft's ChunkGenerator (the game cannot be had here).
package net.minecraft.world.level.chunk;

import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

// Generates no structures: it searches those that "/place structure" put down in its level.
public class ChunkGenerator {
    private final Map<BlockPos, Holder<Structure>> placed;

    public ChunkGenerator(Map<BlockPos, Holder<Structure>> placed) {
        this.placed = placed;
    }

    // The nearest one of the set (horizontally) whose chunk is at most searchRadius chunks away
    // on each axis, as the real search goes out in square rings of chunks; null when none.
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structure,
            BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        // skipKnownStructures is ignored here, where vanilla uses it to pass over structures that
        // are already found, and no structure is ever generated to be searched.
        Pair<BlockPos, Holder<Structure>> nearest = null;
        long nearestDist = Long.MAX_VALUE;
        for (Map.Entry<BlockPos, Holder<Structure>> entry : placed.entrySet()) {
            BlockPos at = entry.getKey();
            if (!structure.contains(entry.getValue())
                    || Math.abs((at.getX() >> 4) - (pos.getX() >> 4)) > searchRadius
                    || Math.abs((at.getZ() >> 4) - (pos.getZ() >> 4)) > searchRadius) continue;
            long dx = at.getX() - pos.getX();
            long dz = at.getZ() - pos.getZ();
            long dist = dx * dx + dz * dz;
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = Pair.of(at, entry.getValue());
            }
        }
        return nearest;
    }
}
