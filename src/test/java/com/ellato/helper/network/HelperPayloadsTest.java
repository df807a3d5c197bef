package com.ellato.helper.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;

// Jobs 15, 17, 21: every payload crosses the wire through its own StreamCodec unchanged.
class HelperPayloadsTest {
    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertFalse(buf.isReadable(), "bytes left over after decoding " + value);
        return back;
    }

    // Fields keep their order and values (negative amounts, empty and non-ASCII text included);
    // no two payload types share an id.
    @Test
    void payloadsRoundTrip() {
        HelperPayloads.AgentDirective directive = new HelperPayloads.AgentDirective("mine", "iron ore", -3, "1 64 -20");
        assertEquals(directive, roundTrip(HelperPayloads.AgentDirective.CODEC, directive));
        HelperPayloads.ChooseStarter choose = new HelperPayloads.ChooseStarter(300, "Ëmily ✦");
        assertEquals(choose, roundTrip(HelperPayloads.ChooseStarter.CODEC, choose));
        HelperPayloads.AgentSay say = new HelperPayloads.AgentSay("Right behind you!", "");
        assertEquals(say, roundTrip(HelperPayloads.AgentSay.CODEC, say));
        HelperPayloads.ActionRequest action = new HelperPayloads.ActionRequest("stance", "FOLLOW");
        assertEquals(action, roundTrip(HelperPayloads.ActionRequest.CODEC, action));
        HelperPayloads.HelperSpeechSync sync = new HelperPayloads.HelperSpeechSync(70000, "Emily", "Hi there", "DEMON", "smug");
        assertEquals(sync, roundTrip(HelperPayloads.HelperSpeechSync.CODEC, sync));

        CompoundTag tag = new CompoundTag();
        tag.putString("name", "Emily");
        tag.putInt("variant", 2);
        CompoundTag back = roundTrip(HelperPayloads.OpenStarterSelect.CODEC, new HelperPayloads.OpenStarterSelect(tag)).data();
        assertEquals("Emily", back.getString("name"));
        assertEquals(2, back.getInt("variant"));


        List<CustomPacketPayload.Type<?>> types = List.of(HelperPayloads.OpenStarterSelect.TYPE,
                HelperPayloads.ChooseStarter.TYPE, HelperPayloads.UnsummonCompanion.TYPE, HelperPayloads.AgentDirective.TYPE,
                HelperPayloads.VoiceReset.TYPE, HelperPayloads.AgentSay.TYPE, HelperPayloads.ActionRequest.TYPE,
                HelperPayloads.HelperSpeechSync.TYPE);
        Set<String> ids = new HashSet<>();
        for (CustomPacketPayload.Type<?> type : types) ids.add(type.id().toString());
        assertEquals(types.size(), ids.size());
    }
}
