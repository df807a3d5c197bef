// Stand-in for FML's ModConfig (NeoForge cannot be had here).
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
