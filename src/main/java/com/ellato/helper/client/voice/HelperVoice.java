/*
 * Turns companion dialogue into on-screen text and positional synthesized audio on the client. The
 * speak overloads find the nearest owned HelperEntity, sanitize the text and synthesize PCM with
 * MumbleSynthesizer. They show the HUD, bubble or chat line that VoiceConfig enables, then either
 * just record a speaking deadline or run the PCM through VoiceDsp into a PositionalVoiceSink.
 * Static state is shared across calls: the active sink and speaking deadline, an acoustic
 * environment cached for 220 ms, and the companion's last known position, dimension and time.
 * findEmily and every tenth tick call refresh that position.
 */
package com.ellato.helper.client.voice;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.VoiceConfig;
import com.ellato.helper.client.HelperAutoAi;
import com.ellato.helper.network.HelperPayloads;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HelperVoice {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/voice");
    /**
     * Swapped only inside the synchronized playMumblePcm and stopAudioOnly; volatile so
     * unsynchronized readers see the latest sink.
     */
    private static volatile PositionalVoiceSink activeSink;
    /**
     * Wall-clock deadline in milliseconds that isSpeaking compares against; zero means silent.
     */
    private static volatile long speakingUntilMs;
    private static volatile VoiceDsp.Environment cachedEnvironment = VoiceDsp.Environment.OUTDOOR;
    /**
     * Wall-clock time after which environment() recomputes instead of returning cachedEnvironment.
     */
    private static volatile long environmentUntilMs;
    private static volatile Vec3 lastEmilyPosition;
    private static volatile String lastEmilyDimension = "";
    private static volatile long lastEmilySeenNanos;

    /**
     * 120 seconds, after which lastKnownEmilyPosition stops returning the remembered position.
     */
    private static final long LAST_KNOWN_TTL_NANOS = 120L * 1_000_000_000L;
    private static final int EMILY_CACHE_TICK_INTERVAL = 10;
    /**
     * Not volatile; only tick reads and writes it.
     */
    private static int emilyCacheTick;

    private HelperVoice() {
    }

    /**
     * Math.max means a shorter call never cuts an existing deadline short; only stopAudioOnly
     * resets it.
     */
    public static void markSpeaking(int durationMs) {
        speakingUntilMs = Math.max(speakingUntilMs, System.currentTimeMillis() + durationMs);
    }

    public static boolean isSpeaking() {
        return System.currentTimeMillis() < speakingUntilMs;
    }

    /**
     * Removes [..], (..) and *..* spans, so "Hi *waves* (softly) there" becomes "Hi there" once
     * whitespace is collapsed.
     */
    private static final Pattern CLEAN_TAGS =
            Pattern.compile("\\[[^\\]]*\\]|\\([^)]*\\)|\\*[^*]*\\*");

    public static String sanitize(String text) {
        if (text == null) return "";
        String cleaned = CLEAN_TAGS.matcher(text).replaceAll(" ");
        // Em dash, en dash and arrow become spaces so they merge into the whitespace collapse
        // below.
        cleaned = cleaned.replace('—', ' ').replace('–', ' ').replace('→', ' ');
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        return cleaned;
    }

    /**
     * When no companion is found, the four-argument overload looks it up again and returns without
     * output.
     */
    public static void speak(String text, String mood) {
        HelperEntity emily = currentEmily();
        String speaker = emily != null ? emily.getName().getString() : HelperAutoAi.companionName();
        String voice = emily != null ? emily.getVariant().name() : VoiceConfig.voice();
        speak(speaker, text, voice, mood);
    }

    public static void speak(String text, String variant, String mood) {
        HelperEntity emily = currentEmily();
        speak(emily != null ? emily.getName().getString() : HelperAutoAi.companionName(), text, variant, mood);
    }

    /**
     * Returns quietly unless a live, not removed, owned companion is nearby.
     */
    public static void speak(String speaker, String text, String variant, String mood) {
        HelperEntity companion = currentEmily();
        if (companion == null || !companion.isAlive() || companion.isRemoved()) {
            return;
        }

        String cleaned = sanitize(text);
        if (cleaned.isBlank()) {
            return;
        }

        HelperVariant speakerVariant = companion.getVariant();
        // A blank variant falls back to the companion's variant name, then to the configured
        // voice.
        String voiceName = variant == null || variant.isBlank()
                ? (speakerVariant != null ? speakerVariant.name() : VoiceConfig.voice())
                : variant;

        byte[] pcm = MumbleSynthesizer.synthesize(cleaned, voiceName, mood, VoiceConfig.volume());
        // Output is 16-bit mono, so one second is 24000 × 2 = 48000 bytes; 72000 bytes give 1500
        // ms. Without audio the estimate is 45 ms per character, floored at 1200 ms, so 10
        // characters give 1200 ms.
        long durationMs = pcm.length > 0
                ? (long) pcm.length * 1000L / (MumbleSynthesizer.SAMPLE_RATE * 2L)
                : Math.max(1200L, cleaned.length() * 45L);

        if (VoiceConfig.actionBarHud()) {
            HelperDialogueHud.show(speaker, cleaned, speakerVariant, durationMs);
        }
        if (VoiceConfig.speechBubbles()) {
            HelperSpeechBubble.show(companion != null ? companion.getId() : -1, speaker, cleaned, speakerVariant, durationMs);
        }
        if (VoiceConfig.subtitles()) {
            chat(Component.literal("<" + speaker + "> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(cleaned).withStyle(ChatFormatting.WHITE)));
        }

        // Text is shown but nothing plays, so isSpeaking is still kept true for the estimate,
        // capped at 3.5 s.
        if (!VoiceConfig.enabled() || pcm.length == 0) {
            markSpeaking((int) Math.min(3500L, durationMs));
            return;
        }

        // Playback errors are logged as warnings and never reach the caller.
        try {
            playMumblePcm(pcm, durationMs);
        } catch (Throwable throwable) {
            LOGGER.warn("Failed to play mumble audio for companion: {}", throwable.getMessage());
        }
    }

    /**
     * Order matters: the previous sink is cancelled first, and the new sink is registered before
     * writing so stop() can cancel it. The extra 150 ms covers start-up latency. finish and
     * startNow run only when write accepts the data.
     */
    private static synchronized void playMumblePcm(byte[] pcm, long durationMs) {
        stopAudioOnly();
        byte[] wet = new VoiceDsp(MumbleSynthesizer.SAMPLE_RATE).process(pcm, 0, pcm.length, environment());
        PositionalVoiceSink sink = new PositionalVoiceSink(
                MumbleSynthesizer.SAMPLE_RATE,
                0,
                throwable -> LOGGER.debug("Mumble positional voice could not start: {}", throwable.getMessage()));
        activeSink = sink;
        markSpeaking((int) durationMs + 150);
        if (sink.write(wet, 0, wet.length)) {
            sink.finish();
            sink.startNow();
        }
    }

    /**
     * Null, blank or unrecognized names all map to GAIA; matching ignores case and surrounding
     * spaces.
     */
    private static HelperVariant parseVariant(String variant) {
        if (variant == null || variant.isBlank()) {
            return HelperVariant.GAIA;
        }
        try {
            return HelperVariant.valueOf(variant.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return HelperVariant.GAIA;
        }
    }

    /**
     * The deadline and sink reference are cleared before cancelling, so isSpeaking reports false
     * at once.
     */
    private static synchronized void stopAudioOnly() {
        speakingUntilMs = 0L;
        PositionalVoiceSink sink = activeSink;
        activeSink = null;
        if (sink != null) {
            sink.cancel();
        }
    }

    public static synchronized void stop() {
        stopAudioOnly();
        HelperDialogueHud.clear();
        HelperSpeechBubble.clear();
    }

    /**
     * Beyond stop(), forces the next environment() call to recompute and forgets the last known
     * position.
     */
    public static void reset() {
        stop();
        environmentUntilMs = 0L;
        cachedEnvironment = VoiceDsp.Environment.OUTDOOR;
        clearLastKnownEmily();
    }

    /**
     * Runs the entity search once per 10 calls. Leaving the world clears the remembered position,
     * but a missing companion keeps the old record until the TTL expires.
     */
    static void tick() {
        if (++emilyCacheTick < EMILY_CACHE_TICK_INTERVAL) {
            return;
        }
        emilyCacheTick = 0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            clearLastKnownEmily();
            return;
        }

        HelperEntity emily = findEmily(minecraft);
        if (emily == null || emily.isRemoved()) {
            return;
        }
        rememberEmily(emily, minecraft);
    }

    public static synchronized void status(Consumer<String> out) {
        out.accept("Built-in RPG Mumble Synthesizer: ready (voice="
                + VoiceConfig.voice() + ", actionBarHud=" + VoiceConfig.actionBarHud() + ")");
    }

    public static double gain() {
        return VoiceConfig.volume();
    }

    /**
     * Results are reused for 220 ms, and the deadline is set before the checks so early returns
     * are cached too.
     */
    public static VoiceDsp.Environment environment() {
        long now = System.currentTimeMillis();
        if (now < environmentUntilMs) {
            return cachedEnvironment;
        }
        environmentUntilMs = now + 220L;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.gameRenderer == null) {
            cachedEnvironment = VoiceDsp.Environment.OUTDOOR;
            return cachedEnvironment;
        }
        HelperEntity emily = findEmily(minecraft);
        if (emily == null) {
            cachedEnvironment = VoiceDsp.Environment.OUTDOOR;
            return cachedEnvironment;
        }
        BlockPos origin = emily.blockPosition();
        // Dimension checks are substring matches on the path of the dimension's id.
        boolean nether = minecraft.level.dimension().location().getPath().contains("nether");
        boolean end = minecraft.level.dimension().location().getPath().contains("end");
        // Counts as deep underground when the spot two blocks above the companion cannot see sky
        // and its y is below 62.
        boolean deepUnderground = !minecraft.level.canSeeSky(origin.above(2)) && origin.getY() < 62;

        int solid = 0;
        int samples = 0;
        // Samples a 9 × 7 × 9 box (567 positions) around the companion. Unloaded positions are
        // skipped, so density is the solid share of loaded blocks only.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-4, -2, -4), origin.offset(4, 4, 4))) {
            if (!minecraft.level.isLoaded(pos)) {
                continue;
            }
            samples++;
            if (minecraft.level.getBlockState(pos).isSolidRender(minecraft.level, pos)) {
                solid++;
            }
        }
        float density = samples == 0 ? 0.0F : (float) solid / (float) samples;

        float reverb;
        // The enclosed-space case wins over density. Being in water adds 0.06, capped at 0.32, so
        // 0.30 becomes 0.32 and 0.18 becomes 0.24.
        if (nether || end || deepUnderground) {
            reverb = 0.30F;
        } else if (density > 0.60F) {
            reverb = 0.18F;
        } else {
            reverb = 0.035F;
        }
        if (emily.isInWater()) {
            reverb = Math.min(0.32F, reverb + 0.06F);
        }

        float occlusion = 0.0F;
        try {
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            Vec3 helper = emily.getEyePosition();
            // Occlusion is tested only beyond 2.5 blocks (6.25 squared). A solid-render block on
            // the camera-to-eyes ray gives 1.0, another colliding block gives 0.35, and a runtime
            // exception leaves 0.
            if (camera.distanceToSqr(helper) > 6.25D) {
                BlockHitResult hit = minecraft.level.clip(new ClipContext(
                        camera,
                        helper,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        minecraft.player));
                if (hit.getType() == HitResult.Type.BLOCK) {
                    occlusion = minecraft.level.getBlockState(hit.getBlockPos()).isSolidRender(minecraft.level, hit.getBlockPos())
                            ? 1.0F
                            : 0.35F;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // The last flag is true when either deep underground or in a dense enclosure.
        cachedEnvironment = new VoiceDsp.Environment(reverb, occlusion, deepUnderground || density > 0.60F);
        return cachedEnvironment;
    }

    /**
     * Searches owned helpers within 128 blocks of the player's bounding box and keeps the smallest
     * squared distance, with ties going to the earlier entry. Every hit also refreshes the last
     * known record.
     */
    private static HelperEntity findEmily(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }
        List<HelperEntity> nearby = minecraft.level.getEntitiesOfClass(
                HelperEntity.class,
                minecraft.player.getBoundingBox().inflate(128.0D),
                e -> e.isOwner(minecraft.player));
        if (nearby.isEmpty()) {
            return null;
        }
        HelperEntity closest = nearby.get(0);
        for (HelperEntity helperEntity : nearby) {
            if (helperEntity.distanceToSqr(minecraft.player) < closest.distanceToSqr(minecraft.player)) {
                closest = helperEntity;
            }
        }
        rememberEmily(closest, minecraft);
        return closest;
    }

    private static void rememberEmily(HelperEntity emily, Minecraft minecraft) {
        if (emily == null || emily.isRemoved() || minecraft.level == null) {
            return;
        }
        lastEmilyPosition = emily.getEyePosition();
        lastEmilyDimension = minecraft.level.dimension().location().toString();
        lastEmilySeenNanos = System.nanoTime();
    }

    static void clearLastKnownEmily() {
        lastEmilyPosition = null;
        lastEmilyDimension = "";
        lastEmilySeenNanos = 0L;
    }

    /**
     * Returns null when nothing is remembered, no level is loaded, the dimension differs or the
     * record is older than the TTL. nanoTime keeps the age check unaffected by wall-clock changes.
     */
    static Vec3 lastKnownEmilyPosition() {
        Vec3 pos = lastEmilyPosition;
        if (pos == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        if (!minecraft.level.dimension().location().toString().equals(lastEmilyDimension)) {
            return null;
        }
        if (System.nanoTime() - lastEmilySeenNanos > LAST_KNOWN_TTL_NANOS) {
            return null;
        }
        return pos;
    }

    /**
     * Runs a fresh world query on every call; nothing is cached here.
     */
    public static HelperEntity currentEmily() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }
        return findEmily(minecraft);
    }

    /**
     * Full gain within 4 blocks and 0.0001 from 32 blocks on. In between, an inverse curve is
     * multiplied by a linear fade to the edge. At 18 blocks: softened 14, inverse 4 / 14.5 ≈
     * 0.276, edge 0.5, gain ≈ 0.138.
     */
    public static float positionalGain(double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.gameRenderer == null) {
            return 1.0F;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            return 1.0F;
        }
        Vec3 cameraPos = camera.getPosition();
        double dx = x - cameraPos.x;
        double dy = y - cameraPos.y;
        double dz = z - cameraPos.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= 4.0D) {
            return 1.0F;
        }
        if (distance >= 32.0D) {
            return 0.0001F;
        }
        float softened = (float) (distance - 4.0D);
        float inverse = 4.0F / (4.0F + softened * 0.75F);
        float edge = 1.0F - softened / 28.0F;
        return Math.max(0.0001F, inverse * edge);
    }

    public static void chat(String message) {
        chat(Component.literal(message));
    }

    /**
     * Scheduled on the client thread; the player is checked when the task runs, not when it is
     * queued.
     */
    public static void chat(Component component) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(component, false);
            }
        });
    }

    public static void handleRemoteSpeech(HelperPayloads.HelperSpeechSync sync) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // With an owned helper nearby, speak() posts the subtitle itself.
        if (VoiceConfig.subtitles() && currentEmily() == null) {
            chat(Component.literal("<" + sync.name() + "> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(sync.text()).withStyle(ChatFormatting.WHITE)));
        }
        // speak still needs an owned companion nearby, so without one only the chat line appears.
        speak(sync.name(), sync.text(), sync.voice(), sync.mood());
    }
}
