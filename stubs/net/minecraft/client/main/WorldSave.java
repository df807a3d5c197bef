// Stand-in for Minecraft's world storage (player data, entity chunks, saved data files): the stand-in game's save.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLPaths;

// The world under run/world: Dev's player data in playerdata/<uuid>.dat and, per level folder, its
// entities in entities.dat and its saved data in data/. No files there means a new world.
final class WorldSave {
    private static final Path PLAYER_DATA = FMLPaths.GAMEDIR.get().resolve("world").resolve("playerdata");

    private WorldSave() {
    }

    /**
     * Only player data, entities and saved data are written; the game also saves level.dat and the
     * block chunks, so day time, weather and changed blocks are not kept here.
     */
    static void save(MinecraftServer server, ServerPlayer dev) throws IOException {
        Files.createDirectories(PLAYER_DATA);
        NbtIo.write(dev.saveWithoutId(new CompoundTag()), PLAYER_DATA.resolve(dev.getUUID() + ".dat"));
        for (ServerLevel level : server.getAllLevels()) {
            ListTag entities = new ListTag();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Player || entity.isRemoved()) continue;
                CompoundTag tag = new CompoundTag();
                tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                entities.add(entity.saveWithoutId(tag));
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Entities", entities);
            Files.createDirectories(level.folder.resolve("data"));
            // Each level's entities go into one file, where the game splits them into per-region
            // files.
            NbtIo.write(tag, level.folder.resolve("entities.dat"));
            level.getDataStorage().save();
        }
    }

    // Before Dev logs in: Dev's data into Dev, and each level's entities into it.
    static void load(MinecraftServer server, ServerPlayer dev) throws IOException {
        CompoundTag player = NbtIo.read(PLAYER_DATA.resolve(dev.getUUID() + ".dat"));
        if (player != null) dev.load(player);
        for (ServerLevel level : server.getAllLevels()) {
            CompoundTag saved = NbtIo.read(level.folder.resolve("entities.dat"));
            if (saved == null) continue;
            for (Tag entry : saved.getList("Entities", Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) entry;
                Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id"))).create(level);
                entity.load(tag);
                level.addFreshEntity(entity);
            }
        }
    }
}
