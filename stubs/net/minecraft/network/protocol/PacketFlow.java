// Stand-in for Minecraft's PacketFlow (the game cannot be had here).
package net.minecraft.network.protocol;

// The direction a packet travels.
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isServerbound() {
        return this == SERVERBOUND;
    }
}
