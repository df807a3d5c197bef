package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperManager;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// Drives the stand-in game as the console does: boots it once per JVM (surefire forks one per test
// class) in a fresh run/ folder, then feeds lines and ticks, returning what Dev saw on standard output.
public final class Game {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static boolean booted;

    private Game() {
    }

    public static synchronized void start() {
        if (booted) return;
        try {
            Path run = Path.of("run");
            if (Files.exists(run)) {
                try (Stream<Path> files = Files.walk(run)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
            Main.boot();
        } catch (Exception e) {
            throw new IllegalStateException("the game did not boot", e);
        }
        booted = true;
    }

    /** One console line, then one tick, as the game loop does; returns what was printed. */
    public static String run(String line) {
        start();
        int from = OUT.size();
        Console.handle(line);
        Main.tick();
        return since(from);
    }

    /** Runs n ticks; returns what was printed meanwhile. */
    public static String tick(int n) {
        start();
        int from = OUT.size();
        for (int i = 0; i < n; i++) Main.tick();
        return since(from);
    }

    private static String since(int from) {
        byte[] all = OUT.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    /** Everything printed since the game booted. */
    public static String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    public static ServerPlayer dev() {
        start();
        return Main.dev;
    }

    public static MinecraftServer server() {
        start();
        return Main.server;
    }

    /** Dev's helper in the world, or null. */
    public static HelperEntity helper() {
        return HelperManager.find(dev());
    }

    /** Summons Dev's helper and lets her settle; fails when she doesn't appear. */
    public static HelperEntity summon() {
        run("/hp summon");
        tick(5);
        HelperEntity helper = helper();
        if (helper == null) throw new AssertionError("no helper after /hp summon:\n" + output());
        return helper;
    }

    /** Save and quit, then reopen the world: Dev logs out, Dev and every other entity are loaded
     *  back from their saved NBT, and Dev logs in again. */
    public static void relog() {
        start();
        ServerPlayer old = Main.dev;
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(old));
        Main.server.getPlayerList().remove(old);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        for (ServerLevel level : Main.server.getAllLevels()) {
            for (Entity entity : List.copyOf(level.getAllEntities())) {
                if (entity.isRemoved() || entity instanceof Player) continue;
                Entity loaded = entity.getType().create(level);
                if (loaded == null) continue;
                loaded.load(entity.saveWithoutId(new CompoundTag()));
                entity.discard();
                level.addFreshEntity(loaded);
            }
        }
        ServerPlayer dev = new ServerPlayer(Main.server, old.serverLevel(), old.getScoreboardName());
        dev.setId(old.getId());
        dev.load(old.saveWithoutId(new CompoundTag()));
        Main.dev = dev;
        Main.server.getPlayerList().placeNewPlayer(dev);
        mc.gameMode.serverPlayer = dev;
        ClientSync.joinLevel(mc);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
    }

    public static Path runDir() throws IOException {
        return Path.of("run").toRealPath();
    }
}
