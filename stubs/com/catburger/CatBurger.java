// Stand-in for Cat Burger's main class (the mod cannot be had here).
package com.catburger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.CuriosApi;

public final class CatBurger {
    private CatBurger() {}

    // Called once by the game at startup: the burger, worn as a charm.
    public static void bootstrap() {
        Item item = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("catburger", "cat_burger"),
                new Item(new Item.Properties().stacksTo(1)));
        CuriosApi.slotTag("charm").bind(item);
    }
}
