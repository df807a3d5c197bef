/*
 * Boots the game once per JVM in an emptied run folder, then lets tests type console lines and
 * advance ticks while it captures everything printed to standard output. All state lives in two
 * statics: the OUT buffer that replaces System.out, and the booted flag. Every public method
 * except output() and runDir() reaches start() first, so tests may call them in any order. run()
 * and tick() note OUT's size before acting and return only the bytes added after that.
 */
package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperManager;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Drives the stand-in game as the console does: boots it once per JVM (surefire forks one per test
// class) in a fresh run/ folder, then feeds lines and ticks, returning what Dev saw on standard output.
public final class Game {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static boolean booted;

    private Game() {
    }

    public static synchronized void start() {
        // booted is set only after Main.boot() returns, so a boot that throws leaves it false and
        // the next call wipes run/ and boots again.
        if (booted) return;
        try {
            Path run = Path.of("run");
            if (Files.exists(run)) {
                try (Stream<Path> files = Files.walk(run)) {
                    // Reverse order visits files before the folders holding them, so each folder
                    // is already empty when its turn comes.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            // This replaces standard output for the whole JVM: from here on, anything printed
            // lands in OUT and not on the console. Autoflush makes each println visible in OUT at
            // once.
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
        // The offset counts bytes of OUT. For example, with 120 bytes buffered and from = 100, the
        // last 20 bytes are decoded as UTF-8.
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

    /** Save and quit, then reopen the world, as the game does: Dev logs out, the world is written
     *  under run/world, a new server reads it back and Dev logs in again. */
    public static void relog() {
        start();
        try {
            Main.closeWorld(Minecraft.getInstance());
            Main.openWorld(Minecraft.getInstance());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path runDir() throws IOException {
        // This does not boot the game, and toRealPath throws when run/ does not exist yet.
        return Path.of("run").toRealPath();
    }
}
