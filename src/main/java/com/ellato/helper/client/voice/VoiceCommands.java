/*
 * Registers the client-side /helpervoice command tree and two lifecycle hooks. The say and mood
 * subcommands forward text, with an optional mood, to HelperVoice.speak and echo it back. The hud,
 * hudpos, bubble, bubblescale, holdtime and proactive subcommands each write one VoiceConfig
 * setting and confirm in chat, while stop and status call HelperVoice directly. The class is a
 * client-only event subscriber, so NeoForge registers its static handlers on the client alone. One
 * handler drives HelperVoice.tick after each client tick; the other stops playback and forgets
 * Emily's last position on logout.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.VoiceConfig;
import com.ellato.helper.ai.HelperMoods;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** Client-side /helpervoice commands and voice lifecycle hooks. */
@EventBusSubscriber(modid = "blighted_helper", value = Dist.CLIENT)
public final class VoiceCommands {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private VoiceCommands() {}

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Registered through the client command event, so these commands are handled on the
        // client.
        event.getDispatcher().register(Commands.literal("helpervoice")
                .then(Commands.literal("say")
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                .executes(context -> say(context, null))))
                .then(Commands.literal("mood")
                        .then(Commands.argument("mood", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        HelperMoods.all(),
                                        builder))
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(context -> say(
                                                context,
                                                StringArgumentType.getString(context, "mood"))))))
                .then(Commands.literal("hud")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean on = BoolArgumentType.getBool(context, "on");
                                    VoiceConfig.setActionBarHud(on);
                                    HelperVoice.chat("Companion dialogue HUD is now " + (on ? "on" : "off") + ".");
                                    // Returning 1 reports one success to Brigadier, as each
                                    // handler here does.
                                    return 1;
                                })))
                .then(Commands.literal("hudpos")
                        .then(Commands.argument("position", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        new String[]{"top", "above_hotbar", "off"}, builder))
                                .executes(context -> {
                                    // Lower-cased with Locale.ROOT so the result does not depend
                                    // on the default locale; words other than the three suggested
                                    // ones still reach VoiceConfig as typed.
                                    String pos = StringArgumentType.getString(context, "position").toLowerCase(Locale.ROOT);
                                    VoiceConfig.setHudPosition(pos);
                                    HelperVoice.chat("Dialogue HUD position set to '" + pos + "'.");
                                    return 1;
                                })))
                .then(Commands.literal("bubble")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean on = BoolArgumentType.getBool(context, "on");
                                    VoiceConfig.setSpeechBubbles(on);
                                    HelperVoice.chat("Speech bubble above Emily's head is now " + (on ? "on" : "off") + ".");
                                    return 1;
                                })))
                .then(Commands.literal("bubblescale")
                        .then(Commands.argument("scale", DoubleArgumentType.doubleArg(0.5, 2.5))
                                .executes(context -> {
                                    double scale = DoubleArgumentType.getDouble(context, "scale");
                                    VoiceConfig.setBubbleScale(scale);
                                    HelperVoice.chat("Speech bubble scale set to " + scale + "x.");
                                    return 1;
                                })))
                .then(Commands.literal("holdtime")
                        .then(Commands.argument("scale", DoubleArgumentType.doubleArg(0.5, 4.0))
                                .executes(context -> {
                                    double scale = DoubleArgumentType.getDouble(context, "scale");
                                    VoiceConfig.setHudHoldScale(scale);
                                    HelperVoice.chat("Dialogue HUD hold duration multiplier set to " + scale + "x.");
                                    return 1;
                                })))
                .then(Commands.literal("proactive")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(context -> {
                                    boolean on = BoolArgumentType.getBool(context, "on");
                                    VoiceConfig.setProactiveAi(on);
                                    HelperVoice.chat("Proactive reactions & chat orders ('Emily, ...') are now " + (on ? "on" : "off") + ".");
                                    return 1;
                                })))
                .then(Commands.literal("stop").executes(context -> {
                    HelperVoice.stop();
                    return 1;
                }))
                .then(Commands.literal("status").executes(context -> {
                    HelperVoice.chat("Voice config: enabled=" + VoiceConfig.enabled()
                            + ", hud=" + VoiceConfig.actionBarHud() + " (" + VoiceConfig.hudPosition() + ")"
                            + ", bubbles=" + VoiceConfig.speechBubbles()
                            + ", proactiveAi=" + VoiceConfig.proactiveAi());
                    // Passing chat as the line consumer makes HelperVoice's own status lines
                    // follow the config line in chat.
                    HelperVoice.status(HelperVoice::chat);
                    return 1;
                })));
    }

    /**
     * mood is null for the plain say form, which also drops the parentheses from the echo, so the
     * reply reads "Speaking: hi" instead of "Speaking (calm): hi".
     */
    private static int say(CommandContext<CommandSourceStack> context, String mood) {
        String text = StringArgumentType.getString(context, "text");
        HelperVoice.speak(text, mood);
        context.getSource().sendSuccess(
                () -> Component.literal(
                        "Speaking" + (mood == null ? "" : " (" + mood + ")") + ": " + text),
                false);
        return 1;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick, after that tick's work, and drives HelperVoice's periodic
        // updates.
        HelperVoice.tick();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stopping ends any line that is playing. Clearing the last known position keeps a sink in
        // the next world from anchoring to a position from this one.
        HelperVoice.stop();
        HelperVoice.clearLastKnownEmily();
    }
}
