// Stand-in for Minecraft's AxeItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * No log stripping.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tiers tier, Properties properties) {
        super(tier, "axe", properties);
    }
}
