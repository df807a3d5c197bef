// Stand-in for Minecraft's FluidState (the game cannot be had here).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/**
 * Holds only the fluid, without vanilla's level or falling flag.
 */
public class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(fluid); }
}
