/*
 * Presents a live PCM stream to Minecraft's sound engine as a non-looping sound at an absolute
 * world position. The getStream method hands the engine the shared PositionalVoiceStream. Each
 * tick copies the tracked entity's position into volatile coordinates that the engine reads. While
 * the entity is missing or removed, tick looks it up again through HelperVoice on every tenth call
 * and otherwise keeps the last position. The cancel method stops both the sound and the stream,
 * and lastTickNanos lets callers tell whether the engine is still ticking the sound.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.HelperEntity;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

/** Tickable sound that plays a PositionalVoiceStream and follows Emily's position. */
public final class PositionalVoiceSound implements TickableSoundInstance {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "emily_voice");
    /**
     * Marked as a streamed file sound, so audio is pulled through getStream rather than loaded
     * from a resource.
     */
    private static final Sound SOUND = new Sound(ID, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F),
            1, Sound.Type.FILE, true, false, 32);
    /**
     * resolve always returns this event, so the ID is never looked up through the sound manager.
     */
    private static final WeighedSoundEvents EVENT = new WeighedSoundEvents(ID, null);
    static {
        EVENT.addSound(SOUND);
    }
    private static final long ACTIVE_WINDOW_NANOS = 500_000_000L;

    private final PositionalVoiceStream stream;
    private HelperEntity entity;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile boolean cancelled;
    private volatile long lastTickNanos = System.nanoTime();
    private int resolveTick;

    public PositionalVoiceSound(PositionalVoiceStream stream, HelperEntity entity, Vec3 anchor) {
        this.stream = stream;
        this.entity = entity;
        if (entity != null && !entity.isRemoved()) {
            this.x = entity.getX();
            this.y = entity.getEyeY();
            this.z = entity.getZ();
        } else {
            // Vec3.ZERO is used only when both the entity and the anchor are missing.
            Vec3 source = anchor != null ? anchor : Vec3.ZERO;
            this.x = source.x;
            this.y = source.y;
            this.z = source.z;
        }
    }

    @Override public ResourceLocation getLocation() { return ID; }
    @Override public WeighedSoundEvents resolve(SoundManager soundManager) { return EVENT; }
    @Override public Sound getSound() { return SOUND; }
    @Override public SoundSource getSource() { return SoundSource.VOICE; }
    @Override public boolean isLooping() { return false; }
    @Override public boolean isRelative() { return false; }
    @Override public int getDelay() { return 0; }
    /**
     * With attenuation NONE the engine applies no distance falloff, so loudness comes only from
     * HelperVoice.positionalGain at the current coordinates, evaluated each time the engine asks.
     */
    @Override public float getVolume() { return HelperVoice.positionalGain(x, y, z); }
    @Override public float getPitch() { return 1.0F; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public Attenuation getAttenuation() { return Attenuation.NONE; }

    @Override public boolean isStopped() { return cancelled; }

    @Override
    public void tick() {
        lastTickNanos = System.nanoTime();
        HelperEntity tracked = entity;
        if (tracked == null || tracked.isRemoved()) {
            // The post-increment makes the first tick without an entity look it up at once, then
            // every tenth tick after that; a null result leaves the previous coordinates in place.
            if (resolveTick++ % 10 == 0) {
                tracked = HelperVoice.currentEmily();
                entity = tracked;
            }
        }
        // Eye height is used for y, matching the constructor.
        if (tracked != null && !tracked.isRemoved()) {
            x = tracked.getX();
            y = tracked.getEyeY();
            z = tracked.getZ();
        }
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBufferLibrary, Sound sound, boolean looping) {
        // Returns the same stream object each time, so the engine's close on it cancels the stream
        // shared with the sink.
        return CompletableFuture.completedFuture(stream);
    }

    public void cancel() {
        cancelled = true;
        stream.cancel();
    }

    public boolean isCancelled() { return cancelled; }

    /** True while not cancelled and ticked within the active window. */
    public boolean isActiveRecently() {
        // For example, a sound last ticked 600 ms ago reports inactive even if it was never
        // cancelled.
        return !cancelled && System.nanoTime() - lastTickNanos < ACTIVE_WINDOW_NANOS;
    }

    public long lastTickNanos() { return lastTickNanos; }
}
