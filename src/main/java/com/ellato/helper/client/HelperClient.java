/*
 * Wires the companion into the client. On the mod bus it binds the helper entity type to
 * HelperSkinRenderer and registers a reload hook that clears that renderer's skin cache. On the
 * game bus it registers the client-only helperavatar command, whose subcommands flip AvatarConfig
 * flags, restart an idle flourish on loaded helper entities, trigger skin and parts reloads, or
 * print status, all reporting back through say.
 */
package com.ellato.helper.client;

import com.ellato.helper.AvatarConfig;
import com.ellato.helper.HelperEntities;
import com.ellato.helper.HelperEntity;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Client-side glue: renderer binding and the local slash command. */
@EventBusSubscriber(modid = "blighted_helper", value = Dist.CLIENT)
public class HelperClient {

    /** Listeners for events that are posted on the mod bus. */
    @EventBusSubscriber(modid = "blighted_helper", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {
        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // The constructor reference serves as the renderer factory, called with the renderer
            // context when renderers are built.
            event.registerEntityRenderer(HelperEntities.HELPER.get(), HelperSkinRenderer::new);
        }

        /**
         * The cast to ResourceManagerReloadListener gives the one-argument lambda a functional
         * target type.
         */
        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // Drop the cached skins on every client resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) mgr
                    -> HelperSkinRenderer.invalidateSkinCache());
        }
    }

    /** Client command for avatar toggles, idle flourishes and reloads. */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("helperavatar")
                .then(Commands.literal("dragonparts")
                    .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                        // The message reads the flag back from AvatarConfig rather than echoing
                        // the argument, so it reports the stored value.
                        AvatarConfig.setDragonParts(BoolArgumentType.getBool(ctx, "on"));
                        return say(ctx, "3D Dragon horns, wings & tail " + (AvatarConfig.dragonParts() ? "on" : "off") + ".");
                    })))
                .then(Commands.literal("idle")
                    .then(Commands.argument("variant", IntegerArgumentType.integer(0, 7)).executes(ctx -> {
                        // Brigadier limits variant to 0 through 7 before this runs, so
                        // out-of-range numbers are rejected as a syntax error.
                        int v = IntegerArgumentType.getInteger(ctx, "variant");
                        int n = 0;
                        // Only entities the client level currently holds are updated, and the
                        // fields are set on this client's copies of them.
                        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
                            if (e instanceof HelperEntity he) {
                                he.animIdleVariant = v;
                                // Setting the flourish length from the entity and the start to its
                                // current tickCount restarts the flourish from its first tick,
                                // even if one was already playing.
                                he.animFlourishTicks = he.flourishTicks();
                                he.animIdleStartTick = he.tickCount;
                                n++;
                            }
                        }
                        // n is 0 when no helper is loaded; the command still reports success.
                        return say(ctx, "Started idle flourish " + v + " on " + n + " helper(s).");
                    })))
                .then(Commands.literal("reloadparts").executes(ctx -> {
                    HelperSkinRenderer.reloadVariantParts();
                    // Resource packs reload after the variant parts, and that reload also fires
                    // the listener registered above, which clears the skin cache; the returned
                    // future is not awaited, so the message appears before the reload finishes.
                    Minecraft.getInstance().reloadResourcePacks();
                    return say(ctx, "Reloaded the variant parts and resource packs (config/blighted_helper-parts.json overrides the built-in file).");
                }))
                .then(Commands.literal("reload").executes(ctx -> {
                    // Drop cached skins so the current textures are what renders.
                    HelperSkinRenderer.invalidateSkinCache();
                    return say(ctx, "Reloaded Wren's skin textures.");
                }))
                .then(Commands.literal("envshading")
                    .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                        AvatarConfig.setEnvShading(BoolArgumentType.getBool(ctx, "on"));
                        return say(ctx, "Environmental 3D normal shading " + (AvatarConfig.envShading() ? "on" : "off") + ".");
                    })))
                .then(Commands.literal("status").executes(ctx -> say(ctx,
                    "Avatar: skin, dragonParts=" + AvatarConfig.dragonParts()
                    + ", envShading=" + AvatarConfig.envShading() + ".")))
        );
    }

    /**
     * Sends msg to the command source without broadcasting it to other operators and returns 1,
     * the success count Brigadier expects from an executed command.
     */
    private static int say(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }
}
