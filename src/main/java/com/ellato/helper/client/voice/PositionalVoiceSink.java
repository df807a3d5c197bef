/*
 * Bridges incoming PCM to a positional in-world sound. The write and finish methods push audio
 * into a PositionalVoiceStream. Once the buffered amount reaches the prebuffer threshold, or the
 * line is finished, a single start is scheduled onto the client thread. There startOnClient
 * anchors a PositionalVoiceSound at Emily's eye position or, if she is absent, at her last known
 * position from HelperVoice; when neither exists it retries every 200 ms until a three-second
 * deadline. The volatile flags are shared between whichever thread writes and the client thread,
 * and cancel tears down both the stream and any created sound.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.HelperEntity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Feeds PCM into a stream and starts positional playback once enough audio is buffered or the line is finished. */
public final class PositionalVoiceSink {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_enhancements/voice");
    /** How long to keep retrying the start while neither Emily nor her last known position is available. */
    private static final long START_GRACE_NANOS = 3_000_000_000L;
    /**
     * Delay between retries of startOnClient; with the three-second grace this allows about
     * fifteen attempts.
     */
    private static final long START_RETRY_MS = 200L;

    private final PositionalVoiceStream stream;
    private final int prebufferMs;
    private final Consumer<Exception> onProblem;
    private final Object lock = new Object();
    /**
     * Measured from construction, not from the start request, so time spent prebuffering is taken
     * out of the grace period.
     */
    private final long startDeadlineNanos = System.nanoTime() + START_GRACE_NANOS;

    private volatile PositionalVoiceSound sound;
    /**
     * Never reset, so requestStart schedules at most one start per sink; retries re-enter
     * startOnClient directly instead.
     */
    private volatile boolean startRequested;
    private volatile boolean started;
    private volatile boolean cancelled;

    public PositionalVoiceSink(int sampleRateHz, int prebufferMillis,
                               Consumer<Exception> onProblem) {
        this.stream = new PositionalVoiceStream(sampleRateHz);
        // A negative prebuffer is clamped to 0, which makes the first accepted write start
        // playback.
        this.prebufferMs = Math.max(0, prebufferMillis);
        this.onProblem = onProblem;
    }

    public boolean write(byte[] data, int offset, int length) {
        if (cancelled) {
            return false;
        }
        boolean accepted = stream.write(data, offset, length);
        // Only a write the stream accepted can trigger the start. For example, with a 300 ms
        // prebuffer at 24000 Hz, the start fires once 14400 bytes are queued.
        if (accepted) {
            ensureStarted();
        }
        return accepted;
    }

    public void ensureStarted() {
        // A finished line starts even if it is shorter than the prebuffer, so short lines are not
        // held back waiting for audio that will never come.
        if (stream.isFinished() || stream.bufferedMillis() >= prebufferMs) {
            requestStart();
        }
    }

    public void startNow() {
        requestStart();
    }

    private void requestStart() {
        // A cheap unsynchronized check comes first; the re-check under the lock makes sure only
        // one caller sets startRequested, and the scheduling itself happens outside the lock.
        if (cancelled || startRequested || stream.isClosed()) {
            return;
        }
        synchronized (lock) {
            if (cancelled || startRequested || stream.isClosed()) {
                return;
            }
            startRequested = true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            cancel();
            return;
        }
        try {
            // The start runs on the client thread via execute, where the level, player and sound
            // manager are read.
            minecraft.execute(() -> startOnClient(minecraft));
        } catch (RuntimeException e) {
            report(e);
            cancel();
        }
    }

