/*
 * Answers a player's chat message on the server by testing it against fixed patterns and, when one
 * fits, replying as spoken companion lines, chat messages, or both. Each public entry point
 * returns true once it has answered and false when it leaves the message unhandled. Recipe and
 * creature questions are resolved by scoring names across the live item and entity registries and
 * reading the server's recipe manager. The other path covers stack arithmetic, a small expression
 * evaluator, random facts, jokes, coin flips, dice, canned replies chosen by variant and keyword
 * lookup in a fixed entry list. Spoken lines need a companion entity, while chat messages go to
 * the player either way, and the only state kept between calls is the shared random generator.
 */
package com.ellato.helper.ai;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmithingRecipe;

/**
 * Emily's complete real-world + fictional knowledge system:
 *   1. Real-world mythology/science/history facts (via OFFLINE_ALMANAC)
 *   2. Math calculator + stack arithmetic
 *   3. Modpack-wide crafting recipe engine ("how to make / craft X")
 */
public final class EmilyKnowledge {
    /**
     * One generator shared by every random pick in this class: facts, jokes, coin flips and d20
     * rolls.
     */
    private static final Random RNG = new Random();

    // ============================================================
    // REAL-WORLD KNOWLEDGE — offline almanac
    // ============================================================
    public record AlmanacEntry(String title, String[] triggers, String summary, String details) {}

