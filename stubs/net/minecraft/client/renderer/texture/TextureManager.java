// Stand-in for Minecraft's TextureManager (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

// Keeps textures by id; render types refer to them by that id.
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        // A texture replaced under the same id is just dropped here, whereas Minecraft's manager
        // closes it.
        textures.put(id, texture);
    }

    // Dynamic textures get a fresh id per registration: minecraft:dynamic/<name>_<n>.
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        register(id, texture);
        return id;
    }
}
