// Stand-in for Minecraft's PreparableReloadListener (Minecraft's resource system cannot be had here).
package net.minecraft.server.packs.resources;

// Something that reloads its data when the resource packs are reloaded.
public interface PreparableReloadListener {
    /**
     * Synchronous here; the game's reload runs asynchronously and returns a CompletableFuture.
     */
    void reload(ResourceManager resourceManager);
}
