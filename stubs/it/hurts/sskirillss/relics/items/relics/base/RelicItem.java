// Stand-in for Relics' relic items (the mod cannot be had here).
package it.hurts.sskirillss.relics.items.relics.base;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.CuriosApi;

public class RelicItem extends Item implements IRelicItem {
    public RelicItem(Properties properties) {
        super(properties);
    }

    // Called once by the game at startup: two relics the helper's curio code reacts to, each
    // wearable in its curio slot.
    public static void bootstrap() {
        register("holy_locket", "necklace");
        register("leather_belt", "belt");
    }

    private static void register(String name, String slot) {
        Item item = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("relics", name),
                new RelicItem(new Item.Properties().stacksTo(1)));
        CuriosApi.slotTag(slot).bind(item);
    }
}
