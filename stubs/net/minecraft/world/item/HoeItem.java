// Stand-in for Minecraft's HoeItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * No tilling here.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tiers tier, Properties properties) {
        super(tier, "hoe", properties);
    }
}
