/*
 * Loads help guides from .txt and .md files in config/blighted_helper/guides into a static map
 * keyed by file name, picks the guide that fits a player's question, and delivers it in chat. The
 * folder is created and seeded with seven default guides only when it does not exist yet. init
 * performs the first load lazily and only once, and both lookup methods call it, so callers need
 * not load anything first; reload can be called later to re-read the folder. match asks
 * EmilyRouter first and falls back to keyword scoring, and sendGuideAdvice speaks the summary
 * through EmilyBrain before sending bullets and related links as one chat message.
 */
package com.ellato.helper.ai;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmilyCustomGuides {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_helper/custom_guides");
    /**
     * Keyed by guide id, which comes from the file name; files that yield the same id, such as
     * foo.txt and foo.md, overwrite each other, and the one kept depends on listFiles order.
     */
    private static final Map<String, CustomGuide> GUIDES = new HashMap<>();
    /**
     * Only read and written inside synchronized init, so concurrent first calls load the folder a
     * single time.
     */
    private static boolean INITIALIZED = false;

    /**
     * One parsed guide file; keywords drive match, the summary is spoken, and bullets and related
     * ids form the chat message.
     */
    public record CustomGuide(String id, String title, List<String> keywords, String summary, List<String> bullets, List<String> related) {}

    public static synchronized void init() {
        if (INITIALIZED) return;
        // The flag is set before loading, so init never loads again even if that load found no
        // guides; reload is the way to read the folder again.
        INITIALIZED = true;
        reload();
    }

    public static synchronized void reload() {
        // The map is emptied first, so guides deleted from disk disappear, and a failure part way
        // through leaves only the guides read before it.
        GUIDES.clear();
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("blighted_helper").resolve("guides");
            // Defaults are seeded only when the folder itself is missing, so a user who deletes
            // one default file does not get it back on the next reload.
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
                generateDefaultGuides(dir);
            }

            File directory = dir.toFile();
            // Only names ending in .txt or .md are read; listFiles returns null if the path cannot
            // be listed, which the check below turns into zero guides.
            File[] files = directory.listFiles((d, name) -> name.endsWith(".txt") || name.endsWith(".md"));
            if (files != null) {
                for (File file : files) {
                    CustomGuide guide = parseGuideFile(file);
                    if (guide != null) {
                        // Files that fail to parse, or lack keywords or a summary, come back null
                        // and are skipped.
                        GUIDES.put(guide.id(), guide);
                    }
                }
            }
            LOGGER.info("Loaded {} custom guides from config/blighted_helper/guides/", GUIDES.size());
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and any guides put before the
            // exception stay loaded.
            LOGGER.error("Failed to load custom guides: {}", e.getMessage());
        }
    }

    @Nullable
    public static CustomGuide getGuideById(String id) {
        init();
        return GUIDES.get(id);
    }

    /**
     * Returns the guide the router picks with high confidence, otherwise the guide whose keywords best match the query.
     */
    @Nullable
    public static CustomGuide match(String query) {
        init();
        // The query must not be null; it is lower-cased with Locale.ROOT and trimmed once here,
        // and each keyword is normalized the same way below, so matching ignores case.
        String lowerQuery = query.toLowerCase(Locale.ROOT).trim();

        // Priority 1: Use the router if it is loaded
        EmilyRouter router = EmilyRouter.getInstance();
        if (router != null) {
            EmilyRouter.RouteResult result = router.route(lowerQuery);
            // The router's pick is used only when it reports high confidence and names a guide
            // that is actually loaded; otherwise keyword scoring decides.
            if (result.isHighConfidence() && GUIDES.containsKey(result.guideId())) {
                LOGGER.info("EmilyRouter routed query '{}' -> {} (conf={})", lowerQuery, result.guideId(), result.confidence());
                return GUIDES.get(result.guideId());
            }
        }

        // Priority 2: Fallback keyword scoring
        CustomGuide bestGuide = null;
        int highestScore = 0;
        for (CustomGuide guide : GUIDES.values()) {
            int score = 0;
            for (String keyword : guide.keywords()) {
                String lk = keyword.toLowerCase(Locale.ROOT).trim();
                // Matching is plain substring containment, so a keyword also matches inside longer
                // words. For "how do i fix an overstressed water wheel" the kinetics guide scores
                // 2 for overstressed plus 5 for the two-word water wheel, giving 7.
                if (lowerQuery.contains(lk)) {
                    score += lk.contains(" ") ? 5 : 2; // Multi-word phrases score higher
                }
            }
            // Strict greater-than keeps the first guide that reaches the top score, and HashMap
            // iteration order decides which one that is on a tie.
            if (score > highestScore && score >= 2) { // require at least one keyword match
                highestScore = score;
                bestGuide = guide;
            }
        }
        // Null when no keyword of any guide appears in the query.
        return bestGuide;
    }

    /**
     * Delivers formatted custom guide advice directly to the player.
     */
    public static void sendGuideAdvice(ServerPlayer player, @Nullable HelperEntity helperEntity, String playerName, CustomGuide guide) {
        // Speak the guide summary first
        EmilyBrain.speakToPlayer(
            player,
            helperEntity,
            playerName,
            helperEntity != null ? helperEntity.getVariant() : HelperVariant.GAIA,
            guide.summary(),
            "cheerful"
        );

        // Compile the bulleted details
        MutableComponent advice = Component.literal("📖 [" + playerName + "'s Knowledge: " + guide.title() + "]\n")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);

        // Each bullet becomes its own gray line under the gold bold title.
        for (String bullet : guide.bullets()) {
            advice.append(Component.literal("• " + bullet + "\n").withStyle(ChatFormatting.GRAY));
        }

        // Render related guide suggestion links if they exist
        if (!guide.related().isEmpty()) {
            advice.append(Component.literal("Related: ").withStyle(ChatFormatting.AQUA));
            // Every related id becomes a green link whose click runs /hp with that id and whose
            // hover shows a prompt; the ids are used exactly as written in the guide file.
            for (String relatedId : guide.related()) {
                advice.append(Component.literal("[" + relatedId + "] ")
                        .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/hp " + relatedId))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to ask about " + relatedId)))));
            }
        }

        // Title, bullets and links go out as a single system message, after the summary was spoken
        // above.
        player.sendSystemMessage(advice);
    }

    @Nullable
    private static CustomGuide parseGuideFile(File file) {
        // Reads line by line, looking for "key:" prefixes on trimmed lines, which are
        // case-sensitive; a later title or summary line replaces an earlier one, while several
        // keywords or related lines add up. Lines that match no key, and list-style lines before
        // "bullets:", are ignored.
        try (BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            // Removes every ".txt" and ".md" in the name, so create_kinetics.txt gives id
            // create_kinetics and the default title "create kinetics" until a title line overrides
            // it.
            String id = file.getName().replace(".txt", "").replace(".md", "");
            String title = id.replace('_', ' ');
            List<String> keywords = new ArrayList<>();
            String summary = "";
            List<String> bullets = new ArrayList<>();
            List<String> related = new ArrayList<>();
            boolean parsingBullets = false;

            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("title:")) {
                    // The offsets 6, 9 and 8 in these substrings are the lengths of "title:",
                    // "keywords:", "summary:" and "related:".
                    title = trimmed.substring(6).trim();
                } else if (trimmed.startsWith("keywords:")) {
                    String rawKeywords = trimmed.substring(9);
                    for (String kw : rawKeywords.split(",")) {
                        keywords.add(kw.trim());
                    }
                } else if (trimmed.startsWith("summary:")) {
                    summary = trimmed.substring(8).trim();
                } else if (trimmed.startsWith("related:")) {
                    String rawRelated = trimmed.substring(8);
                    for (String rid : rawRelated.split(",")) {
                        related.add(rid.trim());
                    }
                } else if (trimmed.startsWith("bullets:")) {
                    parsingBullets = true;
                } else if (parsingBullets && (trimmed.startsWith("-") || trimmed.startsWith("•") || trimmed.matches("^\\d+\\..*"))) {
                    // The pattern strips the leading run of dashes, bullet marks, digits and dots
                    // plus the spaces after it; "3. Ballast" becomes "Ballast", but "- 1. Super
                    // Glue" stops at the space after the dash and keeps "1. Super Glue".
                    bullets.add(trimmed.replaceFirst("^[-•\\d.]+\\s*", ""));
                }
            }

            // A guide needs at least one keyword and a non-empty summary; bullets and related may
            // be empty.
            if (!keywords.isEmpty() && !summary.isEmpty()) {
                return new CustomGuide(id, title, keywords, summary, bullets, related);
            }
        } catch (Exception e) {
            // Read errors are logged with the file name and the file is treated as absent.
            LOGGER.warn("Could not parse guide file {}: {}", file.getName(), e.getMessage());
        }
        return null;
    }

    /**
     * Each default text block uses the same title, keywords, summary, bullets and related layout
     * that parseGuideFile reads; text block indentation is stripped, so each key starts its line.
     */
    private static void generateDefaultGuides(Path directory) {
        // Create Aeronautics Airship Guide
        writeDefault(directory, "create_aeronautics.txt", """
                title: Create Aeronautics Airship Guide
                keywords: airship, create aeronautics, fly airship, aeronautics, ship helm, propeller, ballast
                summary: To build an airship, bond your blocks with Super Glue, mount a Ship's Helm, and connect propellers to rotational engines with enough SU to overcome weight!
                bullets:
                - 1. Super Glue: Outline and bond every structural block into a continuous contraption.
                - 2. Ship's Helm: Mount on deck to pilot (W/S throttle, A/D yaw/turning, Space/Shift altitude pitch).
                - 3. Propellers: Ensure rotational engines produce enough SU to generate lift exceeding total ship weight.
                - 4. Ballast: Balance your ship so it hovers steadily without crashing or stalling out.
                related: create_kinetics, create_enchanting
                """);

        // Create Kinetics & Stress Capacity Guide
        writeDefault(directory, "create_kinetics.txt", """
                title: Create Rotational Kinetics & Stress
                keywords: stress units, overstressed, create power, water wheel, steam engine, gear ratio, rpm, ponder
                summary: Rotational power in Create is measured in Stress Units (SU). If your network is overstressed, add more water wheels, increase steam boiler heat, or gear down to lower RPM!
                bullets:
                - 1. Stress Capacity: Water Wheels, Windmills, and Steam Boilers supply SU capacity.
                - 2. Gear Ratios: Large cogwheel into small cogwheel doubles speed but doubles stress impact! Small into large halves stress.
                - 3. Steam Boilers: Place Fluid Tanks with water pumps and Blaze Burners underneath for massive industrial power.
                - 4. Ponder: Hold [W] while hovering over any Create item in your inventory for live 3D visual tutorials!
                related: create_aeronautics, create_enchanting
                """);

        // Create Enchanting Guide
        writeDefault(directory, "create_enchanting.txt", """
                title: Create Enchantment Industry
                keywords: blaze enchanter, liquid exp, hyper experience, disenchanter, printer, create enchanting
                summary: Mount a Spout over a Blaze Enchanter and pump in Liquid Experience to enchant gear automatically! Use Hyper-Experience to over-enchant beyond vanilla level caps.
                bullets:
                - 1. Blaze Enchanter: Capture a Blaze in a Blaze Burner, place Spout above, and pipe in Liquid Experience.
                - 2. Hyper-Experience: Refined liquid EXP brewed with glowstone/nuggets—allows Fortune IV, Looting IV, and Sharpness VI!
                - 3. Disenchanter: Feed enchanted gear onto a spinning wheel to reclaim enchantments back into liquid EXP tanks.
                - 4. Printer: Feed liquid Ink and EXP to duplicate enchanted books and name tags automatically.
                related: create_kinetics, apotheosis
                """);

        // Tom's Simple Storage Guide
        writeDefault(directory, "toms_simple_storage.txt", """
                title: Tom's Simple Storage Network
                keywords: toms storage, inventory connector, storage terminal, crafting terminal, wireless terminal, toms simple storage
                summary: Tom's Simple Storage connects all your chests without power or channels! Place an Inventory Connector against your chests, attach a Crafting Terminal, and access everything in one screen.
                bullets:
                - 1. Inventory Connector: Place touching any wall of chests or barrels to bridge them into one inventory.
                - 2. Crafting Terminal: Search, pull, and craft items directly using materials from your chest network.
                - 3. Wireless Antenna: Bind a Wireless Terminal to access your storage from 16 to 64 blocks away.
                - 4. Infinite Range: Place an active Beacon next to the Inventory Connector for infinite cross-dimensional storage range!
                related: sophisticated_storage, create_kinetics
                """);

        // Cataclysm Bosses
        writeDefault(directory, "cataclysm_bosses.txt", """
                title: L_Ender's Cataclysm Boss Guide
                keywords: cataclysm, netherite monstrosity, ignis, leviathan, harbinger, ancient remnant, ender guardian
                summary: Cataclysm features colossal dimensional bosses! Track them with craftable Eyes, dodge their shield-breaking AoE attacks, and loot legendary weapons.
                bullets:
                - 1. Netherite Monstrosity: Soul Forge in Nether (Eye of Monstrous). Lava immune, deals heavy ground slams. Drops Monstrous Horn.
                - 2. Ignis: Burning Arena in Nether (Flame Eye). Extreme agility, flame dashes. Drops Ignitium and Incinerator.
                - 3. The Leviathan: Sunken City in Ocean (Abyssal Sacrifice). Underwater combat against tidal whirlpools. Drops Tidal Claws.
                - 4. The Harbinger: Ancient Factory in Overworld. Death lasers and missile barrages. Use EMP blocks to stun! Drops Witherite.
                related: weapons, celestisynth
                """);

        // Tempad Guide
        writeDefault(directory, "tempad.txt", """
                title: Tempad Timedoor Teleportation
                keywords: tempad, timedoor, chronon energy, location card, time twister, timedoor projector
                summary: Tempad gives you Marvel Loki-style Timedoor portal doors powered by Chronon energy! Save locations with Location Cards, and use the Time Twister to backtrack to death points.
                bullets:
                - 1. Timedoor Projector: Early-game station powered by Chronon Batteries to open glowing door portals.
                - 2. Location Cards: Shift right-click a block to save coordinates, then insert into your Tempad handheld app.
                - 3. Time Twister: View your timeline history and click your last death location to open a portal right back to your grave!
                - 4. Upgrades: Dock your Tempad at a workstation with upgrade tapes for faster charging and cross-player tracking.
                related: toms_simple_storage
                """);

        // Celestisynth
        writeDefault(directory, "celestisynth.txt", """
                title: Celestisynth Weapons & Skills
                keywords: celestisynth, breezebreaker, solaris, crescentia, rainfall serenity, poltergeist, celestial workbench
                summary: Celestisynth adds high-tier anime-style celestial weapons crafted at a Celestial Workbench using Solar Crystals, Lunar Stones, and Zephyr Deposits.
                bullets:
                - 1. Breezebreaker: Wind katana (Zephyr Deposits). Jump boost and fall immunity, but 2.3x damage taken! Skills: Galestorm, Tornado, Zephyr's Death Wheel.
                - 2. Solaris: Fire greatsword (Solar Crystals). Aggressive blazing dashes and high AoE fire damage.
                - 3. Crescentia: Lunar sickle (deep caves). Sweeping moonlit slashes and defensive AoE wards.
                - 4. Rainfall Serenity: Water blade evolved from Crescentia with rapid lifesteal and torrent blades.
                related: weapons, cataclysm_bosses
                """);
    }

    private static void writeDefault(Path directory, String filename, String content) {
        Path target = directory.resolve(filename);
        // An existing file is never overwritten, keeping a user's edits; a failed write is
        // ignored, leaving that guide out of the next load.
        if (!Files.exists(target)) {
            try {
                Files.writeString(target, content, StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
        }
    }
}
