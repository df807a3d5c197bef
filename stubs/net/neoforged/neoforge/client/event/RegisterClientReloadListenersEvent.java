// Stand-in for NeoForge's RegisterClientReloadListenersEvent (NeoForge cannot be had here).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Mod-bus event: adds listeners that run on every client resource reload.
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    public void registerReloadListener(PreparableReloadListener listener) {
        Minecraft.getInstance().reloadListeners.add(listener);
    }
}
