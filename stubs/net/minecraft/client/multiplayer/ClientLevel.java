// Stand-in for Minecraft's ClientLevel (Minecraft's client cannot be had here).
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// The client's view of one dimension: the blocks are its server level's, the entities are client
// copies the game adds, updates from their server entity every tick, and removes.
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, Map<BlockPos, BlockState> blocks) {
        super(dimension, true, blocks);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
        entity.onAddedToLevel();
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.remove(reason);
            entities.remove(entity);
            entity.onRemovedFromLevel();
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableList(entities);
    }
}
