// Stand-in for NeoForge's ClientTickEvent (NeoForge cannot be had here).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

// Game-bus events around each client tick.
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
