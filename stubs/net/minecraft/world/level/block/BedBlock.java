// Stand-in for Minecraft's BedBlock (the game cannot be had here).
package net.minecraft.world.level.block;

// A bed is a single block here; the mod only asks whether a block is a bed.
public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
