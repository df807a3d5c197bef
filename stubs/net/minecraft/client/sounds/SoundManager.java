// Stand-in for Minecraft's SoundManager (Minecraft's sound engine cannot be had here).
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.fml.loading.FMLPaths;

// Plays sounds by reporting them: "[sound] <id>" for an event, and for a streamed sound
// "[sound] <id> -> run/audio/<file>.wav", the WAV its audio is written to as it plays.
// The game calls tick() every client tick: tickable sounds are ticked until they stop, and each
// stream is read on, up to one second of audio per tick, until it ends.
public class SoundManager {
    private final List<Playing> playing = new ArrayList<>();

    private static final class Playing {
        final SoundInstance sound;
        final AudioStream stream;
        final RandomAccessFile wav;

        Playing(SoundInstance sound, AudioStream stream, RandomAccessFile wav) {
            this.sound = sound;
            this.stream = stream;
            this.wav = wav;
        }
    }

    /**
     * Minecraft's manager hands the sound to its OpenAL sound engine. This one only prints the id,
     * keeps tickable sounds for tick(), and writes a streamed sound to a new WAV file, trying
     * base_2.wav, base_3.wav and so on while the name is taken.
     */
    public void play(SoundInstance sound) {
        sound.resolve(this);
        Sound s = sound.getSound();
        if (s == null || !s.shouldStream()) {
            System.out.println("[sound] " + sound.getLocation());
            if (sound instanceof TickableSoundInstance) {
                playing.add(new Playing(sound, null, null));
            }
            return;
        }
        try {
            AudioStream stream = sound.getStream(new SoundBufferLibrary(), s, sound.isLooping()).join();
            Path dir = FMLPaths.GAMEDIR.get().resolve("audio");
            Files.createDirectories(dir);
            String base = sound.getLocation().getPath().replace('/', '_');
            Path file = dir.resolve(base + ".wav");
            for (int n = 2; Files.exists(file); n++) {
                file = dir.resolve(base + "_" + n + ".wav");
            }
            RandomAccessFile wav = new RandomAccessFile(file.toFile(), "rw");
            writeHeader(wav, stream.getFormat(), 0);
            playing.add(new Playing(sound, stream, wav));
            System.out.println("[sound] " + sound.getLocation() + " -> " + file);
        } catch (Exception e) {
            System.out.println("[sound] " + sound.getLocation() + " failed: " + e);
        }
    }

    public void tick() {
        for (Playing p : new ArrayList<>(playing)) {
            TickableSoundInstance t = p.sound instanceof TickableSoundInstance ts ? ts : null;
            boolean done = t != null && t.isStopped();
            if (!done && t != null) {
                t.tick();
            }
            if (!done && p.stream != null) {
                done = drain(p);
            }
            if (done) {
                stop(p);
            }
        }
    }

    // Appends up to a second of the stream to its WAV; true once the stream has ended.
    private boolean drain(Playing p) {
        try {
            AudioFormat format = p.stream.getFormat();
            // This counts one second as 16-bit frames, so 44100 Hz stereo gives 44100 * 2 * 2 =
            // 176400 bytes.
            int second = (int) format.getSampleRate() * format.getChannels() * 2;
            int got = 0;
            while (got < second) {
                ByteBuffer buf = p.stream.read(second - got);
                if (buf == null) {
                    return true;
                }
                if (!buf.hasRemaining()) {
                    return false;
                }
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                // WAV samples are little-endian.
                for (int i = 0; format.isBigEndian() && i + 1 < bytes.length; i += 2) {
                    byte b = bytes[i];
                    bytes[i] = bytes[i + 1];
                    bytes[i + 1] = b;
                }
                p.wav.seek(p.wav.length());
                p.wav.write(bytes);
                got += bytes.length;
            }
            writeHeader(p.wav, format, (int) p.wav.length() - 44);
            return false;
        } catch (IOException e) {
            System.out.println("[sound] " + p.sound.getLocation() + " failed: " + e);
            return true;
        }
    }

    private void stop(Playing p) {
        playing.remove(p);
        try {
            if (p.stream != null) {
                writeHeader(p.wav, p.stream.getFormat(), (int) p.wav.length() - 44);
                p.wav.close();
                p.stream.close();
            }
        } catch (IOException e) {
            System.out.println("[sound] " + p.sound.getLocation() + " failed: " + e);
        }
    }

    // The 44-byte header of a 16-bit PCM WAV holding dataBytes of samples.
    private static void writeHeader(RandomAccessFile wav, AudioFormat format, int dataBytes) throws IOException {
        int channels = format.getChannels();
        int rate = (int) format.getSampleRate();
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        h.put("data".getBytes()).putInt(dataBytes);
        wav.seek(0);
        wav.write(h.array());
    }
}
