// Stand-in for Minecraft's ServerPlayer (the game cannot be had here).
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

// The server's player. With no network, what the server would send it goes to static hooks
// the game sets: chat and action-bar lines, and menus to open on the client.
public class ServerPlayer extends Player {
    // The game prints these as "[chat] <text>" and "[actionbar] <text>".
    public static BiConsumer<ServerPlayer, Component> chatSink = (player, message) -> { };
    public static BiConsumer<ServerPlayer, Component> actionBarSink = (player, message) -> { };
    // Hands an opened menu, its title and the extra data written for the client to the game.
    public static MenuOpener menuOpener = (player, menu, title, extraData) -> { };

    public interface MenuOpener {
        void open(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData);
    }

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // A teleport that may cross into another level: the player leaves its level and joins the target.
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void sendSystemMessage(Component message) {
        chatSink.accept(this, message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? actionBarSink : chatSink).accept(this, message);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The game sends this sound to this player alone; here it goes through the level's
        // playSound with no player left out.
        level().playSound(null, getX(), getY(), getZ(), sound, source, volume, pitch);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    // Makes the server-side menu, writes the extra data for the client and hands both on.
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraDataWriter.accept(extraData);
        containerMenu = menu;
        menuOpener.open(this, menu, provider.getDisplayName(), extraData);
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Null means no menu here; in the game containerMenu falls back to the player's
        // inventoryMenu and is never null.
        containerMenu = null;
    }

    // Each tick the server closes an open menu the player may no longer use (its stillValid says no).
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    // No bed is ever slept in here, so there is no respawn point: players respawn at world spawn.
    public BlockPos getRespawnPosition() {
        return null;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return Level.OVERWORLD;
    }
}
