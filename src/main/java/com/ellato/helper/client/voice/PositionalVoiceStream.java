/*
 * Buffers 16-bit signed little-endian mono PCM for Minecraft's sound engine. Producers call write,
 * which copies each block into a queue of byte arrays; the engine calls read, which drains up to
 * 250 ms at a time across those arrays. When the queue is empty, read returns short silence until
 * finish is called, and after that it returns null as EOF. One lock guards all state and also
 * serves as the monitor for backpressure, where writes off the render thread wait for room under a
 * 60-second cap. The cancel and close methods empty the queue and make further reads and writes
 * fail.
 */
package com.ellato.helper.client.voice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Thread-safe 16-bit mono PCM queue read by Minecraft's sound engine. */
public final class PositionalVoiceStream implements AudioStream {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_enhancements/voice");
    private static final int CHUNK_MS = 250;
    private static final int SILENCE_MS = 10;
    private static final int MAX_BUFFER_MS = 60_000;

    private final int sampleRate;
    private final AudioFormat format;
    private final int chunkBytes;
    private final int silenceBytes;
    private final int maxBufferedBytes;
    private final Object lock = new Object();
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();

    /**
     * Unread bytes across the queue, excluding the part of the head array before headOffset; stays
     * even because every write adds an even count.
     */
    private int bufferedBytes;
    /**
     * Read position inside the first queued array; bytes before it have already been delivered.
     */
    private int headOffset;
    private long writtenBytes;
    private long readBytes;
    private boolean finished;
    /**
     * Set once read has returned null, either at the end of a finished stream or after cancel.
     */
    private boolean eofDelivered;
    private boolean cancelled;
    private boolean closed;
    private long underrunBytes;
    private long underrunEvents;
    private boolean underrunLogged;

    public PositionalVoiceStream(int sampleRateHz) {
        // Rates below 8000 Hz are raised to 8000, and all byte sizes below assume 2 bytes per
        // sample.
        this.sampleRate = Math.max(8000, sampleRateHz);
        this.format = new AudioFormat(sampleRate, 16, 1, true, false);
        // At 48000 Hz, chunkBytes = 48000*2*250/1000 = 24000, silenceBytes = 960 and
        // maxBufferedBytes = 5760000.
        this.chunkBytes = Math.max(2, even((int) (sampleRate * 2L * CHUNK_MS / 1000L)));
        this.silenceBytes = Math.max(2, even((int) (sampleRate * 2L * SILENCE_MS / 1000L)));
        this.maxBufferedBytes = Math.max(chunkBytes, even((int) (sampleRate * 2L * MAX_BUFFER_MS / 1000L)));
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int maxBytes) throws IOException {
        synchronized (lock) {
            // A cancelled stream reports EOF immediately, so the engine ends the sound.
            if (cancelled) {
                eofDelivered = true;
                return null;
            }

            // Requests are capped at one chunk and rounded down to whole samples; a 1-byte request
            // rounds to 0 and is raised to 2.
            int requested = even(Math.min(maxBytes, chunkBytes));
            if (requested <= 0) {
                requested = 2;
            }

            if (bufferedBytes == 0) {
                if (finished) {
                    if (!eofDelivered) {
                        eofDelivered = true;
                        LOGGER.info("Voice stream ended: written {} ms, read {} ms, underruns {} ms ({} events)",
                                writtenMillis(), readMillis(), underrunMillis(), underrunEvents);
                    }
                    return null;
                }
                // On underrun the sound is kept alive with at most 10 ms of silence (960 bytes at
                // 48000 Hz), and the gap is counted for the end-of-stream log.
                int amount = Math.min(requested, silenceBytes);
                underrunBytes += amount;
                underrunEvents++;
                // Only the first underrun of each stream is logged.
                if (!underrunLogged) {
                    underrunLogged = true;
                    LOGGER.warn("Positional voice underrun: PCM queue ran dry; playback may be choppy (written {} ms, read {} ms)",
                            writtenMillis(), readMillis());
                }
                return silence(amount);
            }

            int amount = even(Math.min(requested, bufferedBytes));
            if (amount <= 0) {
                amount = 2;
            }
            ByteBuffer output = ByteBuffer.allocateDirect(amount);
            int remaining = amount;
            // Copies across queue entries. A partly read head array advances headOffset and is
            // removed only once fully consumed. For example, reading 3000 bytes from two 2000-byte
            // arrays takes all of the first and 1000 of the second, leaving headOffset at 1000.
            while (remaining > 0 && !chunks.isEmpty()) {
                byte[] chunk = chunks.peek();
                int copied = Math.min(remaining, chunk.length - headOffset);
                output.put(chunk, headOffset, copied);
                headOffset += copied;
                if (headOffset >= chunk.length) {
                    chunks.poll();
                    headOffset = 0;
                }
                bufferedBytes -= copied;
                remaining -= copied;
            }
            output.flip();
            readBytes += output.remaining();
            // Wakes writers waiting for room now that bytes have been consumed.
            lock.notifyAll();
            return output;
        }
    }

