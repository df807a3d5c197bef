// Stand-in for Minecraft's CustomPacketPayload (the game cannot be had here).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

// A mod's packet; its Type names it for the payload registry.
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
