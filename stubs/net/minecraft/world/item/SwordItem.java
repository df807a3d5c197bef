// Stand-in for Minecraft's SwordItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * It has no sweep ability and no cobweb mining speed, unlike Minecraft's sword.
 */
public class SwordItem extends TieredItem {
    public SwordItem(Tiers tier, Properties properties) {
        super(tier, properties);
    }
}
