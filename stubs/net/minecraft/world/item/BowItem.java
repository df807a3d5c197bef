// Stand-in for Minecraft's BowItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * Never shoots here.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
