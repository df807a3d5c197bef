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

    // Called once by the game at startup: the relics the helper's curio code reacts to, each
    // wearable in its curio slot.
    public static void bootstrap() {
        register("necklace", "holy_locket", "jellyfish_necklace", "reflection_necklace", "spider_necklace");
        register("ring", "bastion_ring", "chorus_inhibitor", "leafy_ring");
        register("belt", "leather_belt", "drowned_belt", "hunter_belt");
        register("hands", "rage_glove", "wool_mitten");
        register("head", "fragrant_flower");
        register("back", "arrow_quiver");
        register("body", "midnight_robe");
        register("feet", "amphibian_boot", "aqua_walker", "ice_breaker", "ice_skates", "magma_walker",
                "phantom_boot", "roller_skates", "springy_boot");
        register("charm", "blazing_flask", "ghost_skin_talisman", "infinity_ham", "lucky_horseshoe",
                "scarab_talisman", "shadow_glaive", "slime_heart", "soul_devourer", "space_dissector",
                "spore_sack", "stellar_catalyst");
    }

    private static void register(String slot, String... names) {
        for (String name : names) {
            // Every relic here is a bare RelicItem that stacks to 1, so none has the abilities its
            // own item class gives it in Relics.
            Item item = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("relics", name),
                    new RelicItem(new Item.Properties().stacksTo(1)));
            CuriosApi.slotTag(slot).bind(item);
        }
    }
}
