/*
 * Registers, on the client mod bus, the screen factory that opens a HelperScreen for each
 * HelperInventory menu the client is asked to show.
 */
package com.ellato.helper.client;

import com.ellato.helper.HelperInventory;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "blighted_helper", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HelperClientMod {

    private HelperClientMod() {}

    @SubscribeEvent
    public static void onScreens(RegisterMenuScreensEvent event) {
        event.register(HelperInventory.MENU.get(),
                (menu, playerInv, title) -> new HelperScreen(menu, playerInv, title));
    }
}
