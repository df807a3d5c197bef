// Stand-in for Minecraft's ServerLevel (the game cannot be had here).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.fml.loading.FMLPaths;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    // The stand-in game saves this level's entities and its data/ here.
    public final Path folder = FMLPaths.GAMEDIR.get().resolve("world").resolve(dimension().location().getPath());
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(folder.resolve("data").toFile(), registryAccess());
    private final Map<BlockPos, Holder<Structure>> structures = new LinkedHashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(new ChunkGenerator(structures));

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, new HashMap<>());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * Spawn is fixed at 0, 64, 0 here, whereas the game reads it from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        return players;
    }

    // The player leaves this level at once, as when another level takes it in.
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason is ignored and the player is only dropped from the entity list, not marked
        // removed; the game calls player.remove with the reason.
        entities.remove(player);
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity entity : entities) if (entity.getUUID().equals(id) && !entity.isRemoved()) return entity;
        return null;
    }

    // No client draws particles, so none are sent; the count of players reached is 0.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    // One server tick of this level: time, block entities (furnaces cook), then entities.
    public void tick() {
        tickTime();
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) blockEntity.tick();
        tickEntities();
    }

    // Structures are not generated; "/place structure <id> x y z" records one here for the generator's search.
    public void placeStructure(Holder<Structure> structure, BlockPos pos) { structures.put(pos, structure); }
}
