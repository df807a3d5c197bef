// Stand-in for Better Combat's WeaponRegistry (the mod cannot be had here).
package net.bettercombat.logic;

import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

// Better Combat ships attribute files for the vanilla weapon kinds; here they follow the item class.
public final class WeaponRegistry {
    private WeaponRegistry() {}

    // null for items Better Combat has no attributes for.
    public static WeaponAttributes getAttributes(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof SwordItem) return new WeaponAttributes("sword", 3.0, false);
        if (item instanceof AxeItem) return new WeaponAttributes("axe", 3.0, false);
        if (item instanceof TridentItem) return new WeaponAttributes("trident", 3.5, true);
        if (item instanceof MaceItem) return new WeaponAttributes("mace", 3.0, false);
        return null;
    }
}
