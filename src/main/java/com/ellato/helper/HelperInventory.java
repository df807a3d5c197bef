/*
 * Registers, under the "blighted_helper" namespace, a serializable attachment holding a 27-slot
 * item handler (the helper's bag) and the menu type for the helper inventory. It also gives the
 * helper entity type every registered attribute. register must be called with an event bus so that
 * the deferred registers and the attribute listener are hooked up. BAG and MENU only resolve after
 * that registration has run.
 */
package com.ellato.helper;

import com.ellato.helper.menu.HelperMenu;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class HelperInventory {
    public static final int BAG_SLOTS = 27;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "blighted_helper");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "blighted_helper");

    /**
     * When a holder has no bag yet, the attachment creates an empty BAG_SLOTS handler. Being
     * serializable, the contents are saved with the holder.
     */
    public static final Supplier<AttachmentType<ItemStackHandler>> BAG = ATTACHMENTS.register(
            "helper_bag",
            () -> AttachmentType.serializable(() -> new ItemStackHandler(BAG_SLOTS)).build());

    /**
     * Built through IMenuTypeExtension so the client builds its copy of the menu from the network
     * buffer via HelperMenu::fromNetwork.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<HelperMenu>> MENU =
            MENUS.register("helper_inventory", () -> IMenuTypeExtension.create(HelperMenu::fromNetwork));

    private HelperInventory() {
    }

    static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
        MENUS.register(bus);
        bus.addListener(HelperInventory::onAttributes);
    }

    private static void onAttributes(EntityAttributeModificationEvent event) {
        EntityType<HelperEntity> helper = HelperEntities.HELPER.get();
        // The has check skips attributes the helper type already has, so their configured defaults
        // stay as they are. Only missing ones are added.
        for (Holder.Reference<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            if (!event.has(helper, attribute)) {
                event.add(helper, attribute);
            }
        }
    }
}