    private void startOnClient(Minecraft minecraft) {
        if (cancelled) {
            return;
        }
        // With no world or player there is nothing to anchor to, so the line is dropped rather
        // than retried.
        if (minecraft.level == null || minecraft.player == null) {
            cancel();
            return;
        }
        if (minecraft.getSoundManager() == null) {
            report(new IllegalStateException("Minecraft's sound manager is not available"));
            cancel();
            return;
        }

        HelperEntity emily = HelperVoice.currentEmily();
        // A removed entity is treated like an absent one, so the sound falls back to the last
        // known position.
        if (emily != null && emily.isRemoved()) {
            emily = null;
        }

        Vec3 lastKnownAnchor = null;
        if (emily == null) {
            lastKnownAnchor = HelperVoice.lastKnownEmilyPosition();
            if (lastKnownAnchor == null) {
                // The deadline is checked only after the fallback lookup, so a known last position
                // is used instead of giving up.
                if (cancelled || System.nanoTime() >= startDeadlineNanos) {
                    report(new IllegalStateException("Emily is not in the client world"));
                    cancel();
                    return;
                }
                // The retry waits on a background executor and then re-queues onto the client
                // thread, so the client thread is never blocked for 200 ms.
                CompletableFuture.delayedExecutor(START_RETRY_MS, TimeUnit.MILLISECONDS).execute(() -> {
                    if (cancelled) {
                        return;
                    }
                    try {
                        minecraft.execute(() -> startOnClient(minecraft));
                    } catch (RuntimeException ignored) {
                        cancel();
                    }
                });
                return;
            }
        }

        Vec3 anchor = emily != null ? emily.getEyePosition() : lastKnownAnchor;
        PositionalVoiceSound createdSound = new PositionalVoiceSound(stream, emily, anchor);
        // cancel can run on another thread at any moment. Checking both before and after
        // publishing sound means either cancel sees the new sound, or this code sees cancelled,
        // and cancels the sound itself.
        if (cancelled) {
            createdSound.cancel();
            return;
        }
        sound = createdSound;
        started = true;
        if (cancelled) {
            createdSound.cancel();
            return;
        }
        try {
            minecraft.getSoundManager().play(createdSound);
            // Distance is measured to the player's eye height, matching the eye-level anchor, and
            // is used only in the log line.
            double distance = Math.sqrt(anchor.distanceToSqr(minecraft.player.getX(),
                    minecraft.player.getEyeY(), minecraft.player.getZ()));
            LOGGER.info("Positional voice source: {} at ({}, {}, {}); {} blocks from player; {} ms buffered{}",
                    emily != null ? "Emily" : "her last known position",
                    round2(anchor.x), round2(anchor.y), round2(anchor.z),
                    round1(distance), stream.bufferedMillis(),
                    stream.isFinished() ? " (full line)" : "");
        } catch (RuntimeException e) {
            report(e);
            cancel();
        }
    }

    public void finish() {
        stream.finish();
        // Finishing a stream with nothing written starts nothing, so a line without audio never
        // creates a sound.
        if (stream.writtenMillis() > 0) {
            ensureStarted();
        }
    }

    /** Cancels the stream and the in-world sound, if one was created. */
    public void cancel() {
        // The flag is set before teardown so that a concurrent startOnClient sees it at its next
        // check.
        cancelled = true;
        stream.cancel();
        PositionalVoiceSound createdSound = sound;
        if (createdSound != null) {
            createdSound.cancel();
        }
    }

    /** Re-opens a finished stream whose EOF has not been delivered yet, so more audio can follow. */
    public boolean reopen() {
        if (cancelled || stream.hasDeliveredEof()) {
            return false;
        }
        return stream.reopen();
    }

    /**
     * Also true when the stream was closed directly, for example by the sound engine calling
     * close, which does not set this sink's own flag.
     */
    public boolean isCancelled() { return cancelled || stream.isClosed(); }
    public boolean isStarted() { return started; }
    public boolean isFinished() { return stream.isFinished(); }
    public boolean hasDeliveredEof() { return stream.hasDeliveredEof(); }

    /** True while a sound exists and the client has ticked it recently. */
    public boolean isActiveRecently() {
        PositionalVoiceSound createdSound = sound;
        return createdSound != null && createdSound.isActiveRecently();
    }

    public PositionalVoiceSound sound() { return sound; }
    public PositionalVoiceStream stream() { return stream; }

    /**
     * Logs only the exception text, not its stack trace, before handing the exception to the
     * optional onProblem callback.
     */
    private void report(Exception exception) {
        LOGGER.warn("Positional voice failed: {}", exception.toString());
        if (onProblem != null) {
            try {
                onProblem.accept(exception);
            } catch (RuntimeException ignored) {
                // Diagnostics must never break voice playback.
            }
        }
    }

    /**
     * For example, round1(3.14159) gives 3.1 and round2(3.14159) gives 3.14.
     */
    private static double round1(double value) { return Math.round(value * 10.0) / 10.0; }
    private static double round2(double value) { return Math.round(value * 100.0) / 100.0; }
}
