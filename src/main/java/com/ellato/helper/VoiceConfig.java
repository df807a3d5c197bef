/*
 * Declares the companion's voice, dialogue HUD, speech bubble and chat options as a NeoForge
 * ModConfigSpec. The spec is built once in the static initializer, with a default for each key and
 * an allowed range for the numbers. Each getter reads the live value held by SPEC, so it works
 * only once that spec has been loaded. Setters exist for the options code can change: each one
 * writes the value and calls SPEC.save() right away so the change persists. immersiveDsp, voice,
 * volume, subtitles and nameAnywhere have getters only and change only through the config file.
 */
package com.ellato.helper;

import net.neoforged.neoforge.common.ModConfigSpec;

public class VoiceConfig {
    /**
     * Assigned only at the end of the static block, after every key has been defined.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.BooleanValue ACTION_BAR_HUD;
    private static final ModConfigSpec.ConfigValue<String> HUD_POSITION;
    private static final ModConfigSpec.IntValue HUD_Y_OFFSET;
    private static final ModConfigSpec.BooleanValue SPEECH_BUBBLES;
    private static final ModConfigSpec.DoubleValue BUBBLE_SCALE;
    private static final ModConfigSpec.BooleanValue PROACTIVE_AI;
    private static final ModConfigSpec.BooleanValue IMMERSIVE_DSP;
    private static final ModConfigSpec.ConfigValue<String> VOICE;
    private static final ModConfigSpec.DoubleValue VOLUME;
    private static final ModConfigSpec.DoubleValue HUD_HOLD_SCALE;
    private static final ModConfigSpec.BooleanValue SUBTITLES;
    private static final ModConfigSpec.BooleanValue NAME_ANYWHERE;

    static {
        // Every key must be defined on this builder before build() is called at the end of the
        // block.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b
                .comment("Play procedural RPG mumble voice audio in 3D space when the companion speaks.")
                .define("enabled", true);
        ACTION_BAR_HUD = b
                .comment("Display the animated companion dialogue box on screen when she speaks.")
                .define("actionBarHud", true);
        // This is a plain string define, so the stored value is not limited to the three listed
        // names, and setHudPosition stores whatever it receives.
        HUD_POSITION = b
                .comment("Screen position for the companion dialogue HUD banner: 'top' (top-center, avoids hotbar tooltips & chat), 'above_hotbar' (bottom-center), or 'off'.")
                .define("hudPosition", "top");
        HUD_Y_OFFSET = b
                .comment("Vertical Y pixel offset for HUD dialogue (from top if hudPosition='top', or from bottom if hudPosition='above_hotbar').")
                .defineInRange("hudYOffset", 28, 0, 1000);
        SPEECH_BUBBLES = b
                .comment("Show an RPG speech bubble above Emily's head in 3D world space when she speaks. Off by default: with actionBarHud also on, every line would show twice at once.")
                .define("speechBubbles", false);
        BUBBLE_SCALE = b
                .comment("Scale multiplier for the speech bubble above her head.")
                .defineInRange("bubbleScale", 1.0, 0.5, 2.5);
        PROACTIVE_AI = b
                .comment("Let Emily react in-game (greeting on summon, low-health warnings, downed/recovery remarks, and answer when you address her in chat).")
                .define("proactiveAi", true);
        IMMERSIVE_DSP = b
                .comment("Give her voice an in-world mix: presence EQ, gentle compression/limiting, cave and room reverb, and a low-pass when a wall is in the way.")
                .define("immersiveDsp", true);
        // This is also a free-form string, with "emily" as the default.
        VOICE = b
                .comment("Default voice tone profile (emily, gaia, demon, angel, jester).")
                .define("voice", "emily");
        VOLUME = b
                .comment("Extra volume multiplier for her mumble voice. It is also scaled by Minecraft's Master and Voice sliders.")
                .defineInRange("volume", 1.0, 0.0, 2.0);
        HUD_HOLD_SCALE = b
                .comment("Multiplier for how long the companion dialogue box stays visible after she finishes speaking (1.0 = generous default for all readers, 2.0 = extra-long for slow readers).")
                .defineInRange("hudHoldScale", 1.0, 0.5, 4.0);
        SUBTITLES = b
                .comment("Also echo each spoken line into the main chat window in addition to the action bar dialogue box. Off by default to avoid showing every line three times at once (HUD banner + speech bubble + chat).")
                .define("subtitles", false);
        NAME_ANYWHERE = b
                .comment("Talk to her in normal chat by saying her name anywhere in the message (\"hey Emily, where's iron?\"), not only at the start.")
                .define("nameAnywhere", true);
        SPEC = b.build();
    }

    public static boolean enabled() { return ENABLED.get(); }
    /**
     * Each setter saves immediately after setting, so every call writes the config file once.
     */
    public static void setEnabled(boolean value) { ENABLED.set(value); SPEC.save(); }

    public static boolean actionBarHud() { return ACTION_BAR_HUD.get(); }
    public static void setActionBarHud(boolean value) { ACTION_BAR_HUD.set(value); SPEC.save(); }

    public static String hudPosition() { return HUD_POSITION.get(); }
    public static void setHudPosition(String value) { HUD_POSITION.set(value); SPEC.save(); }

    public static int hudYOffset() { return HUD_Y_OFFSET.get(); }
    /**
     * Clamps to the same 0..1000 range declared above before setting, so setHudYOffset(-5) stores
     * 0 and 1500 stores 1000.
     */
    public static void setHudYOffset(int value) { HUD_Y_OFFSET.set(Math.max(0, Math.min(1000, value))); SPEC.save(); }

    public static boolean speechBubbles() { return SPEECH_BUBBLES.get(); }
    public static void setSpeechBubbles(boolean value) { SPEECH_BUBBLES.set(value); SPEC.save(); }

    public static double bubbleScale() { return BUBBLE_SCALE.get(); }
    /**
     * Applies the same clamp as the declared 0.5..2.5 range, so 3.0 becomes 2.5.
     */
    public static void setBubbleScale(double value) { BUBBLE_SCALE.set(Math.max(0.5, Math.min(2.5, value))); SPEC.save(); }

    public static boolean proactiveAi() { return PROACTIVE_AI.get(); }
    public static void setProactiveAi(boolean value) { PROACTIVE_AI.set(value); SPEC.save(); }

    public static boolean immersiveDsp() { return IMMERSIVE_DSP.get(); }

    public static String voice() { return VOICE.get(); }

    public static double volume() { return VOLUME.get(); }

    public static double hudHoldScale() { return HUD_HOLD_SCALE.get(); }
    /**
     * Clamps to the declared 0.5..4.0 range, so 0.1 becomes 0.5 and 6.0 becomes 4.0.
     */
    public static void setHudHoldScale(double value) { HUD_HOLD_SCALE.set(Math.max(0.5, Math.min(4.0, value))); SPEC.save(); }

    public static boolean subtitles() { return SUBTITLES.get(); }

    public static boolean nameAnywhere() { return NAME_ANYWHERE.get(); }
}
