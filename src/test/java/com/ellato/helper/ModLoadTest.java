/*
 * Starts the game once with standard error copied into a buffer, then checks that the mod's config
 * files exist and that its screens, item, attachment type, command roots, client commands,
 * renderer and menu answer. The test finishes by scanning everything printed to standard error
 * during the run. The copy is installed before Game.start, so output from loading itself is
 * captured too.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

// Job 1: the mod loads: configs written, its content, payloads, commands, renderers and screens
// registered, and nothing logs an error on the way.
class ModLoadTest {
    @Test
    void modLoadsAndEverythingItRegistersWorks() throws Exception {
        // Collects every byte written to System.err from here on; it is decoded as UTF-8 at the
        // end.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        // Each byte goes both to the buffer and to the original stream, so the console still shows
        // the output; autoflush is on.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                original.write(b);
            }
        }, true));
        Game.start();
        Path config = Game.runDir().resolve("config");
        // The common config must contain at least one key = value line, not merely exist.
        assertTrue(Files.readString(config.resolve("blighted_helper-common.toml")).contains("="));
        assertTrue(Files.exists(config.resolve("blighted_helper-voice.toml")));
        assertTrue(Files.exists(config.resolve("blighted_helper-avatar.toml")));
        // Login sends OpenStarterSelect; the client opens the starter screen.
        assertTrue(Game.tick(30).contains("[screen] HelperStarterScreen"));
        // Closes the starter screen so the commands below run with no screen open.
        Game.run("!key escape");
        assertTrue(Game.run("/give blighted_helper:dream_charm").contains("Gave 1 [Dream Charm] to Dev"));
        assertNotNull(BuiltInRegistries.byKey(NeoForgeRegistries.ATTACHMENT_TYPES)
                .get(ResourceLocation.fromNamespaceAndPath("blighted_helper", "helper_bag")));
        // Every command root, the client commands, the entity with its renderer, the menu and its screen.
        for (String root : new String[] {"/hp", "/h", "/helper", "/emily", "/blighted"}) {
            // The root is passed as the failure message, so a failure names the alias that broke.
            assertTrue(Game.run(root + " help").contains("=== Companion Commands"), root);
        }
        assertTrue(Game.run("/helpervoice status").contains("Voice config: enabled=true"));
        assertTrue(Game.run("/helperavatar status").contains("Avatar: skin"));
        Game.summon();
        assertTrue(Game.run("!frame").contains("HelperSkinRenderer"));
        assertTrue(Game.run("/hp inventory").contains("[screen] HelperScreen"));
        String log = err.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Initializing Blighted Helper"), log);
        // Any "ERROR" or "Exception" text anywhere in the captured stream fails the test,
        // whichever code printed it.
        assertFalse(log.contains("ERROR") || log.contains("Exception"), log);
    }
}
