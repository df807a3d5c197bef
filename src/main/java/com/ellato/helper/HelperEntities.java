/*
 * Registers the helper entity type through a deferred register and wires related mod-bus
 * listeners. register must be called with the mod bus at startup so the type, its attributes and
 * the creative-tab entry are added during loading.
 */
package com.ellato.helper;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HelperEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, BlightedHelper.MOD_ID);

    /**
     * Hitbox is 0.6 wide and 2.0 tall with eyes at 1.78; clients track it within 10 chunks and get
     * position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HelperEntity>> HELPER =
            ENTITIES.register("helper", () -> EntityType.Builder.of(HelperEntity::new, MobCategory.MISC)
                    .sized(0.6F, 2.0F)
                    .eyeHeight(1.78F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("helper"));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The same mod bus is also passed to HelperInventory for its own registration.
        HelperInventory.register(modBus);
        modBus.addListener(HelperEntities::onAttributes);
        modBus.addListener(HelperEntities::onCreativeTab);
    }

    /**
     * A living entity type needs its attributes registered here, or it cannot be spawned.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(HELPER.get(), HelperEntity.createAttributes().build());
    }

    private static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Adds the Dream Charm only to the Tools and Utilities tab.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept((ItemLike) HelperItems.DREAM_CHARM.get());
        }
    }
}
