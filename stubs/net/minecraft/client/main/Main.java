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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.marblednull.marbledsfirstaid.MarbledsFirstAid;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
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

import artifacts.Artifacts;
import com.catburger.CatBurger;
import com.morerelics.MoreRelics;
import io.redspace.ironsspellbooks.IronsSpellbooks;
import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import top.theillusivec4.champions.api.ChampionsApi;
import top.theillusivec4.curios.api.CuriosApi;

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
    private static final Set<Integer> SPAWNED = new HashSet<>();

    public static void main(String[] args) throws Exception {
        boot();
        Minecraft mc = Minecraft.getInstance();
        Thread console = new Thread(Main::readConsole, "Console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        // One thread runs both sides, and when a tick runs late the schedule restarts from now
        // instead of catching up; the game runs its server on its own thread and makes up missed
        // ticks after a short lag.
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

    // Loading, the world and Dev's login; the loop is main's.
    static void boot() throws Exception {
        // The event bus logs through log4j-api; its simple logger writes to standard error too.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        // Loading: the other mods' stand-ins, then construct the mod, fill the registries, then the
        // client's own registrations.
        CuriosApi.bootstrap();
        IronsSpellbooks.bootstrap();
        RelicItem.bootstrap();
        MoreRelics.bootstrap();
        Artifacts.bootstrap();
        CatBurger.bootstrap();
        MarbledsFirstAid.bootstrap();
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
        openWorld(mc);
    }

    // The world and the player Dev, read back from run/world when it was saved there; Dev logs in on both sides.
    static void openWorld(Minecraft mc) throws IOException {
        server = new MinecraftServer();
        dev = new ServerPlayer(server, server.overworld(), "Dev");
        dev.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        WorldSave.load(server, dev);
        // Only Dev has a client here: what the server sends a player who joined with !join is dropped.
        ServerPlayer.chatSink = (player, message) -> { if (player == dev) print("[chat] ", message); };
        ServerPlayer.actionBarSink = (player, message) -> { if (player == dev) print("[actionbar] ", message); };
        ServerPlayer.menuOpener = (player, menu, title, data) -> { if (player == dev) ClientSync.openMenu(player, menu, title, data); };
        PacketDistributor.serverPlayer = () -> dev;
        Level.soundSink = Main::playSound;
        server.getPlayerList().placeNewPlayer(dev);
        mc.gameMode.serverPlayer = dev;
        ClientSync.joinLevel(mc);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        LOGGER.info("Dev joined the world; type commands, chat or !lines");
    }

    // One game tick: the server's, then the client's.
    static void tick() {
        championSpawns();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        // The game respawns only when the player presses the respawn button; here it happens by
        // itself once Dev has been dead for 20 ticks.
        if (dev.isDeadOrDying() && dev.deathTime >= 20) respawn();
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        ClientSync.tick(mc);
        mc.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Dev died: as the respawn button does, a new ServerPlayer with the same id takes the old one's
    // place at world spawn, and PlayerEvent.Clone lets mods carry their data over.
    private static void respawn() {
        ServerPlayer old = dev;
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        // This is always the level's shared spawn; unlike the game, a bed or respawn anchor
        // position set for the player is not used.
        BlockPos spawn = level.getSharedSpawnPos();
        dev = new ServerPlayer(server, level, old.getScoreboardName());
        dev.setId(old.getId());
        dev.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        server.getPlayerList().remove(old);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(dev, old, true));
        server.getPlayerList().placeNewPlayer(dev);
        Minecraft.getInstance().gameMode.serverPlayer = dev;
    }

    // Champions looks at each mob that joined a server level since the last tick (the real mod listens for the join).
    private static void championSpawns() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && SPAWNED.add(mob.getId())) ChampionsApi.get().onSpawn(mob, "join");
            }
        }
    }

    // The world is closed, then the game ends.
    private static void stop(Minecraft mc) throws IOException {
        closeWorld(mc);
        LOGGER.info("Stopped");
        System.out.flush();
        System.exit(0);
    }

    // Dev logs out on both sides, then the world is saved under run/world.
    static void closeWorld(Minecraft mc) throws IOException {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(dev));
        server.getPlayerList().remove(dev);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        // The client leaves too: the next login gets a new LocalPlayer.
        mc.player = null;
        WorldSave.save(server, dev);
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
        for (String line : message.getString().replaceAll("§.", "").split("\n")) System.out.println(tag + line);
    }

    // The server sends a sound to Dev (unless Dev is the one excepted) when Dev is in its level and
    // within its range; a sound of the client's own level plays when it is the local player's.
    private static void playSound(Level level, Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        double range = 16.0 * Math.max(1.0F, volume);
        boolean heard = level.isClientSide ? except != null && except == mc.player
                : except != dev && level == dev.level() && dev.distanceToSqr(x, y, z) <= range * range;
        if (!heard) return;
        mc.getSoundManager().play(
                new SimpleSoundInstance(sound, source, volume, pitch, false, SoundInstance.Attenuation.LINEAR));
    }
}
