// Stand-in for Minecraft's client entry point (the game cannot be had here): starts the stand-in game.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A singleplayer game in the console: the integrated server and the client in one JVM, one game
// thread ticking both 20 times a second, standard input read on its own thread and queued here.
public class Main {
    static final Logger LOGGER = LoggerFactory.getLogger("game");
    static final CommandDispatcher<CommandSourceStack> SERVER_COMMANDS = new CommandDispatcher<>();
    static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    // One console line per tick, as a player types them; END marks the end of input.
    private static final BlockingQueue<String> INPUT = new LinkedBlockingQueue<>();
    private static final String END = "\0end";
    static MinecraftServer server;
    static ServerPlayer dev;
    static boolean running = true;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        // Loading: construct the mod, fill the registries, then the client's own registrations.
        ModLoader.load();
        ModLoader.register();
        ModLoader.postModBus(new RegisterMenuScreensEvent());
        ModLoader.postModBus(new EntityRenderersEvent.RegisterRenderers());
        ModLoader.postModBus(new RegisterClientReloadListenersEvent());
        loadLanguages();
        HostCommands.register(SERVER_COMMANDS);
        ModLoader.registerCommands(SERVER_COMMANDS, CLIENT_COMMANDS);
        Minecraft mc = Minecraft.getInstance();
        mc.reloadResourcePacks();

        // The world and the player Dev, who logs in on both sides.
        server = new MinecraftServer();
        dev = new ServerPlayer(server, server.overworld(), "Dev");
        dev.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        ServerPlayer.chatSink = (player, message) -> print("[chat] ", message);
        ServerPlayer.actionBarSink = (player, message) -> print("[actionbar] ", message);
        ServerPlayer.menuOpener = ClientSync::openMenu;
        PacketDistributor.serverPlayer = () -> dev;
        Level.soundSink = Main::playSound;
        server.getPlayerList().placeNewPlayer(dev);
        mc.gameMode.serverPlayer = dev;
        ClientSync.joinLevel(mc);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        LOGGER.info("Dev joined the world; type commands, chat or !lines");

        Thread console = new Thread(Main::readConsole, "Console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        while (running) {
            String line = INPUT.poll();
            if (line == END) break;
            if (line != null) Console.handle(line);
            if (!running) break;
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        stop(mc);
    }

    // One game tick: the server's, then the client's.
    static void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        ClientSync.tick(mc);
        mc.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Dev logs out on both sides, then the game ends.
    private static void stop(Minecraft mc) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(dev));
        server.getPlayerList().remove(dev);
        LocalPlayer player = mc.player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        LOGGER.info("Stopped");
        System.out.flush();
        System.exit(0);
    }

    private static void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) INPUT.add(line.strip());
            }
        } catch (IOException e) {
            LOGGER.error("Console input failed", e);
        }
        INPUT.add(END);
    }

    // Each namespace under assets/ on the classpath brings its en_us.json.
    private static void loadLanguages() throws Exception {
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("assets"))) {
            try (Stream<Path> namespaces = Files.list(Path.of(url.toURI()))) {
                namespaces.forEach(dir -> Language.load(dir.getFileName().toString()));
            }
        }
    }

    // What Dev sees, one line each; formatting codes are colours, not text.
    static void print(String tag, Component message) {
        System.out.println(tag + message.getString().replaceAll("§.", ""));
    }

    // The server sends a sound to Dev when Dev is in its level and within its range; the client plays it.
    private static void playSound(Level level, Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        if (except == dev || level != dev.level() || dev.distanceToSqr(x, y, z) > range * range) return;
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, source, volume, pitch, false, SoundInstance.Attenuation.LINEAR));
    }
}
