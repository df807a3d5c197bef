/*
 * Registers the mod's network payloads under one protocol version and sends each incoming packet
 * to the companion logic on the side that receives it. Client-bound handlers open the starter
 * screen, reset or drive the voice system, and play remote speech. Server-bound handlers look up
 * the sender's companion through HelperManager, then apply a starter choice, a directive or an
 * action. Every handler defers its work with enqueueWork so it runs on the main game thread rather
 * than the network thread. Speech sync goes both ways: the server checks a client's report and
 * relays it to nearby players, who play it.
 */
package com.ellato.helper.network;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperManager;
import com.ellato.helper.ai.EmilyBrain;
import com.ellato.helper.client.HelperAutoAi;
import com.ellato.helper.client.starter.HelperStarterClient;
import com.ellato.helper.client.voice.HelperVoice;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class HelperNetworking {

    /**
     * Each registration pairs a payload's TYPE and CODEC from HelperPayloads with a handler, and
     * the play* method chosen fixes which side may receive that payload.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server compare this version string for the channel when they connect.
        PayloadRegistrar r = event.registrar("1.0.0");

        r.playToClient(HelperPayloads.OpenStarterSelect.TYPE, HelperPayloads.OpenStarterSelect.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> HelperStarterClient.openScreen(p.data())));

        r.playToServer(HelperPayloads.ChooseStarter.TYPE, HelperPayloads.ChooseStarter.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // The instanceof check skips the work when the context carries no server
                    // player; variant id and name are forwarded as sent.
                    if (ctx.player() instanceof ServerPlayer sp) HelperManager.chooseStarter(sp, p.variantId(), p.name());
                }));

        r.playToServer(HelperPayloads.UnsummonCompanion.TYPE, HelperPayloads.UnsummonCompanion.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) HelperManager.unsummon(sp);
                }));

        r.playToServer(HelperPayloads.AgentDirective.TYPE, HelperPayloads.AgentDirective.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        HelperEntity h = HelperManager.find(sp);
                        // Directives need an existing companion; without one the packet is dropped
                        // with no reply.
                        if (h == null) return;

                        // The verb "ask" in any letter case sends the target text to the free-form
                        // handler, while every other verb, including unknown ones, becomes a
                        // directive assigned to the companion's agent.
                        if ("ask".equalsIgnoreCase(p.verb())) {
                            EmilyBrain.handleFreeform(sp, h, p.target());
                        } else {
                            h.agent().assign(new com.ellato.helper.agent.EmilyDirective(
                                    p.verb(), p.target(), p.amount(), p.extra()));
                        }
                    }
                }));

        r.playToClient(HelperPayloads.VoiceReset.TYPE, HelperPayloads.VoiceReset.CODEC,
                (p, ctx) -> ctx.enqueueWork(HelperAutoAi::onCompanionChanged));

        r.playToClient(HelperPayloads.AgentSay.TYPE, HelperPayloads.AgentSay.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> HelperVoice.speak(p.text(), p.mood())));

        // Companion actions requested by the client (stance, target, stop, inventory, summon, tactic)
        r.playToServer(HelperPayloads.ActionRequest.TYPE, HelperPayloads.ActionRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        HelperEntity h = HelperManager.find(sp);
                        if (h == null) return;

                        // Matching is case-insensitive under Locale.ROOT, and an action with no
                        // matching case falls through and does nothing.
                        switch (p.action().toLowerCase(java.util.Locale.ROOT)) {
                            case "stance" -> {
                                try {
                                    // An unknown stance name makes valueOf throw before any state
                                    // changes, and the catch below turns that into a no-op.
                                    HelperEntity.Stance s = HelperEntity.Stance.valueOf(p.arg().toUpperCase(java.util.Locale.ROOT));
                                    // Steps run in order: abort the agent task, set the stance,
                                    // clear the attack, show an action-bar message keyed by the
                                    // stance name (for example "...helper_stance.follow"), then
                                    // speak a line.
                                    h.agent().abortTask(true);
                                    h.setStance(s);
                                    h.stopAttacking();
                                    sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.blighted_helper.helper_stance." + s.name().toLowerCase(java.util.Locale.ROOT), h.getDisplayName()), true);

                                    // Only FOLLOW, STAY and AGGRESSIVE have spoken lines here.
                                    switch (s) {
                                        case FOLLOW -> h.agent().say("Right behind you!", "happy");
                                        case STAY -> h.agent().say("Holding position here. Stay safe!", "calm");
                                        case AGGRESSIVE -> h.agent().say("Going on the offensive! Let's clear them out.", "battle");
                                    }
                                } catch (IllegalArgumentException ignored) {}
                            }
                            case "target" -> {
                                try {
                                    // The argument is the target's entity id in decimal;
                                    // non-numeric text throws and is ignored below.
                                    int id = Integer.parseInt(p.arg());
                                    Entity e = sp.serverLevel().getEntity(id);
                                    // A missing id gives null, which fails the instanceof test;
                                    // the target must also be alive and be neither the player nor
                                    // the companion.
                                    if (e instanceof net.minecraft.world.entity.LivingEntity living && living.isAlive() && living != sp && living != h) {
                                        h.agent().abortTask(true);
                                        h.commandAttack(living);
                                        sp.displayClientMessage(net.minecraft.network.chat.Component.literal("§c[" + h.getName().getString() + " -> " + living.getName().getString() + "] §fTarget acquired!").withStyle(net.minecraft.ChatFormatting.RED), true);
                                    }
                                } catch (NumberFormatException ignored) {}
                            }
                            case "stop" -> {
                                // Stop passes false to abortTask, whereas the stance and target
                                // actions pass true.
                                h.agent().abortTask(false);
                                h.stopAttacking();
                                sp.displayClientMessage(net.minecraft.network.chat.Component.literal(h.getName().getString() + " stopped attacking.").withStyle(net.minecraft.ChatFormatting.GREEN), true);
                            }
                            case "inventory" -> {
                                // 100.0 is a squared distance, so the menu opens only within 10
                                // blocks of the companion.
                                if (h.distanceToSqr(sp) <= 100.0) {
                                    com.ellato.helper.menu.HelperMenu.open(sp, h);
                                }
                            }
                            case "summon" -> {
                                // This branch is reached only when the player already has a
                                // companion, because of the null check above.
                                HelperManager.summonOrRecall(sp);
                            }
                            case "tactic" -> {
                                // The tactic is whatever fromString returns for the argument, and
                                // the message reports it by its enum name.
                                HelperEntity.CombatTactic tactic = HelperEntity.CombatTactic.fromString(p.arg());
                                h.setCombatTactic(tactic);
                                sp.displayClientMessage(net.minecraft.network.chat.Component.literal("⚔ Combat tactic set to: " + tactic.name()).withStyle(net.minecraft.ChatFormatting.GOLD), true);
                            }
                        }
                    }
                }));

        r.playBidirectional(HelperPayloads.HelperSpeechSync.TYPE, HelperPayloads.HelperSpeechSync.CODEC,
                (p, ctx) -> {
                    // The packet direction decides the role: a serverbound copy is relayed to
                    // others, and a clientbound copy is played locally.
                    if (ctx.flow().isServerbound()) {
                        if (ctx.player() instanceof ServerPlayer sp) {
                            ctx.enqueueWork(() -> broadcastHelperSpeech(sp, p));
                        }
                    } else {
                        ctx.enqueueWork(() -> HelperVoice.handleRemoteSpeech(p));
                    }
                }
        );
    }

    /**
     * Relays a client's speech only when the packet's entity id is the sender's own companion and
     * resolves to that same entity in the sender's level. It then sends the packet to every other
     * player in that level within 48 blocks and skips the sender.
     */
    private static void broadcastHelperSpeech(ServerPlayer source, HelperPayloads.HelperSpeechSync packet) {
        if (source == null || source.serverLevel() == null) return;

        HelperEntity helper = HelperManager.find(source);
        if (helper == null || helper.getId() != packet.entityId()) return;

        Entity entity = source.serverLevel().getEntity(packet.entityId());
        if (entity != helper) return;
        net.minecraft.world.phys.Vec3 pos = entity.position();

        for (ServerPlayer player : source.serverLevel().players()) {
            if (player == source) continue;
            // Squared distances avoid a square root: 48 × 48 = 2304, so a player 50 blocks away
            // (2500) is skipped.
            if (player.distanceToSqr(pos.x, pos.y, pos.z) > 48.0 * 48.0) continue;
            PacketDistributor.sendToPlayer(player, packet);
        }
    }
}
