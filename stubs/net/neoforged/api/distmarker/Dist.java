// Stand-in for NeoForge's Dist (NeoForge cannot be had here).
package net.neoforged.api.distmarker;

// The side a class is meant for; the stand-in game is a client with an integrated server.
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
