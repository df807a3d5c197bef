/*
 * Boots the game with Dev's helper, adds a second player, Alex, and has her summon and name Ruby;
 * the static alex and ruby are shared by both tests. One test drives a real command as Alex and
 * checks what Dev printed and heard. The other feeds hand-built payloads through the registered
 * codec and handler as if a client sent them. Each check reads only what was printed after an
 * offset taken just before its step.
 */
package com.ellato.helper.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperManager;
import com.ellato.helper.client.voice.VoiceOutput;
import io.netty.buffer.Unpooled;
import net.minecraft.client.main.Game;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 21: a helper's speech reaches the other players near it (HelperSpeechSync both ways). Dev is
// the one player with a client here, so a second player, Alex (!join), owns the helper that speaks.
class RemoteSpeechTest {
    private static ServerPlayer alex;
    private static HelperEntity ruby;

    @BeforeAll
    static void twoPlayers() throws Exception {
        VoiceOutput.subtitlesOn();
        // Also boots the game; the helper it gives Dev is the one the spoof check fetches with
        // Game.helper().
        Game.summon();
        Game.run("!join Alex");
        Game.run("!as Alex /hp summon");
        Game.run("!as Alex /hp name Ruby");
        alex = Game.server().getPlayerList().getPlayerByName("Alex");
        ruby = HelperManager.find(alex);
        Game.tick(40);
    }

    // A HelperSpeechSync from Alex's client, as the server receives it.
    @SuppressWarnings("unchecked")
    private static String fromClientOf(Player sender, HelperPayloads.HelperSpeechSync sync) {
        var registration = (PayloadRegistrar.Registration<HelperPayloads.HelperSpeechSync>)
                PayloadRegistrar.find(HelperPayloads.HelperSpeechSync.TYPE);
        // Encoding and then decoding hands the handler only what survives the codec, as a real
        // packet would.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        registration.codec().encode(buf, sync);
        // The offset is taken before handling, so the returned text holds only what the handler
        // and the next 20 ticks printed.
        int from = Game.output().length();
        registration.handler().handle(registration.codec().decode(buf), new IPayloadContext() {
            @Override public Player player() { return sender; }
            @Override public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
        });
        Game.tick(20);
        return Game.output().substring(from);
    }

    // Job 21: a line Alex's helper says reaches Dev, who is near her: shown once and voiced on his client.
    @Test
    void helpersLineReachesNearbyPlayer() throws Exception {
        String out = Game.run("!as Alex /hp calc 6*7") + Game.tick(20);
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches: output ending in one such line splits into two pieces, giving 1.
        // The * is escaped because split takes a regex.
        assertEquals(1, out.split("<Ruby> 6\\*7 equals 42!", -1).length - 1, out);
        // A peak of 1000 or less in the audio lastWav finds in this output fails the test.
        assertTrue(VoiceOutput.peak(VoiceOutput.lastWav(out)) > 1000, "the relayed line is silent");
    }

    // The server relays a client's speech only for the sender's own helper, only to others
    // within 48 blocks of her, and never back to the sender.
    @Test
    void serverRelaysOnlyOwnHelpersSpeechToPlayersNearIt() {
        String out = fromClientOf(alex, new HelperPayloads.HelperSpeechSync(ruby.getId(), "Ruby", "Over here!", "GAIA", "happy"));
        assertTrue(out.contains("<Ruby> Over here!"), out);
        // someone else's helper id is refused
        HelperEntity devs = Game.helper();
        out = fromClientOf(alex, new HelperPayloads.HelperSpeechSync(devs.getId(), "Fake", "Spoofed line", "GAIA", "calm"));
        assertFalse(out.contains("Spoofed line"), out);
        // Dev's own line is not sent back to him
        int from = Game.output().length();
        // The line comes from Dev's own client with his own helper, so the ownership check passes
        // and only the no-echo rule can keep it out of his output.
        PacketDistributor.sendToServer(new HelperPayloads.HelperSpeechSync(devs.getId(), "Emily", "Echo test", "GAIA", "calm"));
        assertFalse(Game.output().substring(from).contains("Echo test"));
        // 60 blocks away from Dev she is out of range
        ruby.moveTo(60.5, 64.0, 0.5);
        alex.moveTo(61.5, 64.0, 0.5, 0.0F, 0.0F);
        out = fromClientOf(alex, new HelperPayloads.HelperSpeechSync(ruby.getId(), "Ruby", "Too far away", "GAIA", "calm"));
        assertFalse(out.contains("Too far away"), out);
        // Both go back because JUnit fixes no test order, and the other test needs Ruby near Dev.
        ruby.moveTo(8.5, 64.0, 1.5);
        alex.moveTo(8.5, 64.0, 0.5, 0.0F, 0.0F);
    }
}
