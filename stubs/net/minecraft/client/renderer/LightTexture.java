// Stand-in for Minecraft's LightTexture (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    // Block light in the low short, sky light in the high short, 4 bits up each.
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