    public boolean write(byte[] data, int offset, int length) {
        // An odd trailing byte is dropped, so a length of 7 copies 6 bytes. Empty input changes
        // nothing and returns false only if the stream was cancelled.
        int byteCount = even(length);
        if (byteCount <= 0) {
            return !isCancelled();
        }
        synchronized (lock) {
            boolean renderThread;
            try {
                // The render thread is never made to wait; if asking Minecraft fails, the caller
                // is treated as a background thread.
                renderThread = Minecraft.getInstance().isSameThread();
            } catch (Throwable ignored) {
                renderThread = false;
            }
            if (!renderThread) {
                long deadline = System.currentTimeMillis() + 1500L;
                // Waits at most 1.5 s, in 100 ms slices, while the new block would push the queue
                // past the cap. On timeout it appends anyway, and an empty queue accepts a block
                // of any size.
                while (!cancelled && !closed && bufferedBytes > 0
                        && bufferedBytes + byteCount > maxBufferedBytes) {
                    long waitMillis = deadline - System.currentTimeMillis();
                    if (waitMillis <= 0L) {
                        break;
                    }
                    try {
                        lock.wait(Math.min(100L, waitMillis));
                    } catch (InterruptedException e) {
                        // Restores the thread's interrupt flag and drops this block.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            if (cancelled || closed) {
                return false;
            }
            // The block is copied, so the caller can reuse its array after write returns.
            byte[] buffered = new byte[byteCount];
            System.arraycopy(data, offset, buffered, 0, byteCount);
            chunks.add(buffered);
            bufferedBytes += byteCount;
            writtenBytes += byteCount;
            lock.notifyAll();
            return true;
        }
    }

    public void finish() {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    public boolean reopen() {
        synchronized (lock) {
            if (cancelled || closed) {
                return false;
            }
            // Clearing both flags makes read serve queued audio and underrun silence again instead
            // of EOF.
            finished = false;
            eofDelivered = false;
            return true;
        }
    }

    /** Discards queued audio, wakes waiters, and makes any future read return EOF. */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            closed = true;
            chunks.clear();
            bufferedBytes = 0;
            headOffset = 0;
            lock.notifyAll();
        }
    }

    @Override
    public void close() {
        cancel();
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public boolean isFinished() {
        synchronized (lock) {
            return finished;
        }
    }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    public boolean hasDeliveredEof() {
        synchronized (lock) {
            return eofDelivered;
        }
    }

    public int bufferedMillis() {
        synchronized (lock) {
            // Integer division truncates: 24000 bytes at 48000 Hz is 250 ms, while 100 bytes is 1
            // ms.
            return (int) (bufferedBytes * 1000L / (sampleRate * 2L));
        }
    }

    public long writtenMillis() {
        synchronized (lock) {
            return writtenBytes * 1000L / (sampleRate * 2L);
        }
    }

    public long readMillis() {
        synchronized (lock) {
            return readBytes * 1000L / (sampleRate * 2L);
        }
    }

    public long underrunMillis() {
        synchronized (lock) {
            return underrunBytes * 1000L / (sampleRate * 2L);
        }
    }

    public long underrunEvents() {
        synchronized (lock) {
            return underrunEvents;
        }
    }

    private ByteBuffer silence(int amount) {
        // A new ByteBuffer is zero-filled, and zero samples are silence in signed PCM.
        return ByteBuffer.allocateDirect(Math.max(2, even(amount)));
    }

    private static int even(int value) {
        // Clears the low bit, rounding non-negative values down to even, for example 7 to 6.
        return value & ~1;
    }
}
