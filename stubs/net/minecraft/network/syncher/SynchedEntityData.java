// Stand-in for Minecraft's SynchedEntityData (the game cannot be had here).
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

// An entity's values that the server keeps and its client copy mirrors.
public class SynchedEntityData {
    private final SyncedDataHolder holder;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<EntityDataAccessor<?>, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    // The owner class is not needed: values are kept per accessor object, so no ids are handed out.
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        // An accessor never defined gives null here, and set stores it without complaint; the
        // game's SynchedEntityData fails on an accessor its entity did not define.
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(values.put(key, value), value)) holder.onSyncedDataUpdated(key);
    }

    // Copies every value the other side holds (the server entity's) onto this one (its client
    // copy), as entity tracking does, telling the holder about each change.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void copyFrom(SynchedEntityData other) {
        for (Map.Entry<EntityDataAccessor<?>, Object> entry : other.values.entrySet()) {
            EntityDataAccessor key = entry.getKey();
            if (!Objects.equals(values.get(key), entry.getValue())) {
                values.put(key, key.serializer().copy(entry.getValue()));
                holder.onSyncedDataUpdated(key);
            }
        }
    }

    // Collects the defaults an entity defines in defineSynchedData.
    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            // Defining a key twice just replaces its default here; the game throws
            // IllegalStateException.
            values.put(key, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(holder, values);
        }
    }
}
