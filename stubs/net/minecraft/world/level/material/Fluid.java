// Stand-in for Minecraft's Fluid (the game cannot be had here).
package net.minecraft.world.level.material;

// A fluid kind; only the empty fluid, water and lava exist here (see Fluids).
public class Fluid {
}
