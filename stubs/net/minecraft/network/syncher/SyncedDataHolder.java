// Stand-in for Minecraft's SyncedDataHolder (the game cannot be had here).
package net.minecraft.network.syncher;

// The owner of a SynchedEntityData (the entity), told whenever one of its values changes.
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
