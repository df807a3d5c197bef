// Stand-in for Minecraft's AudioStream (Minecraft's sound engine cannot be had here).
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

// PCM audio read in chunks; read returns null at the end.
public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    ByteBuffer read(int size) throws IOException;
}
