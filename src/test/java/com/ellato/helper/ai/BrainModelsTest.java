/*
 * Loads the router and the neural engine through their singletons and checks their answers. The
 * router test needs a guide keyword to map to a guide that EmilyCustomGuides also has. The engine
 * tests pass fixed context tokens and a message, then expect the shipped model's reply to fall
 * back to scripted lines. Health picks the line first, then a dialogue-bank match, then the
 * greeting. The last test passes two broken inputs to load and expects both to throw.
 */
package com.ellato.helper.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

// Job 14: the router and the neural engine load their bundled files and answer.
class BrainModelsTest {
    // The router loads and sends a guide's own keyword to that guide, which EmilyCustomGuides has;
    // a message without any of them is "none", low confidence.
    @Test
    void routerRoutesGuideKeywordsToLoadedGuides() {
        // A null instance counts as a failed load, which the next assertion reports with a clear
        // message.
        EmilyRouter router = EmilyRouter.getInstance();
        assertNotNull(router, "the router did not load its files");
        EmilyRouter.RouteResult result = router.route("how do i charge my tempad");
        assertEquals("tempad", result.guideId());
        assertTrue(result.isHighConfidence());
        assertNotNull(EmilyCustomGuides.getGuideById("tempad"), "no custom guide tempad");
        // Nonsense words match no keyword, so the result is the none guide at low confidence.
        EmilyRouter.RouteResult none = router.route("blorp flumph zanzibar");
        assertEquals("none", none.guideId());
        assertFalse(none.isHighConfidence());
    }

    // The engine loads the bundled model, runs the forward pass and answers; no sampled reply of
    // the shipped model passes the sanity check, so its fallback line is used (low health gives the worried one).
    @Test
    void neuralEngineAnswersWithFallbackRules() {
        EmilyNeuralEngine engine = EmilyNeuralEngine.getInstance();
        assertNotNull(engine, "the neural engine did not load its model");
        // The arguments are a persona, context tokens for health, time, dimension and deaths, an
        // empty field, the message, and two trailing numbers that stay the same in every call.
        EmilyNeuralEngine.NeuralReply reply = engine.generateReplyWithContext("GAIA", "<|hp:critical|>",
                "<|time:day|>", "<|env:overworld|>", "<|deaths:recent|>", "", "blorp flumph zanzibar", 26, 0.75f);
        assertFalse(reply.replyText().isBlank());
        assertTrue(reply.generatedTokens() > 0, "no tokens were generated");
        // The critical health token decides the fallback, so the reply is the worried line about
        // the health bar.
        assertTrue(reply.usedFallback());
        assertEquals("worried", reply.mood());
        assertTrue(reply.replyText().contains("watch your health bar"), reply.replyText());
        // fallback order: a dialogue bank exchange first, then the greeting line
        reply = engine.generateReplyWithContext("DEMON", "<|hp:full|>", "<|time:day|>", "<|env:overworld|>",
                "<|deaths:none|>", "", "bruh moment", 26, 0.75f);
        assertTrue(reply.usedFallback());
        assertEquals("A certified bruh moment. We move on.", reply.replyText());
        reply = engine.generateReplyWithContext("DEMON", "<|hp:full|>", "<|time:day|>", "<|env:overworld|>",
                "<|deaths:none|>", "", "hello there", 26, 0.75f);
        assertTrue(reply.usedFallback());
        assertEquals("Hey there! Ready to hunt, or just admiring my horns?", reply.replyText());
        assertEquals("smug", reply.mood());
    }

    // A file that is not the engine's gzip model is refused.
    @Test
    void neuralEngineRefusesBadModel() throws Exception {
        // Three raw bytes are not gzip at all, so load must throw.
        assertThrows(Exception.class, () -> EmilyNeuralEngine.load(new ByteArrayInputStream(new byte[]{1, 2, 3})));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            // A valid gzip stream holding only eight bytes gets through decompression, so this
            // checks that load also rejects the content inside it.
            out.write(new byte[]{0x45, 0x4D, 0x4C, 0x59, 0, 0, 0, 0});
        }
        assertThrows(Exception.class, () -> EmilyNeuralEngine.load(new ByteArrayInputStream(gz.toByteArray())));
    }
}
