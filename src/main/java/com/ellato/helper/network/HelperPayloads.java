/*
 * Defines the payload records that HelperNetworking registers and handles, one per kind of
 * message. Each record has a Type id in the "blighted_helper" namespace and a StreamCodec that
 * writes the listed fields in order. Records without fields use unit codecs, so only their type id
 * goes over the wire. Each type() returns the record's static TYPE, which is how a received
 * payload is matched to its registered handler.
 */
package com.ellato.helper.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class HelperPayloads {

    /**
     * Holds only nested types and a helper, so it is never instantiated.
     */
    private HelperPayloads() {}

    /**
     * Builds the id "blighted_helper:<path>", so "helper_choose_starter" becomes
     * blighted_helper:helper_choose_starter. Paths must differ across payloads, and T is inferred
     * from the field being assigned.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<T>(ResourceLocation.fromNamespaceAndPath("blighted_helper", path));
    }

    public record OpenStarterSelect(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenStarterSelect> TYPE =
                typeOf("helper_open_starter_select");

        /**
         * The single NBT compound is passed whole to the client starter screen.
         */
        public static final StreamCodec<ByteBuf, OpenStarterSelect> CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, OpenStarterSelect::data, OpenStarterSelect::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ChooseStarter(int variantId, String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ChooseStarter> TYPE =
                typeOf("helper_choose_starter");

        /**
         * Composite codecs write and read fields in the listed order. Reordering or adding a field
         * changes the wire format, so both sides need the same build.
         */
        public static final StreamCodec<ByteBuf, ChooseStarter> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ChooseStarter::variantId,
                        ByteBufCodecs.STRING_UTF8, ChooseStarter::name,
                        ChooseStarter::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record UnsummonCompanion() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UnsummonCompanion> TYPE =
                typeOf("helper_unsummon_companion");

        /**
         * A unit codec writes no bytes and decodes to this same instance.
         */
        public static final StreamCodec<ByteBuf, UnsummonCompanion> CODEC =
                StreamCodec.unit(new UnsummonCompanion());

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The verb picks the server path ("ask" for free-form text, anything else for a directive);
     * target, amount and extra go into the directive unchanged.
     */
    public record AgentDirective(String verb, String target, int amount, String extra) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AgentDirective> TYPE =
                typeOf("helper_agent_directive");

        public static final StreamCodec<ByteBuf, AgentDirective> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, AgentDirective::verb,
                        ByteBufCodecs.STRING_UTF8, AgentDirective::target,
                        ByteBufCodecs.VAR_INT, AgentDirective::amount,
                        ByteBufCodecs.STRING_UTF8, AgentDirective::extra,
                        AgentDirective::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record VoiceReset() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VoiceReset> TYPE =
                typeOf("helper_voice_reset");

        public static final StreamCodec<ByteBuf, VoiceReset> CODEC =
                StreamCodec.unit(new VoiceReset());

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Text and mood are handed to HelperVoice.speak on the client.
     */
    public record AgentSay(String text, String mood) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AgentSay> TYPE =
                typeOf("helper_agent_say");

        public static final StreamCodec<ByteBuf, AgentSay> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, AgentSay::text,
                        ByteBufCodecs.STRING_UTF8, AgentSay::mood,
                        AgentSay::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The action names a server branch, and the meaning of arg depends on it: a stance name, a
     * decimal entity id, a tactic name, or unused.
     */
    public record ActionRequest(String action, String arg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionRequest> TYPE =
                typeOf("helper_action_request");

        public static final StreamCodec<ByteBuf, ActionRequest> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ActionRequest::action,
                        ByteBufCodecs.STRING_UTF8, ActionRequest::arg,
                        ActionRequest::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sent in both directions. The server checks entityId against the sender's companion before
     * relaying the packet, then passes the whole packet to the receiving clients' voice handler.
     */
    public record HelperSpeechSync(int entityId, String name, String text, String voice, String mood) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HelperSpeechSync> TYPE =
                typeOf("helper_speech_sync");

        /**
         * All five fields are written in this order, with the entity id as a var-int and the four
         * strings as UTF-8.
         */
        public static final StreamCodec<ByteBuf, HelperSpeechSync> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, HelperSpeechSync::entityId,
                        ByteBufCodecs.STRING_UTF8, HelperSpeechSync::name,
                        ByteBufCodecs.STRING_UTF8, HelperSpeechSync::text,
                        ByteBufCodecs.STRING_UTF8, HelperSpeechSync::voice,
                        ByteBufCodecs.STRING_UTF8, HelperSpeechSync::mood,
                        HelperSpeechSync::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
