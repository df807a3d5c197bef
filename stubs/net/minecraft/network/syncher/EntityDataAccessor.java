// Stand-in for Minecraft's EntityDataAccessor (the game cannot be had here).
package net.minecraft.network.syncher;

// Names one synced value of an entity class; values are stored per accessor, by identity.
public final class EntityDataAccessor<T> {
    private final EntityDataSerializer<T> serializer;

    EntityDataAccessor(EntityDataSerializer<T> serializer) {
        this.serializer = serializer;
    }

    public EntityDataSerializer<T> serializer() {
        return serializer;
    }
}
