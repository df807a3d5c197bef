// Stand-in for NeoForge's IPayloadContext (NeoForge cannot be had here).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

// What a payload handler knows about the packet it handles.
public interface IPayloadContext {
    // The sender on the server, the client's own player on the client.
    Player player();

    PacketFlow flow();

    // Runs the work on the game thread; handlers already run there, so it runs at once.
    default void enqueueWork(Runnable work) {
        work.run();
    }
}
