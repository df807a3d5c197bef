// Stand-in for Marbled's First Aid's main class (the mod cannot be had here).
package net.marblednull.marbledsfirstaid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MarbledsFirstAid {
    private MarbledsFirstAid() {}

    // Called once by the game at startup: the first-aid items the helper can be treated with.
    public static void bootstrap() {
        for (String name : new String[] {"bandaid", "bandaid_box", "pain_pills", "curative_pills", "bandages",
                "stimpack", "tonic", "adrenaline_syringe", "morphine", "morphine_syringe", "panacea_pills",
                "elixir", "medkit", "first_aid_kit", "medical_bag"}) {
            BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("marbledsfirstaid", name),
                    new Item(new Item.Properties()));
        }
    }
}
