// Stand-in for Minecraft's Biome (the game cannot be had here).
package net.minecraft.world.level.biome;

// One biome per dimension here; only its key is ever read.
public class Biome {
}
