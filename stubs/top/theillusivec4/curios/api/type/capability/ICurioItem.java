// Stand-in for Curios' ICurioItem (the mod cannot be had here).
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

// Implemented by items that are curios: their equip rule and the modifiers they give when worn.
public interface ICurioItem {
    default boolean canEquip(SlotContext slotContext, ItemStack stack) { return true; }

    /**
     * Abstract here, while Curios makes this a default method.
     */
    CuriosApi.Modifiers getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack);
}
