// Stand-in for Minecraft's RenderType (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

// A named render state; buffers are kept per type, so vertices are counted per name.
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    private static RenderType of(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull[" + texture + "]");
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout[" + texture + "]");
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes[" + texture + "]");
    }

    public static RenderType text(ResourceLocation texture) {
        return of("text[" + texture + "]");
    }

    public static RenderType lightning() {
        return of("lightning");
    }

    public static RenderType textBackground() {
        return of("text_background");
    }

    @Override
    public String toString() {
        // Only the short name; Minecraft's render types also print their render state.
        return name;
    }
}
