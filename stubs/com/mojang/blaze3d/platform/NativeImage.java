// Stand-in for Blaze3D's NativeImage (Minecraft's renderer cannot be had here).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

// A PNG held in memory, decoded with ImageIO.
public class NativeImage {
    /**
     * Pixels live on the heap here, while Blaze3D's NativeImage holds native memory and must be
     * closed.
     */
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) {
            throw new IOException("not a readable image");
        }
        return new NativeImage(img);
    }
}
