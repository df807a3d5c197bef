// Stand-in for Minecraft's PickaxeItem (the game cannot be had here).
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tiers tier, Properties properties) {
        super(tier, "pickaxe", properties);
    }
}
