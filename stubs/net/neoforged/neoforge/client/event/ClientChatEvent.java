// Stand-in for NeoForge's ClientChatEvent (NeoForge cannot be had here).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

// Game-bus event for chat the local player sends; cancelling keeps it from the server.
public class ClientChatEvent extends Event implements ICancellableEvent {
    private String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
