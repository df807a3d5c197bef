// Stand-in for Minecraft's ServerChunkCache (the game cannot be had here).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;

// A level's chunks are its flat ground here; it only hands out the level's generator.
public class ServerChunkCache {
    private final ChunkGenerator generator;

    ServerChunkCache(ChunkGenerator generator) {
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