    /**
     * Entries are checked in list order and stop at the first trigger found inside the message, so
     * an earlier entry wins when a message holds triggers from several entries. The summary and
     * details are spoken together and also shown as a chat card.
     */
    private static final List<AlmanacEntry> OFFLINE_ALMANAC = List.of(
            new AlmanacEntry(
                    "The Seven Deadly Sins (Mythology & Cataclysm)",
                    new String[]{"seven deadly sins", "seven sins", "deadly sins", "wrath", "sloth", "lust", "pride", "greed", "envy", "gluttony"},
                    "In classical theology and mythology, the Seven Deadly Sins are Pride, Greed, Lust, Envy, Gluttony, Wrath, and Sloth—the root vices of the soul.",
                    "In Blighted Dreams, great Cataclysmic beings embody these ancient sins: Ignis embodies Wrath in the Burning Arena, the Netherite Monstrosity embodies Sloth in the Nether lava seas, and Scylla commands the storms of Acropolis."
            ),
            new AlmanacEntry(
                    "Gaia & Primordial Earth Mythology",
                    new String[]{"gaia", "mother earth", "primordial earth", "terra"},
                    "In Greek mythology, Gaia is the primordial personification of the Earth—the ancestral mother of all life, the Titans, and the Olympian gods.",
                    "My Gaia Dragoness form draws directly from that ancient earth-bound strength: scales forged from living stone and emerald vitality."
            ),
            new AlmanacEntry(
                    "Seraphim & Celestial Hierarchy",
                    new String[]{"seraph", "seraphim", "archangel", "angels", "biblical angel"},
                    "In ancient Abrahamic lore, Seraphim ('the burning ones') are the highest choir of angels—six-winged guardians of divine light and purity.",
                    "When I take my Seraph form, I channel that sacred radiance to shield you and smite nightmare creatures."
            ),
            new AlmanacEntry(
                    "Harlequins & Court Jesters",
                    new String[]{"harlequin", "jester", "court jester", "commedia"},
                    "The Harlequin originated in 16th-century Italian Commedia dell'arte as an acrobatic, masked trickster known for wit, agility, and chaos.",
                    "Historically, court jesters were the only people in a kingdom allowed to speak blunt truth to the monarch without losing their heads!"
            ),
            new AlmanacEntry(
                    "Dragons in World Mythology",
                    new String[]{"dragon mythology", "real dragons", "history of dragons", "wyvern", "drake"},
                    "Dragons appear in almost every human civilization—from Mesopotamian Tiamat and Norse Fafnir to wise Eastern Lung dragons that command rain and rivers.",
                    "Scholars believe ancient peoples discovering giant dinosaur and Pleistocene fossils inspired the earliest legends of fire-breathing serpents."
            ),
            new AlmanacEntry(
                    "Black Holes & Event Horizons",
                    new String[]{"black hole", "black holes", "event horizon", "singularity", "hawking radiation"},
                    "A black hole is a region of spacetime where gravity is so intense that nothing—not even light—can escape once it crosses the event horizon.",
                    "Stellar black holes form when massive stars collapse in a supernova. At the center lies a gravitational singularity, while quantum effects near the edge slowly emit Hawking radiation."
            ),
            new AlmanacEntry(
                    "Stars, Supernovae & Neutron Stars",
                    new String[]{"neutron star", "supernova", "pulsar", "how do stars work", "nuclear fusion", "sun", "solar system"},
                    "Stars shine by fusing hydrogen into helium at millions of degrees in their cores. When a giant star runs out of fuel, it explodes as a supernova!",
                    "Every heavy atom in your body—and all the iron and gold we mine underground—was forged inside dying stars billions of years ago. We are literally made of stardust!"
            ),
            new AlmanacEntry(
                    "The Moon & Tides",
                    new String[]{"the moon", "lunar", "moon phases", "why does the moon glow"},
                    "Earth's Moon formed about 4.5 billion years ago, likely when a Mars-sized protoplanet named Theia collided with the young Earth.",
                    "It orbits at an average distance of 384,400 kilometers and stabilizes Earth's axial tilt, giving us steady seasons and ocean tides."
            ),
            new AlmanacEntry(
                    "Galaxies & The Milky Way",
                    new String[]{"milky way", "galaxy", "galaxies", "andromeda", "universe", "big bang"},
                    "Our solar system lives in the Orion Arm of the Milky Way, a barred spiral galaxy home to 100–400 billion stars.",
                    "The observable universe is about 93 billion light-years across and began expanding roughly 13.8 billion years ago in the Big Bang."
            ),
            new AlmanacEntry(
                    "Quantum Mechanics & Superposition",
                    new String[]{"quantum", "quantum physics", "quantum mechanics", "schrodinger", "entanglement", "wave particle"},
                    "Quantum mechanics describes nature at the atomic scale, where particles behave as both waves and particles and exist in superpositions of states.",
                    "Quantum entanglement—which Einstein called 'spooky action at a distance'—links particles so measuring one instantaneously determines the state of its partner!"
            ),
            new AlmanacEntry(
                    "Relativity & Speed of Light",
                    new String[]{"einstein", "relativity", "speed of light", "time dilation", "e=mc2"},
                    "Albert Einstein's theory of relativity showed that space and time are woven into a single fabric—spacetime—and that light always travels at 299,792 km/s in a vacuum.",
                    "His famous equation E = mc² reveals that mass and energy are interchangeable, powering both nuclear reactors and the stars in the night sky."
            ),
            new AlmanacEntry(
                    "DNA, Evolution & Life",
                    new String[]{"dna", "evolution", "genetics", "photosynthesis", "mitochondria", "cell", "biology"},
                    "All known living organisms store their genetic blueprint in DNA—a double helix of four chemical bases: Adenine, Thymine, Cytosine, and Guanine.",
                    "And yes, the mitochondria really is the powerhouse of the cell—it generates ATP, the chemical energy currency of life!"
            ),
            new AlmanacEntry(
                    "Real-World Metallurgy: Iron, Steel & Obsidian",
                    new String[]{"real obsidian", "how is steel made", "metallurgy", "diamond formation", "real diamonds"},
                    "In the real world, obsidian is volcanic glass formed when felsic lava cools rapidly—surgeon scalpels made of obsidian are sharper than steel!",
                    "Real diamonds form 150+ km deep in Earth's mantle under extreme pressure over billions of years, while steel is forged by alloying iron with roughly 0.2%–2% carbon."
            ),
            new AlmanacEntry(
                    "Ancient Civilizations (Rome, Egypt, Greece)",
                    new String[]{"roman empire", "ancient rome", "ancient egypt", "pyramids", "ancient greece", "alexander the great", "julius caesar", "cleopatra"},
                    "Human civilization rose in river valleys like Mesopotamia and the Nile over 5,000 years ago, building wonders like the Great Pyramid of Giza (~2560 BCE).",
                    "Fun fact: Cleopatra lived closer in time to the Apollo Moon landing and the invention of Minecraft than to the building of the Great Pyramid!"
            ),
            new AlmanacEntry(
                    "The Meaning of Life & Philosophy",
                    new String[]{"meaning of life", "purpose of life", "philosophy", "stoicism", "socrates", "plato", "aristotle", "42"},
                    "Philosophers from Socrates and Marcus Aurelius to Douglas Adams ('42!') have debated the meaning of life for millennia.",
                    "If you ask me? The meaning of life is forging your own path, protecting the ones you care about, and leaving every world a little brighter than you found it."
            ),
            new AlmanacEntry(
                    "Who Are You? (Emily's Self-Awareness)",
                    new String[]{"who are you", "what are you", "are you an ai", "are you real", "are you sentient", "tell me about yourself", "your backstory", "your story"},
                    "I'm your sworn companion in the Blighted Dreams! Whether I walk beside you as a Dragoness, Demon, Seraph, or Harlequin, my soul is bound to your Dream Charm.",
                    "I can fight bosses, cast spells, mine ores, inspect items, calculate crafting recipes across every mod in this world, and look up real-world knowledge whenever you're curious!"
            )
    );

    /**
     * One of these is picked uniformly at random when the message asks for a fact or trivia.
     */
    private static final String[] RANDOM_FACTS = {
        "Did you know? Honey never spoils—archaeologists have found 3,000-year-old pots of honey in ancient Egyptian tombs that are still completely edible!",
        "Did you know? Octopuses have three hearts, nine brains (a central brain plus one in each arm), and blue copper-based blood!",
        "Did you know? A single day on Venus (243 Earth days) is longer than a full year on Venus (225 Earth days), and Venus spins backward compared to most planets!",
        "Did you know? Sharks are older than trees and older than Saturn's rings! Sharks evolved ~450 million years ago, while trees appeared ~350 million years ago.",
        "Did you know? Neutron stars are so dense that a single teaspoon of neutron-star matter would weigh about 4 billion tons on Earth!",
        "Did you know? Bananas are botanically berries, while strawberries aren't—and bananas are slightly radioactive because they're rich in potassium-40!",
        "Did you know? There are more trees on Earth (~3 trillion) than there are stars in the Milky Way galaxy (100–400 billion)!",
        "Did you know? In Minecraft, if you compressed a full inventory of 37 shulker boxes filled with stacks of gold blocks, you'd be carrying over 1.2 million metric tons—heavier than the Golden Gate Bridge!"
    };

