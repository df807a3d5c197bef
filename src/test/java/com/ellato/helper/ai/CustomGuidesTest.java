/*
 * Writes a player guide and a broken guide into the guides folder before she is summoned, so the
 * folder already exists when the guides load, then asks questions whose words match each file's
 * keywords and checks what she says.
 */
package com.ellato.helper.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.ellato.helper.client.voice.VoiceOutput;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;

// Job 14: custom guides a player writes into config/blighted_helper/guides.
class CustomGuidesTest {
    // A guide file with keywords and a summary answers its keywords; a file without a summary is
    // skipped; an existing guides folder gets no default guides written into it.
    @Test
    void playersOwnGuideAnswers() throws Exception {
        VoiceOutput.subtitlesOn();
        Path dir = Path.of("run", "config", "blighted_helper", "guides");
        // Created ahead of the summon; the later check that create_aeronautics.txt is absent
        // relies on this folder already existing.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("mushroom_farm.txt"), """
                title: Mushroom Farm
                keywords: mushroom farm, mycelium
                summary: Keep the light level below 13 and plant on mycelium.
                bullets:
                - Use podzol or mycelium.
                """);
        // Has keywords but no summary, so it must be skipped.
        Files.writeString(dir.resolve("broken.txt"), "keywords: zeppelin\n");
        Game.summon();
        Game.run("/hp name Emily");
        Game.tick(40);

        // The words "mushroom farm" match the guide's first keyword; both the summary and a bullet
        // are expected in the reply.
        String out = Game.run("/hp how big should my mushroom farm be") + Game.tick(35);
        assertTrue(out.contains("<Emily> Keep the light level below 13 and plant on mycelium."), out);
        assertTrue(out.contains("Use podzol or mycelium."), out);
        assertFalse(Files.exists(dir.resolve("create_aeronautics.txt")));
        out = Game.run("/hp zeppelin") + Game.tick(35);
        // "zeppelin" is the broken file's only keyword, and its entry must not appear.
        assertFalse(out.contains("Knowledge: broken"), out);
    }
}
