/*
 * Drives her chat brain end to end through the Game harness: setup summons and names her once,
 * then every test sends a command through ask and asserts on the text she says in the captured
 * output. All tests share one game and one helper, so anything one step leaves running, such as
 * the wood order in earlierHandlersClaimFirst, is stopped before the next question. Speech is
 * checked through the peak of the WAV named in the output, and the neural path through the
 * conversation log file, which is polled because its line may not be there yet.
 */
package com.ellato.helper.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.ellato.helper.client.voice.HelperVoice;
import com.ellato.helper.client.voice.VoiceOutput;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 14: the chat brain (EmilyBrain.handleFreeform behind R <message> and the brain literals).
class ChatBrainTest {
    @BeforeAll
    static void summonEmily() throws Exception {
        // Switched on before anything is said, as every assertion reads her replies from the text
        // output.
        VoiceOutput.subtitlesOn();
        Game.summon();
        // Every expected "<Emily>" prefix depends on this name.
        Game.run("/hp name Emily");
        // Forty ticks let the summon and renaming settle before the first test asks anything.
        Game.tick(40);
    }

    // One brain line, then past her 30-tick speech cooldown so the next line is spoken too.
    private static String ask(String command) {
        // The command's own output comes first, then 35 ticks of output; 35 is 5 past the
        // cooldown, so the reply has been given and the next ask is not swallowed.
        return Game.run(command) + Game.tick(35);
    }

    // Job 14: a question gets an answer that is spoken (a WAV with sound in it) and shown.
    @Test
    void questionIsAnsweredSpokenAndShown() throws Exception {
        String out = ask("/hp what quests are there");
        assertTrue(out.contains("<Emily> The pack opens with \"Punch a Tree\""), out);
        // lastWav picks the WAV named in this output; a peak above 1000 rules out a file of
        // silence.
        assertTrue(VoiceOutput.peak(VoiceOutput.lastWav(out)) > 1000, "the spoken reply is silent");
    }

    // Routing order: the first handler that claims a message answers it, shadowing later ones.
    @Test
    void earlierHandlersClaimFirst() {
        // inspection before the wiki: she names what Dev holds (his Dream Charm), not healing
        String out = ask("/hp what is this healing potion");
        assertTrue(out.contains("That's my Dream Charm"), out);
        // structure radar before the custom guides
        out = ask("/hp locate airship");
        assertTrue(out.contains("couldn't detect a 'airship' nearby"), out);
        // but "where are we" (here in chat) and "/hp where am i" get the situation report
        out = ask("Emily, where are we") + ask("/hp where am i");
        // Splitting on the phrase and subtracting one counts how often it occurs: two reports give
        // three pieces, so 3 - 1 = 2.
        assertEquals(2, out.split("<Emily> We're in plains at Y=64").length - 1, out);
        // situation advice before the wiki ("tips")
        out = ask("/hp healing tips");
        assertTrue(out.contains("Field Report") && !out.contains("First Aid"), out);
        // orders before the custom guides: she starts chopping 16 logs
        ask("/hp i need some wood for my airship");
        // The label is read straight after the order, before she has chopped anything, so the
        // count is still 0 of the 16 asked for.
        assertEquals("gathering logs (0/16)", Game.helper().getTaskLabel());
        // Ends the gathering so the shared helper is idle for the rest of this test and for later
        // tests.
        ask("/hp stop");
        // router-backed custom guide before the wiki
        out = ask("/hp how do i heal my airship");
        assertTrue(out.contains("Create Aeronautics Airship Guide") && !out.contains("First Aid"), out);
        // quests before the wiki ("magic" is a wiki keyword)
        out = ask("/hp quests about magic");
        assertTrue(out.contains("\"Spell Book\" is in the Magic and Spells chapter"), out);
        // the wiki when nothing earlier claims it
        out = ask("/hp wiki healing");
        assertTrue(out.contains("First Aid & Limb Healing"), out);
        // the dialogue bank before the neural reply: an exchange's own wording gets its reply
        out = ask("/hp is it safe to go out at night");
        assertTrue(out.contains("<Emily> Not without torches and armor."), out);
    }

    // Structure radar: distance and direction to a placed structure, then the remembered waypoint.
    @Test
    void radarFindsPlacedStructure() {
        Game.run("/place structure minecraft:village_plains 40 64 -30");
        String out = ask("/hp locate village");
        assertTrue(out.contains("village: 50m North-East [X: 40, Z: -30]"), out);
        assertTrue(Game.helper().agent().memory().find(Game.dev().getUUID(), "village") != null);
        // the wording her own tips teach
        assertTrue(ask("/hp where is village").contains("village: 50m North-East"));
    }

    // Recipes and creature facts are looked up in the game's own registries and recipe book.
    @Test
    void recipeAndLookupFromTheGame() {
        String out = ask("/hp recipe torch");
        assertTrue(out.contains("Recipe Codex: Torch") && out.contains("Craft with 1x Coal + 1x Stick (yields 4)"), out);
        out = ask("/hp lookup zombie");
        assertTrue(out.contains("It has 20 Max HP, 3.0 Attack, and 2 Armor."), out);
    }

    // Calculator: precedence, right-associative powers, decimals, words for operators, stacks.
    @Test
    void calculator() {
        assertTrue(ask("/hp calc 2+3*4").contains("<Emily> 2+3*4 equals 14!"));
        assertTrue(ask("/hp calc 2^3^2").contains("equals 512!"));
        assertTrue(ask("/hp calc 10-3-2").contains("equals 5!"));
        assertTrue(ask("/hp calc 7/2").contains("equals 3.5!"));
        assertTrue(ask("/hp calc 2 times 3").contains("2 * 3 equals 6!"));
        assertTrue(ask("/hp how many stacks is 130").contains("130 items is 2 full stacks and 2 extra"));
        // a malformed number is not an answer: the message falls through to later handlers
        assertFalse(ask("/hp calc 1.2.3+1").contains("equals"));
    }

    // A message no earlier handler claims reaches the neural engine, whose turn is logged.
    @Test
    void unclaimedMessageGetsNeuralReplyAndIsLogged() throws Exception {
        String out = ask("/hp blorp flumph zanzibar");
        String line = null;
        // Rereads the log up to 50 times, 100 ms apart, which is about five seconds at most.
        for (int i = 0; i < 50 && line == null; i++) {
            line = logLine("\"user\":\"blorp flumph zanzibar\"");
            if (line == null) Thread.sleep(100);
        }
        assertTrue(line != null, "no conversation log line for the neural turn");
        // A neural turn is logged with a tier field starting "tier1_".
        assertTrue(line.contains("\"tier\":\"tier1_"), line);
        // Keeps only the text between the quotes after "reply":, which is what she should have
        // said.
        String reply = line.replaceAll(".*\"reply\":\"([^\"]*)\".*", "$1");
        // The chat line carries the sanitized form, so the logged reply goes through
        // HelperVoice.sanitize before matching.
        assertTrue(out.contains("<Emily> " + HelperVoice.sanitize(reply)), out);
    }

    // The log is written under the game's config dir.
    private static String logLine(String needle) throws Exception {
        // A relative path, resolved against the working directory in which the game's run folder
        // sits.
        Path file = Path.of("run", "config", "blighted_helper", "emily_conversation_log.jsonl");
        if (Files.exists(file)) {
            // Returns the first matching line; null when the file is missing or no line matches.
            for (String line : Files.readAllLines(file)) if (line.contains(needle)) return line;
        }
        return null;
    }
}
