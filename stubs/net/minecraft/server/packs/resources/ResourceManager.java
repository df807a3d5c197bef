// Stand-in for Minecraft's ResourceManager (Minecraft's resource system cannot be had here).
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

// The client's assets: assets/<namespace>/<path> on the classpath (the mod's jar is the only pack).
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        return ResourceManager.class.getClassLoader().getResource(path) == null
                ? Optional.empty() : Optional.of(new Resource(path));
    }
}
