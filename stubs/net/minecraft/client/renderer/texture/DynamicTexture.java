// Stand-in for Minecraft's DynamicTexture (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

// A texture made from an image in memory; nothing is uploaded.
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }
}
