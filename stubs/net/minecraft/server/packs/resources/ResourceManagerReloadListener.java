// Stand-in for Minecraft's ResourceManagerReloadListener (Minecraft's resource system cannot be had here).
package net.minecraft.server.packs.resources;

// A reload listener that does all its work in one call.
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);

    @Override
    default void reload(ResourceManager resourceManager) {
        onResourceManagerReload(resourceManager);
    }
}
