// Stand-in for Minecraft's MaceItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * Here the mace is a plain Item, without Minecraft's smash attack.
 */
public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
