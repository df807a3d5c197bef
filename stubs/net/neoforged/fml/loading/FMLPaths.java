// Stand-in for FML's FMLPaths (NeoForge cannot be had here).
package net.neoforged.fml.loading;

import java.nio.file.Path;

// The game directory is run/ under the working directory; configs live in run/config.
public enum FMLPaths {
    GAMEDIR(Path.of("run")),
    CONFIGDIR(Path.of("run", "config"));

    private final Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    public Path get() {
        return path;
    }
}
