// Stand-in for Minecraft's OverlayTexture (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    // u: white flash amount, v: red hurt tint (3 = hurt, 10 = none).
    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
