// Stand-in for More Relics' main class (the mod cannot be had here).
package com.morerelics;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.CuriosApi;

public final class MoreRelics {
    private MoreRelics() {}

    // Called once by the game at startup: the relics the helper's curio code reacts to, each
    // wearable in its curio slot.
    public static void bootstrap() {
        register("head", "bionic_eye", "crown_of_the_legend", "tyrant_mask");
        register("necklace", "opal_necklace", "slumbering_amulet", "whispering_amulet", "twin_fangs");
        register("back", "shieldweave_cape", "vertebrax");
        register("body", "runic_plate", "biojoint");
        register("belt", "weavers_spool");
        register("hands", "gravitum_glove", "mass_gauntlet", "swiftedge");
        register("feet", "gravitum_strider");
        register("charm", "axolotl_cream", "eject_button", "epoch_apple", "guts_orb", "king_crimson",
                "made_in_heaven", "moodworm", "sentient_rust", "thermoseismic_heart", "wonder_of_u");
    }

    private static void register(String slot, String... names) {
        for (String name : names) {
            Item item = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("morerelics", name),
                    new Item(new Item.Properties().stacksTo(1)));
            CuriosApi.slotTag(slot).bind(item);
        }
    }
}