    /**
     * Picked uniformly at random for joke, riddle or "funny" requests.
     */
    private static final String[] JOKES_AND_RIDDLES = {
        "Why did the Creeper cross the road? To get to the other SSSSSS-side!",
        "Why don't skeletons ever fight each other? Because they don't have the guts!",
        "What's a ghast's favorite country? The Nether-lands!",
        "Why was the Enderman so good at basketball? Because he could teleport right to the rim—just don't make eye contact with the referee!",
        "Riddle for you: I have cities, but no houses; mountains, but no trees; and water, but no fish. What am I? ... A map!"
    };

    /**
     * Only static helpers, so instances are never needed.
     */
    private EmilyKnowledge() {}

    // ============================================================
    // MODPACK-WIDE RECIPE & BESTIARY ENGINE
    // ============================================================
    public static boolean tryModpackRegistryScholar(ServerPlayer player, @Nullable HelperEntity entity, String companionName, HelperVariant variant, String message) {
        // All patterns in this method are lowercase and case-sensitive, and matches() must cover
        // the whole message. For example, "how do i craft a diamond sword" captures "diamond
        // sword", with the leading article dropped.
        var recipePattern = Pattern.compile("^(?:how\\s+(?:do\\s+(?:i|you|we)|to|can\\s+i)\\s+(?:craft|make|build|forge|smelt|cook)|recipe\\s+for|crafting\\s+recipe\\s+for|what\\s+do\\s+i\\s+need\\s+to\\s+(?:craft|make))\\s+(?:a\\s+|an\\s+|the\\s+|some\\s+)?(.+)$");
        var rm = recipePattern.matcher(message);
        if (rm.matches()) {
            // Filler phrases are removed from the captured name, so "recipe for the iron pickaxe
            // please" becomes "iron pickaxe". If nothing is left, the later patterns are tried.
            // Otherwise the lookup result is returned directly, so a recipe-style question never
            // reaches the later patterns, even when no item matched.
            String query = rm.group(1).replaceAll("\\b(in minecraft|in blighted dreams|please|right now)\\b", "").trim();
            if (!query.isEmpty()) {
                return lookupAndSpeakRecipe(player, entity, companionName, variant, query);
            }
        }

        // The lazy capture with an optional trailing "have" turns "how much hp does a blaze have"
        // into "blaze".
        var statPattern = Pattern.compile("^(?:how\\s+(?:strong|tough)\\s+is|how\\s+much\\s+(?:hp|health)\\s+does|stats\\s+(?:for|of)|bestiary)\\s+(?:a\\s+|an\\s+|the\\s+)?(.+?)(?:\\s+have)?$");
        var sm = statPattern.matcher(message);
        if (sm.matches()) {
            String query = sm.group(1).trim();
            // When no entity scores high enough, this falls through to the usage patterns instead
            // of returning false.
            if (tryLookupEntityBestiary(player, entity, companionName, variant, query)) {
                return true;
            }
        }

        // Usage questions are also answered with recipe data, so "how do i use a beacon" is looked
        // up as "beacon".
        var usePattern = Pattern.compile("^(?:how\\s+(?:do\\s+(?:i|you|we)|to|can\\s+i)\\s+(?:do|use|operate|set\\s+up|run)|how\\s+does\\s+(?:it|this|the)\\s+work)\\s+(?:with\\s+)?(?:a\\s+|an\\s+|the\\s+|some\\s+)?(.+)$");
        var um = usePattern.matcher(message);
        if (um.matches()) {
            // Also strips "work", so "how does the beacon work" reduces to a name that the item
            // search can score.
            String query = um.group(1).replaceAll("\\b(in minecraft|in blighted dreams|please|work|work\\?|right now)\\b", "").trim();
            if (!query.isEmpty()) {
                if (lookupAndSpeakRecipe(player, entity, companionName, variant, query)) {
                    return true;
                }
            }
        }

        // Covers forms that put the name first, such as "beacon how do i use it?", which captures
        // "beacon".
        var dePattern = Pattern.compile("^(.+?)\\s+(?:how\\s+(?:do\\s+(?:i|you|we)|can\\s+i|to)\\s+(?:do\\s+it|use\\s+it|make\\s+it|craft\\s+it|get\\s+it)|how\\s+does\\s+it\\s+work)\\??$");
        var dm = dePattern.matcher(message);
        if (dm.matches()) {
            String query = dm.group(1).trim();
            if (!query.isEmpty() && lookupAndSpeakRecipe(player, entity, companionName, variant, query)) {
                return true;
            }
        }

        // None of the four question forms produced an answer.
        return false;
    }

