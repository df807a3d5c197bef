// Stand-in for Minecraft's TridentItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * It cannot be thrown or used for riptide here, unlike Minecraft's trident.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
