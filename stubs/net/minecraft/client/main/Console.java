// Stand-in for Minecraft's chat screen, keyboard and mouse (the game cannot be had here): one console line of input.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.common.NeoForge;

// "/..." commands, "!..." input lines, anything else is chat.
final class Console {
    private Console() {
    }

    static void handle(String line) {
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
            } else if (line.startsWith("!")) {
                input(line.substring(1).split(" ", 2));
            } else {
                chat(line);
            }
        } catch (RuntimeException e) {
            Main.LOGGER.error("'{}' failed", line, e);
        }
    }

    // A client command when the client dispatcher knows the first word, else a server command run as Dev.
    private static void command(String input) {
        boolean client = Main.CLIENT_COMMANDS.getRoot().getChild(input.split(" ", 2)[0]) != null;
        CommandDispatcher<CommandSourceStack> dispatcher = client ? Main.CLIENT_COMMANDS : Main.SERVER_COMMANDS;
        CommandSourceStack source = client
                ? new CommandSourceStack(null, message -> Main.print("[chat] ", message))
                : CommandSourceStack.forPlayer(Main.dev);
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            Main.print("[chat] ", Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            Main.LOGGER.error("Command '{}' failed", input, e);
            Main.print("[chat] ", Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    // The client posts ClientChatEvent; unless cancelled the server shows the message to everyone.
    private static void chat(String text) {
        ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(text));
        if (event.isCanceled()) return;
        Component message = Component.literal("<" + Main.dev.getScoreboardName() + "> " + event.getMessage());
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
                Entity helper = nearestHelper(dev);
                if (helper != null) dev.interactOn(helper, InteractionHand.MAIN_HAND);
            }
            case "attack" -> {
                Entity helper = nearestHelper(dev);
                if (helper != null) dev.attack(helper);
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
            default -> Main.LOGGER.warn("Unknown input line; try !key !type !click !scroll !slot !sneak !use !interact !attack !screen !frame !quit");
        }
    }

    // Using the held item, as the server does for a use packet: not while it cools down.
    private static void use(ServerPlayer dev) {
        ItemStack held = dev.getMainHandItem();
        if (held.isEmpty() || dev.getCooldowns().isOnCooldown(held.getItem())) return;
        InteractionResultHolder<ItemStack> result = held.use(dev.level(), dev, InteractionHand.MAIN_HAND);
        if (result.getObject() != held) dev.setItemSlot(EquipmentSlot.MAINHAND, result.getObject());
    }

    // The nearest blighted_helper:helper in Dev's level.
    private static Entity nearestHelper(ServerPlayer dev) {
        List<Entity> helpers = dev.level().getAllEntities().stream()
                .filter(e -> !e.isRemoved() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals("blighted_helper:helper"))
                .sorted(Comparator.comparingDouble(dev::distanceToSqr)).toList();
        if (helpers.isEmpty()) Main.LOGGER.warn("No helper in Dev's level");
        return helpers.isEmpty() ? null : helpers.get(0);
    }
}
