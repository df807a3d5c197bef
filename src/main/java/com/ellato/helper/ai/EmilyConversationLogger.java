/*
 * Appends one JSON Lines record per conversation turn to a file under the blighted_helper config
 * folder, doing the file work on a background task so the caller returns at once. Each text field
 * passes through escape before being concatenated into the record, and any exception inside the
 * task is discarded.
 */
package com.ellato.helper.ai;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.loading.FMLPaths;

public final class EmilyConversationLogger {
    private static final Path LOG_PATH = FMLPaths.CONFIGDIR.get().resolve("blighted_helper").resolve("emily_conversation_log.jsonl");
    /**
     * Read once at class load; Boolean.parseBoolean ignores case, so an unset property keeps
     * logging on and any value but "true" turns it off.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("emily.flywheel.logging", "true"));

    private EmilyConversationLogger() {
    }

    public static void logTurnAsync(String persona, String stateStage, String statePhase, String stateFocus, String stateDetail,
                                    String previousReply, String userMessage, String thinking, String reply,
                                    String mood, double sanityScore, boolean usedFallback, String tier) {
        if (!ENABLED || userMessage == null || userMessage.isBlank()) {
            return;
        }

        // Runs on the common ForkJoinPool; the caller neither waits for the write nor sees its
        // failure.
        CompletableFuture.runAsync(() -> {
            try {
                Path parent = LOG_PATH.getParent();
                if (parent != null && !Files.exists(parent)) {
                    Files.createDirectories(parent);
                }

                String safeUser = escape(userMessage);
                String safeThink = escape(thinking == null ? "" : thinking);
                String safeReply = escape(reply == null ? "" : reply);
                String safePrev = escape(previousReply == null ? "" : previousReply);
                String safePersona = escape(persona);
                String safeState = escape(stateStage + " " + statePhase + " " + stateFocus + " " + stateDetail);
                String safeTier = escape(tier);
                String safeMood = escape(mood == null ? "calm" : mood);

                // Numbers and the boolean are written unquoted; Locale.ROOT keeps a dot as the
                // decimal separator, so a sanity score of 0.5 becomes 0.500.
                String json = "{"
                        + "\"ts\":\"" + Instant.now().toString() + "\","
                        + "\"tier\":\"" + safeTier + "\","
                        + "\"persona\":\"" + safePersona + "\","
                        + "\"state\":\"" + safeState + "\","
                        + "\"prev\":\"" + safePrev + "\","
                        + "\"user\":\"" + safeUser + "\","
                        + "\"think\":\"" + safeThink + "\","
                        + "\"reply\":\"" + safeReply + "\","
                        + "\"mood\":\"" + safeMood + "\","
                        + "\"sanity_score\":" + String.format(Locale.ROOT, "%.3f", sanityScore) + ","
                        + "\"used_fallback\":" + usedFallback
                        + "}\n";

                Files.writeString(LOG_PATH, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a"b\c becomes a\"b\\c. Line breaks become spaces, keeping each record on one
     * line.
     */
    private static String escape(String text) {
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
