// Stand-in for Curios' SPacketSyncRender (the mod cannot be had here).
package top.theillusivec4.curios.common.network.server.sync;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import top.theillusivec4.curios.api.CuriosApi;

// Server to client: the render flag of one curio stack changed.
public record SPacketSyncRender(int entityId, String curioId, int slotId, boolean value) implements CustomPacketPayload {
    public static final Type<SPacketSyncRender> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("curios", "sync_render"));
    public static final StreamCodec<ByteBuf, SPacketSyncRender> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SPacketSyncRender::entityId, ByteBufCodecs.STRING_UTF8, SPacketSyncRender::curioId,
            ByteBufCodecs.VAR_INT, SPacketSyncRender::slotId, ByteBufCodecs.BOOL, SPacketSyncRender::value,
            SPacketSyncRender::new);

    @Override public Type<SPacketSyncRender> type() { return TYPE; }

    // Sets the flag on the client's copy of the entity.
    public static void handle(SPacketSyncRender msg, IPayloadContext context) {
        Entity entity = context.player().level().getEntity(msg.entityId());
        if (!(entity instanceof LivingEntity living)) return;
        CuriosApi.getCuriosInventory(living).flatMap(inv -> inv.getStacksHandler(msg.curioId())).ifPresent(stacks -> {
            if (msg.slotId() < stacks.getRenders().size()) stacks.getRenders().set(msg.slotId(), msg.value());
        });
    }
}
