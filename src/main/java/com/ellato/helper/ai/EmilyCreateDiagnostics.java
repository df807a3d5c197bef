/*
 * Answers questions about a Create contraption that is not working by counting Create blocks near
 * the player who asks. isDiagnosticQuestion filters the chat text. handle scans a box around the
 * player and sorts the Create blocks into rotation sources, machines and redstone switches. From
 * the counts it picks one spoken diagnosis and mood and passes them to EmilyBrain.speakToPlayer.
 */
package com.ellato.helper.ai;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Answers "why is my Create machine not working" by looking at the Create blocks around the
 * player: rotation sources, the machines that load them, and the parts that can cut a line.
 */
public final class EmilyCreateDiagnostics {

    private static final Set<String> SOURCES = Set.of("water_wheel", "large_water_wheel", "windmill_bearing",
            "steam_engine", "creative_motor", "hand_crank", "flywheel");
    private static final Set<String> MACHINES = Set.of("mechanical_press", "mechanical_mixer", "crushing_wheel",
            "millstone", "encased_fan", "mechanical_saw", "mechanical_drill", "deployer", "mechanical_crafter",
            "mechanical_pump", "mechanical_arm", "mechanical_harvester", "mechanical_plough", "mechanical_bearing");
    // Redstone-driven parts that stop or reverse whatever is behind them.
    private static final Set<String> SWITCHES = Set.of("clutch", "gearshift", "sequenced_gearshift");

    private EmilyCreateDiagnostics() {
    }

    /**
     * Both patterns list only lower-case words with word boundaries, so the text must already be
     * lower-cased, and "su" matches only as a word of its own. Example: "my press is stuck" passes
     * both tests.
     */
    public static boolean isDiagnosticQuestion(String normalized) {
        if (!normalized.matches(".*\\b(create|machine|machines|contraption|kinetic|kinetics|shaft|cogwheel|cog|water wheel|windmill|press|mixer|stress|su)\\b.*")) {
            return false;
        }
        // The failure words form the second condition; a Create word alone does not trigger a
        // diagnosis.
        return normalized.matches(".*\\b(overstressed|over stressed|stressed|not spinning|won't spin|wont spin|doesn't spin|doesnt spin|not moving|won't move|wont move|not turning|not working|doesn't work|doesnt work|broken|stopped|stuck|no rotation|not rotating)\\b.*");
    }

    public static void handle(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant) {
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        int parts = 0;
        int sources = 0;
        int machines = 0;
        int switches = 0;
        // 12 blocks across and 6 up and down covers a typical build the player stands beside.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-12, -6, -12), center.offset(12, 6, 12))) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
            // parts counts every block in the "create" namespace, shafts and cogs included, even
            // when it falls in none of the three sets.
            if (!id.getNamespace().equals("create")) continue;
            parts++;
            String path = id.getPath();
            // Each block lands in at most one category.
            if (SOURCES.contains(path)) sources++;
            else if (MACHINES.contains(path)) machines++;
            else if (SWITCHES.contains(path)) switches++;
        }

        String text;
        String mood = "calm";
        // The checks run in order and the first that fits is spoken. Example: 10 machines on 3
        // sources gives 10 > 9, overstressed; 9 machines passes on to the switch check.
        if (parts == 0) {
            text = "I don't see any Create machinery near you. Stand next to the contraption and ask me again.";
        } else if (sources == 0) {
            text = "I count " + parts + " Create parts but nothing that makes rotation. Hook up a water wheel, a windmill or a steam engine.";
            mood = "worried";
        } else if (machines > sources * 3) {
            // Each source carries only a few machines before the network's stress capacity runs out.
            text = machines + " machines hang on " + sources + " rotation source" + (sources == 1 ? "" : "s")
                    + ", so the network is likely overstressed. Add another source, or gear the machines down to a lower speed.";
            mood = "worried";
        } else if (switches > 0) {
            text = "Power looks fine (" + sources + " source" + (sources == 1 ? "" : "s") + ", " + machines
                    + " machines), but there " + (switches == 1 ? "is a clutch or gearshift" : "are " + switches + " clutches or gearshifts")
                    + " in the line. A redstone signal on a clutch cuts everything behind it.";
        } else {
            text = "The stress balance looks fine: " + sources + " source" + (sources == 1 ? "" : "s") + " for " + machines
                    + " machines. Check that every shaft and cog actually touches the next one, and that no two sources turn against each other.";
        }
        EmilyBrain.speakToPlayer(player, entity, speakerName, variant, text, mood);
    }
}
