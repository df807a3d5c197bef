// Stand-in for Minecraft's chat screen, keyboard and mouse (the game cannot be had here): one console line of input.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// "/..." commands, "!..." input lines, anything else is chat.
final class Console {
    private Console() {
    }

    static void handle(String line) {
        try {
            if (line.startsWith("/")) {
                command(line.substring(1), Main.dev);
            } else if (line.startsWith("!")) {
                input(line.substring(1).split(" ", 2));
            } else {
                chat(line, Main.dev);
            }
        } catch (RuntimeException e) {
            Main.LOGGER.error("'{}' failed", line, e);
        }
    }

    // A client command when the client dispatcher knows the first word, else a server command run
    // as the player; a joined player has no client here, so its commands are all the server's.
    private static void command(String input, ServerPlayer player) {
        boolean client = player == Main.dev && Main.CLIENT_COMMANDS.getRoot().getChild(input.split(" ", 2)[0]) != null;
        CommandDispatcher<CommandSourceStack> dispatcher = client ? Main.CLIENT_COMMANDS : Main.SERVER_COMMANDS;
        // Dev owns the world with cheats on, as in singleplayer (operator level 4); joined players are no operators.
        CommandSourceStack source = client
                ? new CommandSourceStack(null, message -> Main.print("[chat] ", message), 0)
                : CommandSourceStack.forPlayer(player, player == Main.dev ? 4 : 0);
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            Main.LOGGER.error("Command '{}' failed", input, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    // Dev's client posts ClientChatEvent (a joined player has no client here); unless cancelled
    // the server shows the message to everyone.
    private static void chat(String text, ServerPlayer sender) {
        if (sender == Main.dev) {
            // No ServerChatEvent is posted for the server side here, unlike NeoForge, where it can
            // cancel or change the message before it is broadcast.
            ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(text));
            if (event.isCanceled()) return;
            text = event.getMessage();
        }
        // The line goes out as a system message with the name prefixed, not as a player chat
        // message.
        Component message = Component.literal("<" + sender.getScoreboardName() + "> " + text);
        for (ServerPlayer player : Main.server.getPlayerList().getPlayers()) player.sendSystemMessage(message);
    }

    private static void input(String[] words) {
        String arg = words.length > 1 ? words[1] : "";
        ServerPlayer dev = Main.dev;
        switch (words[0]) {
            case "key" -> Minecraft.pressKey(arg);
            case "type" -> Minecraft.typeText(arg);
            // !click <x> <y> [right] [shift]
            case "click" -> {
                String[] a = arg.split(" ");
                Minecraft.click(Double.parseDouble(a[0]), Double.parseDouble(a[1]), arg.contains("right") ? 1 : 0,
                        arg.contains("shift"));
            }
            case "scroll" -> Minecraft.scroll(Double.parseDouble(arg));
            case "slot" -> dev.getInventory().selected = Math.max(0, Math.min(8, Integer.parseInt(arg)));
            case "sneak" -> dev.setShiftKeyDown(arg.equals("on"));
            case "use" -> use(dev);
            case "interact" -> {
                // No reach check here: the nearest entity of the type is used at any distance,
                // while the server refuses interactions and attacks beyond the player's reach.
                Entity target = nearest(dev, arg);
                if (target != null) dev.interactOn(target, InteractionHand.MAIN_HAND);
            }
            case "attack" -> {
                Entity target = nearest(dev, arg);
                if (target != null) dev.attack(target);
            }
            case "join" -> join(arg);
            // !as <name> <line>: a command or chat line from a joined player.
            case "as" -> {
                String[] a = arg.split(" ", 2);
                ServerPlayer player = Main.server.getPlayerList().getPlayerByName(a[0]);
                if (player == null) Main.LOGGER.warn("No player {} is online", a[0]);
                else if (a[1].startsWith("/")) command(a[1].substring(1), player);
                else chat(a[1], player);
            }
            case "screen" -> {
                Minecraft mc = Minecraft.getInstance();
                System.out.println("[render] " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()));
                for (String text : Minecraft.renderScreenText()) System.out.println("  " + text);
            }
            case "frame" -> {
                System.out.println("[frame]");
                for (String text : Minecraft.renderFrame()) System.out.println("  " + text);
            }
            case "quit" -> Main.running = false;
            default -> Main.LOGGER.warn("Unknown input line; try !key !type !click !scroll !slot !sneak !use !interact !attack !join !as !screen !frame !quit");
        }
    }

    // Using the held item, as the server does for a use packet: not while it cools down.
    private static void use(ServerPlayer dev) {
        ItemStack held = dev.getMainHandItem();
        // No spectator check and no PlayerInteractEvent.RightClickItem here, both of which the
        // server's item use in NeoForge has.
        if (held.isEmpty() || dev.getCooldowns().isOnCooldown(held.getItem())) return;
        InteractionResultHolder<ItemStack> result = held.use(dev.level(), dev, InteractionHand.MAIN_HAND);
        if (result.getObject() != held) dev.setItemSlot(EquipmentSlot.MAINHAND, result.getObject());
    }

    // The nearest living entity of the given type ("minecraft:" when no namespace is given) in
    // Dev's level, other than Dev; without a type, the nearest blighted_helper:helper.
    private static Entity nearest(ServerPlayer dev, String type) {
        ResourceLocation id = ResourceLocation.tryParse(type.isEmpty() ? "blighted_helper:helper" : type);
        List<Entity> found = dev.level().getAllEntities().stream()
                .filter(e -> e != dev && e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(id))
                .sorted(Comparator.comparingDouble(dev::distanceToSqr)).toList();
        if (found.isEmpty()) Main.LOGGER.warn("No {} in Dev's level", type.isEmpty() ? "helper" : type);
        return found.isEmpty() ? null : found.get(0);
    }

    // A friend joins the game as on a LAN: a new player at world spawn, in the player list, logged
    // in on the server. It has no client here: what the server sends it is dropped.
    private static void join(String name) {
        ServerLevel level = Main.server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(Main.server, level, name);
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        Main.server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
}
