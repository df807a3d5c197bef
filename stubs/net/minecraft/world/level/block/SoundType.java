// Stand-in for Minecraft's SoundType, a block's break/hit/place sounds (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Each kind names only break, hit and place events, with none of vanilla's step and fall sounds or
 * its volume and pitch.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType EMPTY = new SoundType("empty");

    private final SoundEvent breakSound;
    private final SoundEvent hitSound;
    private final SoundEvent placeSound;

    private SoundType(String name) {
        breakSound = event("block." + name + ".break");
        hitSound = event("block." + name + ".hit");
        placeSound = event("block." + name + ".place");
    }

    private static SoundEvent event(String id) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id));
    }

    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
