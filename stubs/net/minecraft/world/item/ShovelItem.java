// Stand-in for Minecraft's ShovelItem (the game cannot be had here).
package net.minecraft.world.item;

/**
 * Using it makes no paths and puts out no campfires, unlike Minecraft.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tiers tier, Properties properties) {
        super(tier, "shovel", properties);
    }
}
