// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game cannot be had here).
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

// A logged-in player's connection. There is no network here: it only marks the player online.
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }
}
