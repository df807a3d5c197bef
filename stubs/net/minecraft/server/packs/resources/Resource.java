// Stand-in for Minecraft's Resource (Minecraft's resource system cannot be had here).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

// One asset file, opened from the classpath.
public class Resource {
    private final String path;

    Resource(String path) {
        this.path = path;
    }

    public InputStream open() throws IOException {
        InputStream in = Resource.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        return in;
    }
}
