// Stand-in for NeoForge's PacketDistributor (NeoForge cannot be had here).
package net.neoforged.neoforge.network;

import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Sends payloads across the stand-in connection: each is encoded with its registered codec,
// decoded again and handled at once on the receiving side (one game thread runs both sides).
public final class PacketDistributor {
    // Set by the game: the one connected player, whose client is the game's client.
    public static Supplier<ServerPlayer> serverPlayer;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(payload, PacketFlow.SERVERBOUND, serverPlayer.get());
    }

    // Only the connected player has a client to receive it.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Any other player gets nothing; NeoForge sends to whichever player is given.
        if (player == serverPlayer.get()) deliver(payload, PacketFlow.CLIENTBOUND, Minecraft.getInstance().player);
    }

    // The connected player's client tracks every entity of the level the player is in.
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        ServerPlayer player = serverPlayer.get();
        // Being in the same level stands for tracking here; NeoForge checks which clients track
        // the entity.
        if (player.level() == entity.level()) sendToPlayer(player, payload);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, PacketFlow flow, Player contextPlayer) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.find(payload.type());
        if (registration == null || !registration.allows(flow)) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        registration.codec().encode(buf, payload);
        Object received = registration.codec().decode(buf);
        // The handler runs before the send returns; NeoForge handles the payload later on the
        // receiving side.
        registration.handler().handle(received, new Context(contextPlayer, flow));
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
    }
}
