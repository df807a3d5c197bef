/*
 * Registers the mod's only item, a Dream Charm that stacks to one, through a deferred item
 * register tied to the mod's id. The holder can be handed out at once, but it resolves to the item
 * only after register has attached the register to the mod event bus and the item registry has
 * fired.
 */
package com.ellato.helper;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's items: only the Dream Charm.
 */
public final class HelperItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, BlightedHelper.MOD_ID);

    // One charm per player is all that is ever needed, so it does not stack.
    public static final DeferredHolder<Item, DreamCharmItem> DREAM_CHARM =
            ITEMS.register("dream_charm", () -> new DreamCharmItem(new Item.Properties().stacksTo(1)));

    private HelperItems() {
    }

    /**
     * Call once with the mod bus; until then DREAM_CHARM has no item behind it.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
