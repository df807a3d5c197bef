// Stand-in for Minecraft's CommandSourceStack (the game cannot be had here).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

// Who runs a command and where its replies go: a server player's chat, or the client's own chat for client commands.
public class CommandSourceStack {
    private final ServerPlayer player;
    private final Consumer<Component> output;
    private final int permissionLevel;

    // player is null for the client's own commands (the game passes an output that prints to the client chat).
    public CommandSourceStack(ServerPlayer player, Consumer<Component> output, int permissionLevel) {
        this.player = player;
        this.output = output;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player, player::sendSystemMessage, permissionLevel);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here, whereas Minecraft's stack also sends logged successes to
        // operators and the server log.
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        // Failures are sent unstyled here, whereas Minecraft's stack colours them red.
        output.accept(message);
    }
}
