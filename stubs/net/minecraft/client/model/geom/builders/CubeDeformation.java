// Stand-in for Minecraft's CubeDeformation (Minecraft's renderer cannot be had here).
package net.minecraft.client.model.geom.builders;

// How far a cube grows on each side, in pixels.
public class CubeDeformation {
    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