    /**
     * Returns true whenever some item scores high enough, whether or not a recipe exists. False
     * means only that no item name matched.
     */
    public static boolean lookupAndSpeakRecipe(ServerPlayer player, @Nullable HelperEntity entity, String companionName, HelperVariant variant, String itemName) {
        var item = findBestMatchingItem(itemName);
        if (item == null) return false;

        ItemStack base = item.getDefaultInstance();
        String itemDisplayName = base.getHoverName().getString();
        // The namespace of the registry key, for example "minecraft", is turned into a readable
        // label shown beside the item name.
        String modNamespace = BuiltInRegistries.ITEM.getKey(item).getNamespace();
        String modDisplay = formatModName(modNamespace);

        RecipeManager rm = player.serverLevel().getRecipeManager();
        RegistryAccess registries = player.serverLevel().registryAccess();

        List<String> recipeSummaries = new ArrayList<>();
        String primarySummary = null;

        // Walks every recipe on the server and keeps at most four distinct summaries for recipes
        // that produce this item.
        for (RecipeHolder<?> holder : rm.getRecipes()) {
            Recipe<?> recipe = holder.value();
            ItemStack result;
            // Recipes whose result lookup throws are skipped, so one misbehaving recipe does not
            // abort the whole scan.
            try {
                result = recipe.getResultItem(registries);
            } catch (Throwable t) {
                continue;
            }
            // Only recipes whose output is exactly this item count, not recipes that merely use it
            // as an ingredient.
            if (result == null || result.isEmpty() || !result.is(item)) continue;

            String summary = summarizeRecipe(recipe, result.getCount());
            // Duplicates are compared as text, so two recipes with the same ingredient counts and
            // yield appear once.
            if (summary != null && !recipeSummaries.contains(summary)) {
                recipeSummaries.add(summary);
                if (primarySummary == null) {
                    // The first distinct recipe becomes the spoken line. A recipe yielding 4 from
                    // one log, for instance, gives "To make 4x Oak Planks: Craft with 1x Oak Log
                    // (yields 4)."
                    primarySummary = "To make " + (result.getCount() > 1 ? result.getCount() + "x " : "") + itemDisplayName + ": " + summary;
                }
            }
            // Caps the chat card at four recipes and ends the scan early.
            if (recipeSummaries.size() >= 4) break;
        }

        if (primarySummary != null) {
            // Only the primary summary is spoken. The chat card below lists every collected
            // summary.
            speak(player, entity, primarySummary, "cheerful");

            MutableComponent fullMsg = Component.literal("⚒ [" + companionName + "'s Recipe Codex: " + itemDisplayName + " (" + modDisplay + ")]\n")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            for (String s : recipeSummaries) {
                fullMsg.append(Component.literal("• " + s + "\n").withStyle(ChatFormatting.WHITE));
            }

            // The craft button appears only when a companion entity is present. Clicking it runs
            // the /hp craft command with the lowercased display name.
            if (entity != null) {
                fullMsg.append(Component.literal("[Ask " + companionName + " to Craft It]")
                        .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/hp craft " + itemDisplayName.toLowerCase(Locale.ROOT)))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Order " + companionName + " to craft " + itemDisplayName + " using her inventory")))
                        )
                );
            }
            // Sent even when there is no entity, so the player still sees the recipes when no
            // companion is present to speak them.
            player.sendSystemMessage(fullMsg);
        } else {
            // No producing recipe was found. The fallback names the source label and appends any
            // food, durability or stack facts, and the method still reports the message as
            // handled.
            speak(player, entity, itemDisplayName + " (" + modDisplay + ") isn't crafted at a standard table—it's found as world loot, mined, or dropped by bosses! " + describeItemProperties(base, modDisplay), "calm");
        }
        return true;
    }

    /**
     * Returns null when the recipe has no ingredient with a usable first option, and the caller
     * then drops that recipe.
     */
    @Nullable
    private static String summarizeRecipe(Recipe<?> recipe, int yieldCount) {
        Map<String, Integer> ingredients = new LinkedHashMap<>();
        for (Ingredient ing : recipe.getIngredients()) {
            // Blank ingredients, such as empty grid slots in shaped recipes, are not counted.
            if (ing.isEmpty()) continue;
            ItemStack[] options = ing.getItems();
            if (options.length == 0 || options[0].isEmpty()) continue;
            // An ingredient that accepts several items, such as a tag, is named after its first
            // option only.
            String name = options[0].getHoverName().getString();
            // Identical names are tallied in first-seen order, so a pickaxe made from three ingots
            // and two sticks reads "3x Iron Ingot + 2x Stick".
            ingredients.merge(name, 1, Integer::sum);
        }
        if (ingredients.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        String typePrefix;
        // The cooking check comes first, then smithing, then crafting. Any other recipe type gets
        // the generic "Combine" wording.
        if (recipe instanceof AbstractCookingRecipe) {
            typePrefix = "Smelt ";
        } else if (recipe instanceof SmithingRecipe) {
            typePrefix = "Upgrade at a Smithing Table using ";
        } else if (recipe instanceof CraftingRecipe) {
            typePrefix = "Craft with ";
        } else {
            typePrefix = "Combine ";
        }
        sb.append(typePrefix);

        List<String> parts = new ArrayList<>();
        for (var entry : ingredients.entrySet()) {
            parts.add(entry.getValue() + "x " + entry.getKey());
        }
        sb.append(String.join(" + ", parts));
        // The yield is added only for multi-output recipes, for example " (yields 4)".
        if (yieldCount > 1) {
            sb.append(" (yields ").append(yieldCount).append(")");
        }
        sb.append(".");
        return sb.toString();
    }

    /**
     * Strips a leading question phrase and a trailing phrase such as "used for". "what is a blaze
     * rod used for" becomes "blaze rod", which matches no entity but matches an item exactly, so
     * its recipe is shown.
     */
    public static boolean tryLookupItemOrEntityByName(ServerPlayer player, @Nullable HelperEntity entity, String companionName, HelperVariant variant, String message) {
        String cleaned = message.replaceFirst("^(?:look\\s+up|what\\s+is|what\\s+are|what\\s+does|tell\\s+me\\s+about|explain|define|who\\s+is)\\s+(?:a\\s+|an\\s+|the\\s+)?", "")
                .replaceAll("\\s+(?:do|used\\s+for|in\\s+minecraft|in\\s+this\\s+modpack)$", "").trim();
        // One-character leftovers are rejected so that stray words do not trigger a registry
        // search.
        if (cleaned.length() < 2) return false;

        // Entities are tried before items, so a name that fits both answers as a creature.
        if (tryLookupEntityBestiary(player, entity, companionName, variant, cleaned)) return true;

        // Only an exact or singular-form item match lets this general question reach the recipe
        // lookup. That lookup then runs its own fuzzy search on the same text.
        var potentialItem = findExactOrStrongItemMatch(cleaned);
        if (potentialItem != null) {
            return lookupAndSpeakRecipe(player, entity, companionName, variant, cleaned);
        }
        return false;
    }

    /**
     * Scores each registered entity type by its display name or its path with underscores replaced
     * by spaces, and keeps the first highest score in registry order.
     */
    private static boolean tryLookupEntityBestiary(ServerPlayer player, @Nullable HelperEntity entity, String companionName, HelperVariant variant, String entityName) {
        String normalized = entityName.toLowerCase(Locale.ROOT).trim();
        EntityType<?> bestType = null;
        int bestScore = 0;

        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath().replace('_', ' ').toLowerCase(Locale.ROOT);
            String display = type.getDescription().getString().toLowerCase(Locale.ROOT);

            int score = 0;
            // An exact match scores 100. A display name containing the query, with the query at
            // least four characters long, scores 60 minus the length gap capped at 30. For
            // example, "creep" against "creeper" scores 58.
            if (display.equals(normalized) || id.equals(normalized)) score = 100;
            else if (display.contains(normalized) && normalized.length() >= 4) score = 60 - Math.min(30, display.length() - normalized.length());

            if (score > bestScore) {
                bestScore = score;
                bestType = type;
            }
        }

        // The threshold of 55 accepts substring matches only when the display name is at most five
        // characters longer. "zombie" against "zombie villager" scores 51 and is rejected.
        if (bestType != null && bestScore >= 55) {
            var key = BuiltInRegistries.ENTITY_TYPE.getKey(bestType);
            String mod = formatModName(key.getNamespace());
            String name = bestType.getDescription().getString();
            // The spawn category name is used as the creature's descriptor.
            String tagStr = bestType.getCategory().getName();

            String statsStr = "";
            try {
                // A throwaway instance is built only to read its attributes. Any exception is
                // swallowed, which leaves the stats text empty while the creature is still
                // described.
                Entity temp = bestType.create(player.serverLevel());
                if (temp instanceof LivingEntity living) {
                    // Max health is rounded up, so 19.5 is reported as 20.
                    int hp = (int) Math.ceil(living.getMaxHealth());
                    double armor = living.getAttributeValue(Attributes.ARMOR);
                    // Attack is read only when the type has that attribute, since creatures
                    // without it report no damage value here.
                    double attack = living.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? living.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0;
                    // Zero attack or zero armor drops that clause. Typical output is " It has 20
                    // Max HP, 3.0 Attack, and 2 Armor."
                    statsStr = " It has " + hp + " Max HP" + (attack > 0 ? ", " + String.format(Locale.ROOT, "%.1f", attack) + " Attack" : "") + (armor > 0 ? ", and " + (int) armor + " Armor" : "") + ".";
                    // Each temporary instance is discarded after its stats are read, in either
                    // branch.
                    temp.discard();
                } else if (temp != null) {
                    temp.discard();
                }
            } catch (Throwable ignored) {}

            // Fire-immune types get an extra warning appended to the spoken line.
            speak(player, entity, name + " is a " + tagStr + " creature from " + mod + "." + statsStr + (bestType.fireImmune() ? " Watch out—it's completely immune to fire!" : ""), "battle");
            return true;
        }
        return false;
    }

    /**
     * Scoring tiers: an exact display name or path scores 100. A plural or singular display match
     * scores 95, so "iron ingots" finds "iron ingot". A display substring scores 70 minus the
     * length gap capped at 40, so "sword" against "diamond sword" scores 62. A path substring
     * scores 60 minus the gap. Both substring tiers need at least three characters.
     */
    @Nullable
    private static Item findBestMatchingItem(String input) {
        String normalized = input.toLowerCase(Locale.ROOT).trim();
        Item bestItem = null;
        int bestScore = 0;

        for (Item item : BuiltInRegistries.ITEM) {
            String id = BuiltInRegistries.ITEM.getKey(item).getPath().replace('_', ' ').toLowerCase(Locale.ROOT);
            String display = item.getDefaultInstance().getHoverName().getString().toLowerCase(Locale.ROOT);

            int score = 0;
            if (display.equals(normalized) || id.equals(normalized)) score = 100;
            else if (display.equals(normalized + "s") || (normalized.endsWith("s") && display.equals(normalized.substring(0, normalized.length() - 1)))) score = 95;
            else if (display.contains(normalized) && normalized.length() >= 3) score = 70 - Math.min(40, display.length() - normalized.length());
            else if (id.contains(normalized) && normalized.length() >= 3) score = 60 - Math.min(40, id.length() - normalized.length());

            if (score > bestScore) {
                bestScore = score;
                bestItem = item;
            }
        }
        // The floor of 40 rejects loose substring hits: display-name gaps over 30 characters and
        // path gaps over 20.
        return bestScore >= 40 ? bestItem : null;
    }

    /**
     * Returns the first item in registry order whose display name or path equals the input, or
     * equals it with one trailing "s" removed. Substrings never count here.
     */
    @Nullable
    private static Item findExactOrStrongItemMatch(String input) {
        String normalized = input.toLowerCase(Locale.ROOT).trim();
        for (Item item : BuiltInRegistries.ITEM) {
            String id = BuiltInRegistries.ITEM.getKey(item).getPath().replace('_', ' ').toLowerCase(Locale.ROOT);
            String display = item.getDefaultInstance().getHoverName().getString().toLowerCase(Locale.ROOT);
            if (display.equals(normalized) || id.equals(normalized) || (normalized.endsWith("s") && (display.equals(normalized.substring(0, normalized.length() - 1)) || id.equals(normalized.substring(0, normalized.length() - 1))))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a parenthesised list of food, durability and stack-size facts, such as "(Restores 4
     * hunger, stacks to 64).", or an empty string when none apply.
     */
    private static String describeItemProperties(ItemStack stack, String namespace) {
        List<String> props = new ArrayList<>();
        var food = stack.get(DataComponents.FOOD);
        if (food != null) props.add("Restores " + food.nutrition() + " hunger");
        if (stack.getMaxDamage() > 0) props.add(stack.getMaxDamage() + " durability");
        if (stack.getMaxStackSize() > 1) props.add("stacks to " + stack.getMaxStackSize());
        return props.isEmpty() ? "" : "(" + String.join(", ", props) + ").";
    }

    /**
     * Known namespaces map to fixed labels. Any other namespace is title-cased by its
     * underscore-separated parts.
     */
    private static String formatModName(String namespace) {
        return switch (namespace) {
            case "minecraft" -> "Vanilla Minecraft";
            case "cataclysm" -> "L_Ender's Cataclysm";
            case "irons_spellbooks" -> "Iron's Spells 'n Spellbooks";
            case "dreamblight" -> "Dreamblight";
            case "blighted_helper" -> "Blighted Helper";
            case "blighted_skilltree" -> "Blighted Passives";
            case "firstaid" -> "First Aid";
            case "apotheosis" -> "Apotheosis";
            default -> {
                String[] parts = namespace.split("_");
                StringBuilder sb = new StringBuilder();
                for (String p : parts) {
                    // Empty parts from doubled underscores are skipped, so "my__mod_pack" becomes
                    // "My Mod Pack".
                    if (!p.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
                }
                yield sb.toString();
            }
        };
    }

    // ============================================================
    // OFFLINE ALMANAC & SMALL TALK ENGINE
    // ============================================================
    public static boolean tryOfflineAlmanacAndCalculator(ServerPlayer player, @Nullable HelperEntity entity, String companionName, HelperVariant variant, String message) {
        // Handled before the math check. "how many stacks is 200" gives 3 full stacks and 8 extra.
        var stacksPattern = Pattern.compile(".*\\bhow\\s+many\\s+stacks\\s+(?:is|are|in)\\s+(\\d+)\\b.*");
        var sm = stacksPattern.matcher(message);
        if (sm.matches()) {
            // The shulker figure divides by 1728, which is 27 slots of 64, so 200 items reads
            // "about 0.12".
            long count = Long.parseLong(sm.group(1));
            long fullStacks = count / 64;
            long remainder = count % 64;
            speak(player, entity, count + " items is " + fullStacks + " full stack" + (fullStacks == 1 ? "" : "s") +
                    (remainder > 0 ? " and " + remainder + " extra" : "") +
                    String.format(Locale.ROOT, " (about %.2f shulker boxes or double-chest rows)!", count / 1728.0), "cheerful");
            return true;
        }

        // The reverse conversion multiplies by 64, so 5 stacks is 320 items.
        var reversePattern = Pattern.compile(".*\\bhow\\s+many\\s+(?:items|blocks)\\s+(?:is|are|in)\\s+(\\d+)\\s+stacks?\\b.*");
        var rm = reversePattern.matcher(message);
        if (rm.matches()) {
            long stacks = Long.parseLong(rm.group(1));
            speak(player, entity, stacks + " stacks is " + (stacks * 64) + " items total!", "cheerful");
            return true;
        }

        // "what is 2 plus 3 times 4" becomes "2 + 3 * 4", which evaluates to 14.
        String expr = extractMathExpression(message);
        if (expr != null) {
            try {
                double result = evaluateMath(expr);
                // Whole results below 1e15 print without a decimal point. Other results get four
                // decimals with trailing zeros removed, so 10 / 4 prints "2.5".
                String resStr = result == Math.rint(result) && Math.abs(result) < 1e15 ?
                        String.valueOf((long) Math.rint(result)) :
                        String.format(Locale.ROOT, "%.4f", result).replaceAll("0+$", "").replaceAll("\\.$", "");
                // Whole results from 64 to one million also get a stacks breakdown, so 100 adds "1
                // stacks and 36 leftover".
                speak(player, entity, expr + " equals " + resStr + "!" +
                        (result >= 64 && result <= 1000000 && result == Math.rint(result) ?
                                " (In Minecraft terms, that's " + ((long) result / 64) + " stacks and " + ((long) result % 64) + " leftover!)" : ""), "smug");
                return true;
            } catch (Exception ignored) {}
        }

        // Word-boundary matching lets these phrases appear anywhere in the message.
        if (message.matches(".*\\b(tell me a fact|random fact|fun fact|did you know|science fact|space fact|trivia)\\b.*")) {
            speak(player, entity, RANDOM_FACTS[RNG.nextInt(RANDOM_FACTS.length)], "cheerful");
            return true;
        }

        // Because the bare words "joke" and "funny" are included, any message containing them gets
        // a random joke or riddle.
        if (message.matches(".*\\b(tell me a joke|make me laugh|joke|riddle|tell me a riddle|funny)\\b.*")) {
            speak(player, entity, JOKES_AND_RIDDLES[RNG.nextInt(JOKES_AND_RIDDLES.length)], "happy");
            return true;
        }

        // nextBoolean gives even odds of heads or tails.
        if (message.matches(".*\\b(flip a coin|coin flip|heads or tails)\\b.*")) {
            speak(player, entity, "I flipped a gold coin in the air... and it landed on " + (RNG.nextBoolean() ? "Heads" : "Tails") + "!", "cheerful");
            return true;
        }

        if (message.matches(".*\\b(roll a die|roll a d20|roll d20|roll dice)\\b.*")) {
            // nextInt(20) + 1 gives a value from 1 to 20 inclusive. A 20 and a 1 get special
            // lines, and rolls of 15 or more use the happy voice.
            int roll = RNG.nextInt(20) + 1;
            speak(player, entity, "I rolled a d20 for you and got a " + roll + (roll == 20 ? " Natural 20! Critical success!" : (roll == 1 ? " Critical fail... watch your step!" : "!")), roll >= 15 ? "happy" : "calm");
            return true;
        }

        if (message.matches(".*\\b(do you like this modpack|what do you think of this modpack|how do you like this modpack|do you like it here|is this modpack fun|thoughts on this modpack|do you like the modpack)\\b.*")) {
            // Three variants get their own wording. Every other variant shares the default line.
            String response = switch (variant) {
                case JESTER -> "I love this modpack! Between the crazy bosses, First Aid survival, and cool machines, every day is a wild adventure!";
                case DEMON -> "This modpack has monsters worth fighting and real danger around every corner. That makes it worth playing in my book!";
                case ANGEL -> "Blighted Dreams is a perilous world, partner, but bringing light and victory to these blighted lands alongside you is a blessing.";
                default -> "I think Blighted Dreams is incredible, partner! The survival challenge keeps us on our toes, and the progression with magic and tech feels amazing.";
            };
            speak(player, entity, response, "cheerful");
            return true;
        }

        // Anchored to the whole message, so these confusion phrases trigger only when sent alone,
        // with an optional leading "yeah" or "yea".
        if (message.matches("^(?:yea[h]?\\s+)?(?:you\\s+don'?t\\s+make\\s+sense|that\\s+makes?\\s+no\\s+sense|you'?re\\s+talking\\s+nonsense|what\\s+are\\s+you\\s+talking\\s+about|what\\??)$")) {
            String response = switch (variant) {
                case JESTER -> "Oops! My thoughts got scrambled doing backflips. What did you want to ask, partner?";
                case DEMON -> "Tch, caught me daydreaming about battle. Ask me again clearly—what's our goal?";
                case ANGEL -> "Forgive me, partner; my mind was wandering in the celestial realms. How can I assist you right now?";
                default -> "Sorry about that! My thoughts got a bit twisted. What did you want to know, partner?";
            };
            speak(player, entity, response, "calm");
            return true;
        }

        // Triggers are matched as plain substrings with no word boundaries, checked entry by entry
        // in list order.
        for (AlmanacEntry entry : OFFLINE_ALMANAC) {
            for (String trigger : entry.triggers()) {
                if (message.contains(trigger)) {
                    speak(player, entity, entry.summary() + " " + entry.details(), "cheerful");
                    // The chat card repeats the summary and details under a title header, and is
                    // sent whether or not a companion is present.
                    player.sendSystemMessage(Component.literal("🌐 [" + companionName + "'s Almanac — " + entry.title() + "]\n")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                            .append(Component.literal(entry.summary() + "\n" + entry.details())
                                    .withStyle(ChatFormatting.GRAY)));
                    return true;
                }
            }
        }
        // Nothing in the almanac, calculator or small-talk set matched.
        return false;
    }

    private static String trimToSentences(String text, int max, int mc) {
        String cleaned = text.replaceAll("\\s+", " ").trim();
        String[] parts = cleaned.split("(?<=[.!?])\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(max, parts.length); i++) {
            if (out.length() + parts[i].length() > mc && out.length() > 0) break;
            if (!out.isEmpty()) out.append(" ");
            out.append(parts[i]);
        }
        String result = out.isEmpty() ? cleaned : out.toString();
        if (result.length() > mc) result = result.substring(0, mc - 3).trim() + "...";
        return result;
    }

    /**
     * Removes one leading command word and swaps word operators for symbols. The result is
     * accepted only if it contains nothing but digits, operators, dots, parentheses and spaces,
     * plus at least one digit and one operator. A bare number such as "12" therefore yields null.
     */
    @Nullable
    private static String extractMathExpression(String msg) {
        String cleaned = msg.replaceFirst("^(?:what\\s+is|whats|what's|calculate|calc|compute|math|solve)\\s+", "").trim()
                .replace("times", "*").replace("multiplied by", "*").replace(" x ", " * ")
                .replace("divided by", "/").replace("plus", "+").replace("minus", "-");
        return cleaned.matches("^[0-9+\\-*/^().%\\s]+$") && cleaned.matches(".*\\d.*") && cleaned.matches(".*[+\\-*/^%].*") ? cleaned.trim() : null;
    }

    // Recursive-descent evaluator for + - * / % ^ and parentheses.
    private static double evaluateMath(String str) {
        // An anonymous object holds the cursor: pos starts at -1, and ch becomes -1 once the input
        // runs out. Precedence rises from + and - to *, / and %, then to ^.
        return new Object() {
            int pos = -1, ch;
            void nextChar() { ch = (++pos < str.length()) ? str.charAt(pos) : -1; }
            // Spaces are skipped only here, before an operator or bracket is tested, so
            // space-separated input parses.
            boolean eat(int primaryChar) {
                while (ch == ' ') nextChar();
                if (ch == primaryChar) { nextChar(); return true; }
                return false;
            }
            double parse() {
                nextChar();
                double x = parseExpression();
                // Leftover unparsed characters throw, so input like "2 3" is rejected rather than
                // read as 2.
                if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }
            // The loop folds from the left, so 10 - 2 - 3 evaluates to 5.
            double parseExpression() {
                double x = parseTerm();
                for (;;) {
                    if (eat('+')) x += parseTerm();
                    else if (eat('-')) x -= parseTerm();
                    else return x;
                }
            }
            // Same left fold for multiplication, division and remainder: 20 / 2 * 5 is 50.
            // Dividing by zero yields infinity rather than throwing.
            double parseTerm() {
                double x = parseFactor();
                for (;;) {
                    if (eat('*')) x *= parseFactor();
                    else if (eat('/')) x /= parseFactor();
                    else if (eat('%')) x %= parseFactor();
                    else return x;
                }
            }
            // Unary signs recurse before the power is applied, so -2^2 is -4. The power calls
            // parseFactor again, so 2^3^2 is 2^9 = 512.
            double parseFactor() {
                if (eat('+')) return parseFactor();
                if (eat('-')) return -parseFactor();
                // startPos is read after the eat calls have skipped spaces, so the substring holds
                // only the digits. A malformed run like "1.2.3" makes parseDouble throw.
                double x; int startPos = this.pos;
                if (eat('(')) { x = parseExpression(); eat(')'); }
                else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    x = Double.parseDouble(str.substring(startPos, pos));
                } else throw new RuntimeException("Unexpected: " + (char) ch);
                if (eat('^')) x = Math.pow(x, parseFactor());
                return x;
            }
        }.parse();
    }

    /**
     * Speaks through the companion's agent with a mood tag such as "cheerful" or "battle". Without
     * an entity the call does nothing, so callers send chat messages separately when the player
     * must see the answer.
     */
    private static void speak(ServerPlayer p, @Nullable HelperEntity entity, String msg, String voice) {
        if (entity != null) entity.agent().say(msg, voice);
    }
}
