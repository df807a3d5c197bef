// Stand-in for Minecraft's AbstractTexture (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
