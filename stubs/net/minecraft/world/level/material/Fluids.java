// Stand-in for Minecraft's Fluids (the game cannot be had here).
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/**
 * Three plain fluids; only water joins a tag here, while vanilla also tags lava.
 */
public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();

    static {
        FluidTags.WATER.bind(WATER);
    }
}
