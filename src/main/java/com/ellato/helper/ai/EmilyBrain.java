/*
 * Turns one free-form chat message into a reply from the companion by trying a fixed chain of
 * handlers in handleFreeform, where the first handler that claims the message ends the search. The
 * message is lower-cased and stripped of trailing punctuation once, and every handler matches that
 * form with regular expressions or keyword scores. Replies leave by two routes: spoken lines
 * through speakToPlayer, which only go out when a companion entity exists, and styled chat
 * components sent straight to the player. Some of those components carry clickable buttons that
 * run '/hp' commands. The static WIKI list is the built-in topic table used both for keyword
 * scoring and for those suggestion buttons.
 */
package com.ellato.helper.ai;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperProgression;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.agent.EmilyBlocks;
import com.ellato.helper.agent.EmilyDirective;
import com.ellato.helper.agent.EmilyMemory;
import com.ellato.helper.agent.EmilyStructures;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Chat brain for Emily. Routes free-form player messages through inspection, structure radar,
 * situation advice, orders, guides, wiki topics and banter handlers.
 */
public final class EmilyBrain {

    private static final Random RNG = new Random();

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private EmilyBrain() {
    }

    // ---------- Wiki Engine Definitions ----------

    public record WikiTopic(String id, String title, String[] keywords, String spokenSummary, String[] wikiBullets, String[] relatedQueries) {
    }

    /**
     * Fixed topic table for the wiki matcher. Its order matters: topics are scored in this order,
     * and on a tied score the earlier topic wins. The ids "enchanting" and "companion" are looked
     * up by name in matchWikiTopic's priority checks. Each relatedQueries entry becomes a
     * clickable "/hp <entry>" button, and an entry that equals a topic id, such as
     * "create_enchanting", resolves straight to that topic through the id-equality shortcut in
     * matchWikiTopic.
     */
    private static final List<WikiTopic> WIKI = List.of(
            new WikiTopic(
                    "healing",
                    "First Aid & Limb Healing",
                    new String[]{"heal", "healing", "bandage", "bandages", "plaster", "plasters", "morphine", "splint", "broken", "bleeding", "limb", "limbs", "head", "body", "first aid", "heart", "hearts", "health", "hurt", "injury", "wounded", "medicine"},
                    "Use Plasters and Bandages on damaged body parts! Press H to open your First Aid health screen—if your head or body hits zero, you die!",
                    new String[]{
                            "\u2022 Press [H] (or check your inventory health icon) to open the First Aid limb screen.",
                            "\u2022 Head & Torso are critical! If either reaches 0 HP, you die instantly even if your arms/legs are full.",
                            "\u2022 Craft Plasters (wool + string) for minor cuts and Bandages for heavy limb damage, then drag or click them onto the injured limb.",
                            "\u2022 Morphine temporarily numbs pain debuffs (slowness/blindness from crippled limbs), and sleeping in a bed slowly restores limb HP."
                    },
                    new String[]{"temperature", "survival", "skills"}
            ),
            new WikiTopic(
                    "temperature",
                    "Temperature, Heat & Cold Survival",
                    new String[]{"cold", "hot", "freezing", "freeze", "heat", "hyperthermia", "hypothermia", "temperature", "thermometer", "wool", "ice", "sweat", "shiver", "winter", "desert", "nether heat", "campfire", "canteen", "thirst"},
                    "Watch the temperature orb above your hotbar! Wear wool or stand by a campfire when freezing, and stay in shade or water when overheating.",
                    new String[]{
                            "\u2022 Your core body temperature changes based on biome, altitude, weather, time of day, and armor.",
                            "\u2022 Freezing (Hypothermia): Stand near Campfires, Torches, or Furnaces, or equip Wool/Fur thermal liner gear.",
                            "\u2022 Overheating (Hyperthermia): Avoid heavy metal armor in deserts or the Nether; carry water, use cooling liners, or dip in water.",
                            "\u2022 Tip: Keep a Campfire in your hotbar when exploring snowy peaks or deep caves!"
                    },
                    new String[]{"healing", "nether", "progression"}
            ),
            new WikiTopic(
                    "skilltree",
                    "Blighted Passives: Celestial Skill Tree",
                    new String[]{"skill", "skills", "skilltree", "skill tree", "passive", "passives", "points", "skill point", "constellation", "archetype", "class", "classes", "upgrade stats", "talent", "talents", "node", "nodes"},
                    "Open your Celestial Skill Tree book or keybind to spend Skill Points across 580+ nodes in 6 RPG archetypes!",
                    new String[]{
                            "\u2022 Features 580+ constellation nodes across 6 archetypes: Warrior, Marksman (Bows/Flintlocks), Spellblade, Elementalist, Guardian, and Rogue.",
                            "\u2022 Earn Skill Points by leveling up, completing FTB Quests chapters, and consuming Skill Books.",
                            "\u2022 Includes specialized keystones for Iron's Spells mana/spell power, flintlock reload speed, Apotheosis crit damage, and life leech."
                    },
                    new String[]{"spells", "flintlocks", "apotheosis"}
            ),
            new WikiTopic(
                    "dreamblight",
                    "Dreamblight: Rifts, Sleepwalkers & The Blighted Dream",
                    new String[]{"dreamblight", "rift", "rifts", "blightsculk", "sleepwalker", "sleepwalkers", "somnimoth", "mimic", "somnium", "dreamer", "dreamers bed", "dreameater", "nightmare", "nightmares", "altar", "blighted dream"},
                    "Rifts tear open at night and spread Blightsculk! Sneak around blind Sleepwalkers, close Rifts for Somnium, and use a Dreamer's Bed to fight the Dreameater.",
                    new String[]{
                            "\u2022 Night Rifts: Tear open at night and infect the terrain with Blightsculk. Close rifts before they overwhelm your base!",
                            "\u2022 Sleepwalkers: Blind nightmare horrors that hunt purely by sound and vibrations—crouch/sneak and stay quiet near them!",
                            "\u2022 Somnimoths & Mimics: Somnimoths inflict drowsiness/sleep; Mimics disguise themselves and steal your face.",
                            "\u2022 Somnium & Dreamer's Bed: Forge Somnium at the Altar and sleep in a Dreamer's Bed to enter the Blighted Dream dimension and face the Dreameater boss."
                    },
                    new String[]{"bosses", "healing", "gateways"}
            ),
            new WikiTopic(
                    "bosses",
                    "Cataclysm Bosses & The Seven Sins",
                    new String[]{"boss", "bosses", "sin", "sins", "seven sins", "cataclysm", "ignis", "monstrosity", "netherite monstrosity", "scylla", "maledictus", "harbinger", "remnant", "ancient remnant", "leviathan", "ender guardian", "sloth", "wrath", "lust"},
                    "The Seven Sins and Cataclysm bosses guard endgame relics! Use Eye of Mech, Flame, Monstrous, or Curse to locate their citadels.",
                    new String[]{
                            "\u2022 Netherite Monstrosity (Sloth - Nether Lava Seas): Resistant to blunt hits; dodge its telegraphed lava slams and strike when it cools.",
                            "\u2022 Ignis (Wrath - Burning Arena in Nether): Master of hellfire; watch his shield phase—Wait for his combo finisher to counterattack, and bring Fire Resistance!",
                            "\u2022 Scylla (Lust - Storm Citadel) & The Leviathan (Sunken City): Bring lightning/water mobility and ranged/magic burst.",
                            "\u2022 Maledictus (Frosted Prison), Ancient Remnant (Desert Pyramid), Harbinger (Ancient Factory), & Ender Guardian (Ruined Citadel).",
                            "\u2022 Tip: Ask me '/hp where is fortress' or '/hp find citadel' to scan for structures nearby!"
                    },
                    new String[]{"gateways", "apotheosis", "weapons"}
            ),
            new WikiTopic(
                    "spells",
                    "Iron's Spells 'n Spellbooks (Magic Guide)",
                    new String[]{"spell", "spells", "magic", "mana", "scroll", "scrolls", "spellbook", "spellbooks", "inscription", "arcane anvil", "scroll forge", "ink", "arcane essence", "wizard", "mage", "cast", "casting"},
                    "Equip a Spellbook in your Curios slot, slot scrolls at an Inscription Table, and upgrade spell tiers at an Arcane Anvil!",
                    new String[]{
                            "\u2022 Getting Started: Find Ink, Paper, and Arcane Essence in dungeons, or loot scrolls from mage structures.",
                            "\u2022 Scroll Forge: Crafts blank scrolls using Ink + Arcane Essence + a focus ingredient (Blaze Rod for Fire, Emerald for Evocation, etc.).",
                            "\u2022 Inscription Table: Binds spells from scrolls into your equipped Spellbook so you can cast them repeatedly using Mana.",
                            "\u2022 Arcane Anvil: Combines two identical scrolls to level up the spell tier, or imbues weapons with a spell!",
                            "\u2022 Companion Tip: Give me a staff or set my tactic with '/hp tactic magic' and I'll cast spells in battle too!"
                    },
                    new String[]{"skilltree", "weapons", "companion"}
            ),
            new WikiTopic(
                    "apotheosis",
                    "Apotheosis: World Tiers, Gems, Affixes & Reforging",
                    new String[]{"apotheosis", "apothic", "gem", "gems", "socket", "sockets", "affix", "affixes", "reforge", "reforging", "salvage", "salvaging", "sigil", "mythic", "ancient", "world tier", "augment", "rarity"},
                    "Loot affixed gear and Gems! Use the Salvaging Table to break down extra gear into rarity materials, and the Reforging Table to roll Mythic stats.",
                    new String[]{
                            "\u2022 Gear Rarity: Common (Grey) -> Uncommon (Green) -> Rare (Blue) -> Epic (Purple) -> Mythic (Orange).",
                            "\u2022 Salvaging Table: Crush unwanted affixed gear and gems into rarity materials and Gem Dust.",
                            "\u2022 Reforging Table: Spend Gem Dust, Sigils of Rebirth, and rarity materials to re-roll or upgrade any weapon/armor into Epic or Mythic tier!",
                            "\u2022 Gem Cutting & Sockets: Upgrade gems at a Gem Cutting Table and socket them into your gear at a Smithing Table."
                    },
                    new String[]{"weapons", "skilltree", "bosses"}
            ),
            new WikiTopic(
                    "weapons",
                    "Weapons, Flintlocks & Combat Styles",
                    new String[]{"weapon", "weapons", "flintlock", "gun", "guns", "pistol", "musket", "rifle", "bullet", "ammo", "better combat", "parry", "shield", "katana", "greatsword", "scythe", "halberd", "bow", "crossbow"},
                    "Blighted Dreams features Better Combat weapon combos, Iron's & Arms flintlock firearms, and custom Skill Tree weapon scaling!",
                    new String[]{
                            "\u2022 Flintlocks & Firearms: Craft black powder and ammunition; scale reload speed and gunshot damage in the Marksman branch of the Skill Tree.",
                            "\u2022 Melee Weapons: Greatswords, Halberds, Scythes, Katanas, and Twin Daggers each have unique reach and sweep combos.",
                            "\u2022 Companion Loadout: Shift + Right-Click me (or type '/hp inv') to give me any weapon, bow, staff, shield, armor, and Curios rings!"
                    },
                    new String[]{"skilltree", "apotheosis", "companion"}
            ),
            new WikiTopic(
                    "gateways",
                    "Gateways to Eternity & Market",
                    new String[]{"gateway", "gateways", "gate pearl", "arena", "wave", "waves", "market", "shop", "trade", "coins", "emerald", "buy", "quests", "ftb quests"},
                    "Gate Pearls summon multi-wave combat trials for massive loot! You can also trade resources in the Market chapter of your Quest Book.",
                    new String[]{
                            "\u2022 Gateways to Eternity: Use a Gate Pearl on open ground to open a dimensional rift. Defeat every wave of monsters before the timer runs out for high-tier rewards!",
                            "\u2022 The Market: Open your FTB Quests book and check the Market tab to buy seeds, saplings, spawn eggs, and survival supplies."
                    },
                    new String[]{"bosses", "dreamblight", "progression"}
            ),
            new WikiTopic(
                    "companion",
                    "How to Use Your Companion (Emily Guide)",
                    new String[]{"companion", "emily", "helper", "commands", "how to use you", "what can you do", "what other things can you do", "what else can you do", "what do you do", "what are your abilities", "capabilities", "revive", "downed", "curios", "autonomy", "stance", "tactic", "dream charm"},
                    "Use '/hp <anything>' to command me or ask questions! I can fight, cast spells, mine ores, chop wood, loot chests, build portals, and locate structures.",
                    new String[]{
                            "\u2022 Fast Commands: Use '/hp follow', '/hp stay', '/hp aggressive', '/hp stop', '/hp inv', '/hp summon', or '/hp choose' (to switch between Dragoness, Demon, Seraph, or Harlequin).",
                            "\u2022 Tasks & Gathering: Say '/hp mine diamond', '/hp chop 32', '/hp gather crops', '/hp loot', '/hp deposit', or '/hp build portal'.",
                            "\u2022 Structure Radar: Ask '/hp where is a village?' or '/hp locate fortress' to get the exact distance & compass direction, or '/hp find village' to have me walk you there!",
                            "\u2022 Reviving & Healing: If I'm downed in combat, right-click me with Bandages, Plasters, or Food to heal/revive me immediately."
                    },
                    new String[]{"healing", "weapons", "bosses"}
            ),
            new WikiTopic(
                    "enchanting",
                    "Enchanting & The Apothic Enchantment Table",
                    new String[]{"enchant", "enchanting", "enchantment", "enchantment table", "how do i enchant", "setup enchantment table", "bookshelf", "bookshelves", "eterna", "quanta", "arcana", "clue", "hellshelf", "seashelf", "endshelf"},
                    "Craft an Enchantment Table with 4 Obsidian, 2 Diamonds, and 1 Book! Surround it with 15 Bookshelves (one block away) for max level 30 enchanting, or craft Apothic Hellshelves to unlock level 100+ stats!",
                    new String[]{
                            "\u2022 Crafting: Place 4 Obsidian (bottom row + center), 2 Diamonds (flanking center), and 1 Book (top center).",
                            "\u2022 Standard Setup: Place 15 Bookshelves in a 5x5 ring around the Enchanting Table with a 1-block air gap between them for level 30.",
                            "\u2022 Apothic Stats: Blighted Dreams uses Apothic Enchanting! Eterna increases max enchant level (up to lvl 100+), Quanta alters randomness, and Arcana raises rare enchant odds.",
                            "\u2022 Advanced Shelves: Replace normal bookshelves with Hellshelves (Nether), Seashelves (Prismarine), or Endshelves for massive stat caps!",
                            "\u2022 Automated Enchanting: You can also use Create Enchantment Industry (Spout + Blaze Enchanter + Liquid EXP) to automate enchanting gear."
                    },
                    new String[]{"create_enchanting", "apotheosis", "weapons", "spells"}
            ),
            new WikiTopic(
                    "create_enchanting",
                    "Create: Enchantment Industry & Kinetics",
                    new String[]{"create", "create enchanting", "create enchantment", "enchantment industry", "enchanting in create", "blaze enchanter", "disenchanter", "hyper experience", "liquid exp", "experience rotor", "printer", "spout", "kinetic", "stress units", "contraption", "cogs", "cogwheel", "water wheel", "shaft", "crushing wheel"},
                    "In Create Enchantment Industry, place a Spout above a Blaze Enchanter and pump Liquid Experience to enchant items! Use Hyper Experience for over-enchanting, or a Disenchanter to strip enchantments into liquid EXP!",
                    new String[]{
                            "\u2022 Spout + Blaze Enchanter: Mount a Spout directly over a Blaze Enchanter. Feed items/books on belts or depots and pipe in Liquid Experience or Hyper Experience to enchant them.",
                            "\u2022 Hyper Experience: Brew or refine Experience bottles with glowstone and nuggets to create Hyper Experience, allowing enchantments beyond standard vanilla level caps!",
                            "\u2022 Disenchanter: Feed enchanted gear onto a spinning Disenchanter to reclaim enchantments back into Liquid Experience (stored in Fluid Tanks).",
                            "\u2022 Printer: Supply liquid Ink and Liquid EXP to duplicate enchanted books, written books, and name tags automatically.",
                            "\u2022 Rotational Power: Power your contraptions with Water Wheels, Windmills, or Steam Engines, watching your Stress Units capacity!"
                    },
                    new String[]{"apotheosis", "spells", "weapons"}
            ),
            new WikiTopic(
                    "modpack",
                    "Blighted Dreams: Modpack Survival & Progression",
                    new String[]{"modpack", "blighted dreams", "this pack", "like this modpack", "about this modpack", "how is this modpack", "modpack guide", "mod list", "pack tips"},
                    "I love exploring Blighted Dreams with you! It blends hardcore First Aid and temperature survival with deep RPG skill trees, Cataclysm bosses, Iron's Spells, Create kinetics, and Apotheosis loot!",
                    new String[]{
                            "\u2022 Locational Health: First Aid tracks damage per limb—protect your head and torso or you'll die regardless of total HP!",
                            "\u2022 Temperature & Climate: Watch the thermal orb above your hotbar; keep campfires, water, and thermal liners handy in harsh climates.",
                            "\u2022 RPG Progression: 580+ Celestial Skill Tree nodes, Iron's Spells magic books, and flintlock firearms.",
                            "\u2022 Automation & Loot: Apotheosis affix reforging, Create kinetic factories, and epic Cataclysm dimensional bosses.",
                            "\u2022 Quests: Open your FTB Quests book for guided progression, milestones, and Market trades."
                    },
                    new String[]{"healing", "temperature", "skilltree", "bosses", "apotheosis"}
            )
    );

    // ---------- Main Handle Freeform ----------

    public static void handleFreeform(ServerPlayer player, @Nullable HelperEntity entity, String message) {
        // A null or blank message gets no reply of any kind, neither spoken nor in chat.
        if (message == null || message.isBlank()) {
            return;
        }
        // Only trailing runs of ! ? . , ; : are removed, so inner punctuation stays. For example,
        // "  Where is a Village?! " becomes "where is a village". Every handler below sees only
        // this normalized text.
        String normalized = message.trim().toLowerCase(Locale.ROOT).replaceAll("[!?.,;:]+$", "").trim();
        // Without an entity, the defaults "Emily" and GAIA still let handlers build text and chat
        // headers, but speakToPlayer then speaks nothing, so only the chat components reach the
        // player.
        String speakerName = entity != null ? entity.getName().getString() : "Emily";
        HelperVariant variant = entity != null ? entity.getVariant() : HelperVariant.GAIA;

        // Handler order decides which meaning wins. Inspection runs first, so "what is this
        // sleepwalker" is answered about the looked-at creature or held item, not from the
        // dreamblight wiki topic, even though "sleepwalker" is one of that topic's keywords.
        if (isInspectingContextQuestion(normalized)) {
            handleContextualInspection(player, entity, speakerName, variant);
            return;
        }

        // The diagnostics check comes before the radar and the wiki, so any message it recognises
        // never reaches those handlers.
        if (EmilyCreateDiagnostics.isDiagnosticQuestion(normalized)) {
            EmilyCreateDiagnostics.handle(player, entity, speakerName, variant);
            return;
        }

        // The radar runs before the situation check. "where is home" is handled here, while "where
        // are we" is excluded by the radar pattern's lookahead and falls through to the situation
        // report. Any message that opens with a radar verb such as "find" or "locate" is consumed
        // here and never reaches order matching.
        String structureQuery = extractStructureRadarQuery(normalized);
        if (structureQuery != null) {
            handleStructureRadar(player, entity, speakerName, variant, structureQuery);
            return;
        }

        // Situation and progression questions are tested before orders, so a message that contains
        // "status" or "tips" anywhere is treated as a request for advice.
        if (isSituationOrProgressionQuestion(normalized)) {
            handleLiveSituationAdvice(player, entity, speakerName, variant, normalized);
            return;
        }

        // Orders change the companion's task, so they are only tried when an entity exists. A
        // false return means nothing was assigned, and the chain goes on.
        if (entity != null && tryFuzzyOrder(player, entity, normalized)) {
            return;
        }
        
        // Each EmilyKnowledge call returns true when it has answered the message, which ends the
        // chain. False hands the message on.
        if (EmilyKnowledge.tryModpackRegistryScholar(player, entity, speakerName, variant, normalized)) {
            return;
        }

        // Custom guides matcher
        EmilyCustomGuides.CustomGuide customGuide = EmilyCustomGuides.match(normalized);
        // A matched custom guide is tried ahead of quest answers and the built-in wiki table, so
        // it shadows any overlapping wiki topic.
        if (customGuide != null) {
            EmilyCustomGuides.sendGuideAdvice(player, entity, speakerName, customGuide);
            return;
        }

        // The quest answer source may be absent, in which case this step is skipped. A null answer
        // means no match was found.
        EmilyQuests quests = EmilyQuests.getInstance();
        if (quests != null) {
            EmilyQuests.Answer answer = quests.answer(normalized);
            if (answer != null) {
                speakToPlayer(player, entity, speakerName, variant, answer.text(), answer.mood());
                return;
            }
        }
        
        // Wiki guide topic match
        WikiTopic topic = matchWikiTopic(normalized);
        // The wiki matcher runs after custom guides and quests, so those sources get the first
        // claim on shared keywords such as "quests".
        if (topic != null) {
            sendWikiAdvice(player, entity, speakerName, variant, topic);
            return;
        }

        // Offline almanac and calculator
        if (EmilyKnowledge.tryOfflineAlmanacAndCalculator(player, entity, speakerName, variant, normalized)) {
            return;
        }

        // Look up items or entities by name
        if (EmilyKnowledge.tryLookupItemOrEntityByName(player, entity, speakerName, variant, normalized)) {
            return;
        }

        // Last resort. It always produces a reply, through the dialogue bank, the neural reply or
        // a suggestion nudge.
        sendContextAwareBanter(player, entity, speakerName, variant, normalized);
    }

    // ---------- Contextual Inspector & Lookup ----------

    private static boolean isInspectingContextQuestion(String prompt) {
        // Each phrase may appear anywhere in the message and is bounded by word edges, so "hey,
        // what is this thing" matches.
        return prompt.matches(".*\\b(what is this|what's this|whats this|what does this do|how do i use this|help with this|what am i holding|what is that|what's that|who is that|how to beat this)\\b.*");
    }

    /**
     * Looks first for a creature in the player's line of sight, then at the held item (main hand,
     * then off hand). If there is neither, it replies with a usage hint.
     */
    private static void handleContextualInspection(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant) {
        // 1. Check for nearby entity player is looking at
        LivingEntity target = findLookedAtEntity(player);
        // The player's own companion is skipped, so looking at her while asking falls through to
        // the held-item description.
        if (target != null && target != entity) {
            String name = target.getName().getString();
            // Only the registry path is kept, with the namespace dropped, and the substring tests
            // below run against that path.
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath().toLowerCase(Locale.ROOT);
            // Health is rounded up, so a creature at 0.4 HP is reported as 1.
            int hp = (int) Math.ceil(target.getHealth());
            int maxHp = (int) Math.ceil(target.getMaxHealth());
            
            String response;
            // The first matching branch wins. Sleepwalker and Somnimoth are tested before the boss
            // test, so they never get the boss reply. The boss test also fires for any creature
            // with a maximum of 150 HP or more, whatever its id. For example, a mob with 200 max
            // HP and an unlisted id is announced as a major boss.
            if (id.contains("sleepwalker")) {
                response = "That's a Sleepwalker (" + hp + "/" + maxHp + " HP)! It's blind and hunts by sound—crouch so it doesn't hear your footsteps!";
            } else if (id.contains("somnimoth")) {
                response = "That's a Somnimoth (" + hp + "/" + maxHp + " HP)! Take it down from range before its dust puts you to sleep!";
            } else if (id.contains("ignis") || id.contains("monstrosity") || id.contains("maledictus") || id.contains("harbinger") || id.contains("scylla") || maxHp >= 150) {
                response = "Watch out, that's " + name + " (" + hp + "/" + maxHp + " HP)! A major boss—watch its telegraphed slams and say '/hp attack' if you want me to engage!";
            } else if (target instanceof net.minecraft.world.entity.monster.Enemy) {
                response = "That's a hostile " + name + " (" + hp + "/" + maxHp + " HP). Say '/hp kill that' and I'll take it down for you!";
            } else {
                response = "That's a " + name + " (" + hp + "/" + maxHp + " HP). Looks peaceful enough for now.";
            }
            speakToPlayer(player, entity, speakerName, variant, response, "battle");
            return;
        }

        // 2. Check held items
        ItemStack held = player.getMainHandItem();
        // The off hand is read only when the main hand is empty, so a main-hand item always takes
        // precedence.
        if (held.isEmpty()) held = player.getOffhandItem();

        if (!held.isEmpty()) {
            String itemName = held.getHoverName().getString();
            // This is the full "namespace:path" string, so the substring tests below can also
            // match text in the namespace.
            String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString().toLowerCase(Locale.ROOT);

            String response;
            // The tests run in this order and the first match wins. An id containing both "scroll"
            // and "spellbook" therefore gets the scroll reply.
            if (itemId.contains("bandage") || itemId.contains("plaster") || itemId.contains("morphine")) {
                response = "That's " + itemName + "! Press H to apply it to injured body parts, or right-click me with it to heal or revive me.";
            } else if (itemId.contains("scroll")) {
                response = "That's a Spell Scroll (" + itemName + ")! Slot it into a Spellbook at an Inscription Table, or combine two at an Arcane Anvil.";
            } else if (itemId.contains("spell_book") || itemId.contains("spellbook")) {
                response = "Equip " + itemName + " in your Curios Spellbook slot, then use an Inscription Table to bind spell scrolls into it!";
            } else if (itemId.contains("gem")) {
                response = "That's an Apotheosis Gem (" + itemName + ")! Socket it into a weapon or armor piece at a Smithing Table for bonus stats.";
            } else if (itemId.contains("gate_pearl") || itemId.contains("gateway")) {
                response = "That's " + itemName + "! Use it in an open area to summon a multi-wave monster trial for big loot.";
            } else if (itemId.contains("dream_charm")) {
                response = "That's my Dream Charm! Right-click with it to summon or recall me, or Shift+Right-Click to open the Companion Sanctuary.";
            } else if (held.has(DataComponents.FOOD)) {
                response = "That's " + itemName + "! Eat it to keep your stamina up, or put it in my bag so I can heal myself during fights.";
            } else {
                response = "You're holding " + itemName + ". If you're upgrading it, try the Reforging Table for Apotheosis affixes or an Arcane Anvil for spell imbues!";
            }
            speakToPlayer(player, entity, speakerName, variant, response, "cheerful");
        } else {
            speakToPlayer(player, entity, speakerName, variant,
                    "Hold an item in your hand or look at a creature and ask '/hp what is this'—I'll tell you all about it!", "calm");
        }
    }

    // ---------- Immersive Structure Radar ----------

    @Nullable
    private static String extractStructureRadarQuery(String prompt) {
        // Matches the whole message from the start, so the radar phrase must open the message.
        // "where are we" is left to the situation report.
        // Group 1 is everything after an optional article. The result can be empty, e.g. "find
        // nearby" yields "", and that case is handled by handleStructureRadar rather than
        // returning null.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("^(?:(?:can|could|will)\\s+you\\s+(?:please\\s+)?(?:locate|find|scan\\s+for|search\\s+for|lead\\s+me\\s+to)|where\\s+(?:is|are(?!\\s+we\\b)|can\\s+i\\s+find)|locate|find|nearest|closest|directions?\\s+to|scan\\s+for|radar)\\s+(?:a\\s+|an\\s+|the\\s+|some\\s+|any\\s+)?(.+)$");
        // matches() requires the pattern to span the whole prompt, so a radar phrase later in a
        // sentence is not picked up.
        java.util.regex.Matcher m = p.matcher(prompt);
        if (m.matches()) {
            // Filler phrases are cut from anywhere in the target. For example, "where is the
            // nearest village near me" has "the " taken as the article, giving "nearest village
            // near me". Removing "near me" leaves "nearest village", and handleStructureRadar
            // later strips "nearest" to reach "village".
            String target = m.group(1).replaceAll("\\b(nearby|around here|near me|from here|right now|please|for me)\\b", "").trim();
            return target;
        }
        return null;
    }

    /**
     * Tries three sources in a fixed order: home words (saved waypoint, then bed or world spawn),
     * then a saved waypoint with the same name in the current dimension, then a live structure
     * search. The raw query is kept for display text, while the cleaned form drives the lookups.
     */
    public static void handleStructureRadar(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant, String query) {
        // Removes the words nearest, closest and the, so "closest fortress" becomes "fortress". If
        // nothing is left, the player gets a prompt asking for a target instead of a search.
        String clean = query.trim().toLowerCase(Locale.ROOT)
                .replaceAll("\\b(nearest|closest|the)\\b", "")
                .trim();
        if (clean.isEmpty()) {
            speakToPlayer(player, entity, speakerName, variant, "Tell me what place or structure to scan for, like '/hp where is village' or '/hp locate fortress'!", "calm");
            return;
        }

        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.core.BlockPos pPos = player.blockPosition();

        // Check if asking for home / bed / base
        if (clean.matches(".*\\b(home|bed|base|spawn|house|camp)\\b.*")) {
            // A waypoint lookup needs the companion's owner id, since waypoints are looked up per
            // owner using the whole cleaned text, such as "base".
            if (entity != null && entity.agent().ownerId() != null) {
                EmilyMemory.Waypoint wp = entity.agent().memory().find(entity.agent().ownerId(), clean);
                if (wp != null) {
                    // The dimension flag comes from comparing the waypoint's stored dimension
                    // string with the current dimension id. allowFollow is false, so no "Lead Me
                    // There" button is added for a home waypoint.
                    reportCoordinates(player, entity, speakerName, variant, wp.name(), wp.pos(), wp.dimension().equals(level.dimension().location().toString()), false);
                    return;
                }
            }
            // Used when there is no entity, no owner or no matching waypoint. The label says "your
            // bed" when the navigation info reports a bed, and "world spawn" otherwise.
            HelperProgression.NavigationInfo nav = HelperProgression.getNavigation(player);
            String label = nav.hasBed() ? "your bed" : "world spawn";
            // The cross-dimension reply gives only X and Z and says a portal is needed, while the
            // same-dimension reply adds distance, direction and Y.
            speakToPlayer(player, entity, speakerName, variant, nav.sameDimension()
                    ? "Your " + label + " is " + nav.distance() + " blocks " + nav.direction() 
                        + " (at X=" + nav.targetX() + ", Y=" + nav.targetY() + ", Z=" + nav.targetZ() + ")."
                    : "Your " + label + " is in " + nav.targetDimension() + " at X=" + nav.targetX() + ", Z=" + nav.targetZ() + ". We'll need a portal first!", "cheerful");
            return;
        }

        // Check if it's a known waypoint name
        if (entity != null && entity.agent().ownerId() != null) {
            EmilyMemory.Waypoint wp = entity.agent().memory().find(entity.agent().ownerId(), clean);
            if (wp != null && wp.dimension().equals(level.dimension().location().toString())) {
                reportCoordinates(player, entity, speakerName, variant, wp.name(), wp.pos(), true, true);
                return;
            }
        }

        // Search for the structure and remember it as a waypoint
        String structureId = mapFriendlyStructureAlias(clean);
        net.minecraft.core.BlockPos found = EmilyStructures.locate(level, structureId, pPos);
        if (found != null) {
            if (entity != null && entity.agent().ownerId() != null) {
                // The find is remembered for the owner under the mapped id, such as
                // "burning_arena", with the kind "structure", not under the words the player
                // typed.
                entity.agent().memory().remember(entity.agent().ownerId(), structureId, level.dimension(), found, "structure");
            }
            // The player's own wording is used as the displayed name, and the follow button is
            // offered.
            reportCoordinates(player, entity, speakerName, variant, query, found, true, true);
        } else {
            String advice = "";
            // The hint is chosen from the mapped id. Nether structures ask to be in the Nether,
            // and end_city or ruined_citadel ask for the End; any other id gets no hint.
            if (structureId.contains("fortress") || structureId.contains("bastion") || structureId.contains("burning_arena") || structureId.contains("soul_black_smith")) {
                advice = " Make sure we're in the Nether first!";
            } else if (structureId.contains("end_city") || structureId.contains("ruined_citadel")) {
                advice = " We need to be in the End dimension to find that!";
            }
            speakToPlayer(player, entity, speakerName, variant, "I scanned the area, but couldn't detect a '" + query + "' nearby." + advice, "worried");
        }
    }

    /**
     * Substring tests run in order and the first hit wins. "dungeon crawl" is tested before
     * "dungeon", since the plain test would also match it. "scylla citadel" maps to acropolis
     * because scylla is tested first, while "storm citadel" reaches the citadel test and maps to
     * ruined_citadel. Unmatched text such as "village" is returned unchanged as the structure id.
     */
    private static String mapFriendlyStructureAlias(String query) {
        if (query.contains("dungeon crawl") || query.contains("dungeon_crawl")) return "dungeon_crawl";
        if (query.contains("dungeon")) return "dungeon";

        // Mod support
        if (query.contains("ignis") || query.contains("wrath")) return "burning_arena";
        if (query.contains("monstrosity") || query.contains("sloth") || query.contains("blacksmith")) return "soul_black_smith";
        if (query.contains("maledictus") || query.contains("frosted")) return "frosted_prison";
        if (query.contains("harbinger") || query.contains("factory")) return "ancient_factory";
        if (query.contains("remnant") || query.contains("pyramid")) return "cursed_pyramid";
        if (query.contains("leviathan") || query.contains("sunken")) return "sunken_city";
        if (query.contains("scylla") || query.contains("lust") || query.contains("acropolis")) return "acropolis";
        if (query.contains("ender guardian") || query.contains("citadel")) return "ruined_citadel";
        
        return query;
    }

    /**
     * Speaks a short distance and direction line, then sends a gold "Radar" chat line with
     * coordinates. When allowFollow is set, it adds a clickable button that runs "/hp goto". The
     * chat line is sent even when there is no entity to speak.
     */
    private static void reportCoordinates(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant, String name, net.minecraft.core.BlockPos target, boolean sameDimension, boolean allowFollow) {
        net.minecraft.core.BlockPos pPos = player.blockPosition();
        int dx = target.getX() - pPos.getX();
        int dz = target.getZ() - pPos.getZ();
        // Distance is horizontal only, ignoring height. For example, dx = 300 and dz = -400 gives
        // sqrt(90000 + 160000) = 500 blocks. The casts to double keep the squares from overflowing
        // int for far targets.
        int dist = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        String dir = HelperProgression.getDirectionName(dx, dz);

        String spoken = "I sense a " + name + " about " + dist + " blocks to the " + dir + " (X=" + target.getX() + ", Z=" + target.getZ() + ")!";
        speakToPlayer(player, entity, speakerName, variant, spoken, "cheerful");

        net.minecraft.network.chat.MutableComponent msg = net.minecraft.network.chat.Component.literal("🧭 [" + speakerName + " Radar] ")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD)
                .append(net.minecraft.network.chat.Component.literal(name + ": ").withStyle(net.minecraft.ChatFormatting.YELLOW))
                .append(net.minecraft.network.chat.Component.literal(dist + "m " + dir + " ").withStyle(net.minecraft.ChatFormatting.AQUA))
                .append(net.minecraft.network.chat.Component.literal("[X: " + target.getX() + ", Z: " + target.getZ() + "] ").withStyle(net.minecraft.ChatFormatting.GRAY));

        if (allowFollow) {
            // The goto command uses the target's X and Z but the player's current Y.
            String followCmd = "/hp goto " + target.getX() + " " + pPos.getY() + " " + target.getZ();
            msg.append(net.minecraft.network.chat.Component.literal("[Lead Me There]").withStyle(net.minecraft.network.chat.Style.EMPTY
                    .withColor(net.minecraft.ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, followCmd))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, net.minecraft.network.chat.Component.literal("Click to have " + speakerName + " walk to " + name)))));
        }

        player.sendSystemMessage(msg);
    }

    // ---------- Active Situation & Progression Advice ----------

    private static boolean isSituationOrProgressionQuestion(String prompt) {
        return prompt.matches(".*\\b(what should i do|what should we do|what now|what next|next goal|next step|how to progress|progression|where am i|where are we|status|report|how are we doing|check surroundings|scan area|any danger|advice|tips|stuck)\\b.*");
    }

    /**
     * Answers in priority order: a low-health warning, then a hunger warning, then a location and
     * danger summary when asked, and otherwise a full progression report with a chat dashboard.
     */
    private static void handleLiveSituationAdvice(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant, String prompt) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.core.BlockPos pPos = player.blockPosition();
        // The biome key path is shown with underscores turned into spaces, so "dark_forest" reads
        // "dark forest". "the wilds" is used when the biome has no registry key.
        String biome = level.getBiome(pPos).unwrapKey().map(k -> k.location().getPath().replace('_', ' ')).orElse("the wilds");
        int hp = (int) Math.ceil(player.getHealth());
        int maxHp = (int) Math.ceil(player.getMaxHealth());
        int hunger = player.getFoodData().getFoodLevel();
        boolean isNight = level.isNight();
        boolean isRaining = level.isRaining();

        // Check nearby monsters
        List<? extends Entity> nearbyMobs = level.getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class,
                player.getBoundingBox().inflate(20.0), Entity::isAlive);
        int mobCount = nearbyMobs.size();

        // Specific question answering combined with status
        if (hp <= maxHp * 0.35 && !prompt.contains("next") && !prompt.contains("progress")) {
            speakToPlayer(player, entity, speakerName, variant,
                    "Careful! You're down to " + hp + "/" + maxHp + " HP in " + biome + (mobCount > 0 ? " with " + mobCount + " monsters nearby!" : "!") + " Bandage your head and torso first—I'll cover you!", "worried");
            return;
        }

        // The vanilla food level runs from 0 to 20, and 6 or less counts as starving here.
        if (hunger <= 6 && !prompt.contains("next") && !prompt.contains("progress")) {
            speakToPlayer(player, entity, speakerName, variant,
                    "You're starving! Eat some food before your stamina drops, or tell me '/hp gather crops' so I can harvest a meal.", "worried");
            return;
        }

        // Only these location and danger phrases get the short situation summary. Other advice
        // words fall through to the progression report.
        if (prompt.matches(".*\\b(where am i|where are we|surroundings|scan area|any danger)\\b.*")) {
            HelperProgression.NavigationInfo nav = HelperProgression.getNavigation(player);
            String dimDesc = isNight ? "nighttime (watch out for Dreamblight Rifts!)" : (isRaining ? "rainy daytime" : "daylight");
            String dangerDesc = mobCount > 0 ? mobCount + " hostile monsters within 20 blocks" : "area is clear of hostiles";
            String navDesc = nav.sameDimension() ? "home is " + nav.distance() + "m " + nav.direction() : "home is in another dimension";

            // The first letter of the danger text is capitalised because it starts a new sentence.
            // For example, "area is clear of hostiles" becomes "Area is clear of hostiles".
            String spoken = "We're in " + biome + " at Y=" + pPos.getY() + " during " + dimDesc + ". " + Character.toUpperCase(dangerDesc.charAt(0)) + dangerDesc.substring(1) + ", and " + navDesc + ".";
            speakToPlayer(player, entity, speakerName, variant, spoken, mobCount > 0 ? "battle" : "calm");
            return;
        }

        // Default: Comprehensive progression analysis
        HelperProgression.ProgressionSummary analysis = HelperProgression.analyze(player);
        // The spoken line pairs the tactical advice with the next objective, and the same
        // objective is repeated in the chat dashboard below.
        speakToPlayer(player, entity, speakerName, variant, analysis.tacticalAdvice() + " Next goal: " + analysis.nextObjective(), "cheerful");

        // Interactive dashboard in chat
        net.minecraft.network.chat.MutableComponent report = net.minecraft.network.chat.Component.literal(
                "📜 [" + speakerName + "'s Field Report — " + analysis.stageName() + "]\n")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD)
                .append(net.minecraft.network.chat.Component.literal("• Location: ").withStyle(net.minecraft.ChatFormatting.YELLOW))
                .append(net.minecraft.network.chat.Component.literal(biome + " (Y=" + pPos.getY() + ", " + (isNight ? "Night" : "Day") + ")\n").withStyle(net.minecraft.ChatFormatting.WHITE))
                .append(net.minecraft.network.chat.Component.literal("• Gear & Supplies: ").withStyle(net.minecraft.ChatFormatting.YELLOW))
                .append(net.minecraft.network.chat.Component.literal(analysis.gearSummary() + " | " + analysis.inventoryKeyItems() + "\n").withStyle(net.minecraft.ChatFormatting.GRAY))
                .append(net.minecraft.network.chat.Component.literal("• Recommended Next Step: ").withStyle(net.minecraft.ChatFormatting.GREEN))
                .append(net.minecraft.network.chat.Component.literal(analysis.nextObjective() + "\n").withStyle(net.minecraft.ChatFormatting.WHITE))
                .append(net.minecraft.network.chat.Component.literal("• Quick Wiki Topics: ").withStyle(net.minecraft.ChatFormatting.AQUA));

        // A fixed set of six topic buttons closes every field report, whatever the analysis said.
        String[] suggestions = {"healing", "skilltree", "dreamblight", "bosses", "apotheosis", "spells"};
        for (String s : suggestions) {
            report.append(makeQueryPill(s)).append(net.minecraft.network.chat.Component.literal(" "));
        }
        player.sendSystemMessage(report);
    }

    // ---------- Fuzzy Order & Commands Matching ----------

    private static boolean tryFuzzyOrder(ServerPlayer player, HelperEntity entity, String prompt) {
        // Order phrases may appear anywhere in the message, with an optional "some", "a stack of"
        // or number before the resource word. For example, "we need 10 diamonds" captures
        // "diamonds".
        java.util.regex.Pattern mine = java.util.regex.Pattern.compile(".*\\b(?:i\\s+need|we\\s+need|get\\s+me|get\\s+us|get\\s+some|grab\\s+some|fetch\\s+some|go\\s+mine|go\\s+chop|go\\s+gather)\\s+(?:some\\s+|a\\s+stack\\s+of\\s+|\\d+\\s+)?(iron|diamond|diamonds|coal|gold|copper|redstone|lapis|emerald|obsidian|quartz|debris|netherite|wood|logs|trees|timber|food|crops|wheat)\\b.*");
        java.util.regex.Matcher mm = mine.matcher(prompt);
        if (mm.matches()) {
            String target = mm.group(1);
            // The amount defaults to 16 when no number or "stack" is present.
            int amount = extractAmount(prompt, 16);
            // Wood words map to a chop task for logs, and food words map to a gather task for
            // mature crops. Every other captured word becomes a mine target.
            if (target.equals("wood") || target.equals("logs") || target.equals("trees") || target.equals("timber")) {
                entity.agent().assign(new EmilyDirective("chop", "logs", amount, ""));
            } else if (target.equals("food") || target.equals("crops") || target.equals("wheat")) {
                entity.agent().assign(new EmilyDirective("gather", "mature crops", amount, ""));
            } else {
                // A trailing "s" is dropped so that "diamonds" becomes "diamond". "lapis" and
                // "debris" end in s but are kept whole.
                String clean = target.endsWith("s") && !target.equals("lapis") && !target.equals("debris") ? target.substring(0, target.length()-1) : target;
                entity.agent().assign(new EmilyDirective("mine", clean, amount, ""));
            }
            // Returning true ends the chat chain, and this method speaks no reply itself.
            return true;
        }

        // Attack verbs must open the message. "please kill that" does not match.
        if (prompt.matches("^(?:kill|attack|slay|shoot|destroy|smite|fight)\\b.*")) {
            LivingEntity target = findLookedAtEntity(player);
            // The companion and the player are never attack targets. With no valid target, the
            // method returns false and later handlers still see the message.
            if (target != null && target != entity && target != player) {
                // The current task is aborted before the attack order is given, so the attack does
                // not wait behind an existing job.
                entity.agent().abortTask(true);
                entity.commandAttack(target);
                entity.agent().say("On it! Taking down that " + target.getName().getString() + "!", "battle");
                return true;
            }
        }

        return false;
    }

    /**
     * "stack" anywhere returns 64 before any number is read. For example, "a stack of 10 iron"
     * yields 64, not 10.
     */
    private static int extractAmount(String prompt, int fallback) {
        if (prompt.contains("stack")) return 64;
        // Only the first standalone run of digits is used.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\d+)\\b").matcher(prompt);
        if (m.find()) {
            try {
                // Clamped to the range 1 to 256. "get me 500 iron" gives 256, and "0 coal" gives
                // 1.
                return Math.max(1, Math.min(256, Integer.parseInt(m.group(1))));
            } catch (NumberFormatException ignored) {}
        }
        // A digit run too large for an int throws on parsing, so it also ends up with the
        // fallback.
        return fallback;
    }

    // ---------- Wiki Engine Logic ----------

    @Nullable
    public static WikiTopic matchWikiTopic(String normalized) {
        // Lower-cases and trims again, since this method is public and may be called with text
        // that handleFreeform has not normalized.
        String clean = normalized.toLowerCase(Locale.ROOT).trim();

        // Intercept enchanting table / how to enchant questions immediately
        if (clean.matches(".*\\b(how\\s+to\\s+enchant|how\\s+(?:do|can)\\s+(?:i|we)\\s+enchant|setup\\s+enchantment\\s+table|enchanting\\s+table|enchantment\\s+setup)\\b.*")) {
            for (WikiTopic topic : WIKI) {
                if (topic.id().equals("enchanting")) {
                    return topic;
                }
            }
        }
        
        // Priority match: "What can you do" or "What else can you do" is always the Companion capabilities guide
        if (clean.matches(".*\\bwhat\\s+(?:else|other\\s+things)?\\s*can\\s+you\\s+do\\b.*")) {
            for (WikiTopic topic : WIKI) {
                if (topic.id().equals("companion")) {
                    return topic;
                }
            }
        }
        
        // Starting bestScore at 0 together with the strict comparison below means a topic needs at
        // least one hit to be chosen.
        WikiTopic bestMatch = null;
        int bestScore = 0;

        for (WikiTopic topic : WIKI) {
            // A message that is exactly a topic id returns at once, which is how the "/hp <id>"
            // buttons resolve. For example, "create_enchanting" matches here, although no keyword
            // would catch it.
            if (topic.id().equalsIgnoreCase(clean)) return topic;
            
            int score = 0;
            for (String kw : topic.keywords()) {
                // Scoring per keyword: 15 when the whole message equals it, 10 when a multi-word
                // keyword appears inside, and 6 for a single word found on word edges. For
                // example, "how do i heal a broken limb" scores 18 for healing, from "heal",
                // "broken" and "limb" at 6 each.
                if (clean.equals(kw)) {
                    score += 15;
                } else if (kw.contains(" ") && clean.contains(kw)) {
                    score += 10;
                } else {
                    // The keyword is quoted so any regex characters in it are matched literally,
                    // and word edges stop "ink" from matching inside "think".
                    java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(kw) + "\\b");
                    if (p.matcher(clean).find()) {
                        score += 6;
                    }
                }
            }
            // Strictly greater, so on a tie the topic earlier in WIKI keeps the win.
            if (score > bestScore) {
                bestScore = score;
                bestMatch = topic;
            }
        }
        // A single word hit of 6 is enough. Below that, null hands the message on to the later
        // handlers.
        return bestScore >= 6 ? bestMatch : null;
    }

    /**
     * Speaks the short summary, then sends one chat message holding the title, each bullet on its
     * own grey line, and clickable buttons for the related topics.
     */
    private static void sendWikiAdvice(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant, WikiTopic topic) {
        speakToPlayer(player, entity, speakerName, variant, topic.spokenSummary(), "cheerful");

        net.minecraft.network.chat.MutableComponent prefix = net.minecraft.network.chat.Component.literal("📖 [" + speakerName + "'s Guide: " + topic.title() + "]\n")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);

        for (String b : topic.wikiBullets()) {
            prefix.append(net.minecraft.network.chat.Component.literal(b + "\n").withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        
        // The "Related Topics" label is added only when the topic lists at least one related
        // query.
        if (topic.relatedQueries().length > 0) {
            prefix.append(net.minecraft.network.chat.Component.literal("Related Topics: ").withStyle(net.minecraft.ChatFormatting.AQUA));
            for (String q : topic.relatedQueries()) {
                prefix.append(makeQueryPill(q)).append(net.minecraft.network.chat.Component.literal(" "));
            }
        }
        player.sendSystemMessage(prefix);
    }

    /**
     * Builds a green button showing the query with its first letter capitalised. Clicking it runs
     * "/hp <query>", and hovering shows a hint. Every caller passes a fixed, non-empty id, so
     * charAt(0) always has a character to read.
     */
    private static net.minecraft.network.chat.MutableComponent makeQueryPill(String query) {
        return net.minecraft.network.chat.Component.literal("[" + Character.toUpperCase(query.charAt(0)) + query.substring(1) + "]")
                .withStyle(net.minecraft.network.chat.Style.EMPTY
                        .withColor(net.minecraft.ChatFormatting.GREEN)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/hp " + query))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, net.minecraft.network.chat.Component.literal("Click to ask about " + query))));
    }

    // ---------- Smart Personality Catch-all ----------

    private static void sendContextAwareBanter(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant, String prompt) {
        // Answers status questions about the companion directly. Otherwise it builds context tags
        // and tries the dialogue bank, then the neural reply. Failing both, it speaks a
        // variant-specific nudge and sends a row of topic buttons.
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.core.BlockPos pPos = player.blockPosition();
        String biome = level.getBiome(pPos).unwrapKey().map(k -> k.location().getPath().replace('_', ' ')).orElse("this biome");
        
        // Status report questions
        if (prompt.matches(".*\\b(how are you|you okay|you good|feeling|your health|your bag)\\b.*") && !prompt.contains("feel like") && !prompt.contains("burned out")) {
            if (entity != null) {
                int hp = (int) Math.ceil(entity.getHealth());
                int maxHp = (int) Math.ceil(entity.getMaxHealth());
                // The number reported as carried is 27 minus the free bag slots. For example, 5
                // free slots reads "22/27".
                int bagFree = 27 - EmilyBlocks.freeBagSlots(entity);
                // The mood turns worried below half health. At 20 max HP, 9 HP gives worried and
                // 10 gives happy.
                speakToPlayer(player, entity, speakerName, variant, "I'm at " + hp + "/" + maxHp + " HP, level " + entity.getLevel() + ", carrying " + bagFree + "/27 bag slots, and currently " + entity.getTaskLabel() + "!", hp < maxHp * 0.5 ? "worried" : "happy");
            } else {
                speakToPlayer(player, entity, speakerName, variant, "I'm ready whenever you summon me with '/hp summon'!", "cheerful");
            }
            return;
        }

        // Context tags for the dialogue bank and neural reply
        String variantName = switch (variant) {
            case DEMON -> "DEMON";
            case ANGEL -> "ANGEL";
            case JESTER -> "JESTER";
            case ASTRAL -> "DRAGON";
            default -> "GAIA";
        };
        // The denominator is at least 1, so a zero max health cannot divide by zero.
        float healthPercent = player.getHealth() / Math.max(1f, player.getMaxHealth());
        // Bands run from 85%, 55% and 30% downward. For example, 12 of 20 HP is 0.60, which falls
        // in the healthy band.
        String hpTag = healthPercent >= 0.85f ? "<|hp:full|>" : healthPercent >= 0.55f ? "<|hp:healthy|>" : healthPercent >= 0.30f ? "<|hp:low|>" : "<|hp:critical|>";
        // Rain or thunder takes precedence over night, so a rainy night is tagged as storm.
        String timeTag = level.isThundering() || level.isRaining() ? "<|time:storm|>" : level.isNight() ? "<|time:night|>" : "<|time:day|>";
        String dimensionPath = level.dimension().location().getPath().toLowerCase(Locale.ROOT);
        // Checks run in order and the first hit wins: a nether dimension, then a dream dimension
        // or a blight biome, then deep dark or below Y 0, then open sky or Y 52 and up. Anything
        // else is a cave. For example, Y 30 under a roof is tagged cave.
        String envTag = dimensionPath.contains("nether") ? "<|env:nether|>" :
                         dimensionPath.contains("dream") || biome.contains("blight") ? "<|env:dreamblight|>" :
                         biome.contains("deep dark") || pPos.getY() < 0 ? "<|env:deep_dark|>" :
                         level.canSeeSky(pPos.above()) || pPos.getY() >= 52 ? "<|env:overworld|>" : "<|env:cave|>";
        // This tag is derived only from current health below 30%, not from any death count.
        String deathTag = healthPercent < 0.30f ? "<|deaths:recent|>" : "<|deaths:none|>";

        // The previous context is read under the player's scoreboard name, and the current prompt
        // is passed in the same call.
        String previousCtx = EmilyNeuralEngine.getAndUpdatePrevContext(player.getScoreboardName(), prompt);

        // Dialogue bank lookup
        EmilyDialogueBank bank = EmilyDialogueBank.getInstance();
        if (bank != null) {
            EmilyDialogueBank.BankMatch match = bank.matchQuery(prompt, hpTag, timeTag, envTag);
            // A bank match is used only at a confidence of 0.55 or more. Weaker matches fall
            // through to the neural reply.
            if (match != null && match.confidence() >= 0.55) {
                speakToPlayer(player, entity, speakerName, variant, match.reply(), match.mood());
                return;
            }
        }

        // Local neural reply
        if (runTier1NeuralReply(player, entity, speakerName, variant, variantName, hpTag, timeTag, envTag, deathTag, biome, previousCtx, prompt)) {
            return;
        }
        
        // Generic prompt suggestive nudging
        String suggestionNudge = switch (variant) {
            case DEMON -> "Tell me what to incinerate, ask '/hp where is <structure>', or ask me about bosses, healing, or skills!";
            case ANGEL -> "Ask me '/hp what should I do', '/hp where is village', or click a guide topic below if you need advice!";
            case JESTER -> "Need a hint? Ask me '/hp what now', '/hp where is village', or click one of the shiny guide buttons in chat!";
            default -> "I've got your back! Ask '/hp what should I do', '/hp where is <structure>', or pick a guide topic in chat.";
        };
        speakToPlayer(player, entity, speakerName, variant, suggestionNudge, "calm");
        
        net.minecraft.network.chat.MutableComponent suggestions = net.minecraft.network.chat.Component.literal("💡 [Ask " + speakerName + "]: ")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);
        
        // A wider set of nine topic buttons than the field report, to cover general questions.
        String[] wikiSuggestions = {"healing", "temperature", "skilltree", "dreamblight", "bosses", "spells", "apotheosis", "weapons", "companion"};
        for (String s : wikiSuggestions) {
            suggestions.append(makeQueryPill(s)).append(net.minecraft.network.chat.Component.literal(" "));
        }
        player.sendSystemMessage(suggestions);
    }

    /**
     * Returns true only when the engine produced a non-blank reply, which is logged and spoken. A
     * missing engine, an empty reply or any exception returns false, so the caller moves on to its
     * nudge.
     */
    private static boolean runTier1NeuralReply(ServerPlayer player, @Nullable HelperEntity entity, String speakerName, HelperVariant variant, String variantName, String hpTag, String timeTag, String envTag, String deathTag, String biome, String previousCtx, String prompt) {
        EmilyNeuralEngine engine = EmilyNeuralEngine.getInstance();
        if (engine == null) return false;
        try {
            EmilyNeuralEngine.NeuralReply reply = engine.generateReplyWithContext(
                    variantName, hpTag, timeTag, envTag, deathTag, previousCtx, prompt, 26, 0.75f);
            if (reply == null || reply.replyText() == null || reply.replyText().isBlank()) return false;
            // The turn is logged with a source label that tells apart fallback replies from neural
            // ones.
            EmilyConversationLogger.logTurnAsync(variantName, hpTag, timeTag, envTag, deathTag, previousCtx, prompt,
                    reply.thinkTrace(), reply.replyText(), reply.mood(), reply.sanityScore(), reply.usedFallback(),
                    reply.usedFallback() ? "tier1_fallback_bank" : "tier1_neural");
            speakToPlayer(player, entity, speakerName, variant, reply.replyText(), reply.mood());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ---------- Shared Dispatcher Methods ----------

    @Nullable
    private static LivingEntity findLookedAtEntity(ServerPlayer player) {
        // Casts a 28-block ray from the eyes along the view direction. It keeps the living entity,
        // other than the player, whose enlarged box the ray enters nearest the eyes, or returns
        // null.
        Vec3 eyes = player.getEyePosition(1.0f);
        Vec3 look = player.getViewVector(1.0f);
        Vec3 end = eyes.add(look.scale(28.0));
        // The search box covers the whole ray with 1.5 blocks of margin, so only entities near the
        // line of sight are tested.
        AABB box = player.getBoundingBox().expandTowards(look.scale(28.0)).inflate(1.5);
        LivingEntity closest = null;
        double closestDistSq = Double.MAX_VALUE;
        for (LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && e != player)) {
            // Each box is grown by 0.5 before clipping, which makes small or thin creatures easier
            // to aim at.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.5).clip(eyes, end);
            if (hit.isPresent()) {
                double distSq = eyes.distanceToSqr(hit.get());
                // The entity whose hit point is closest to the eyes wins, so a nearer creature
                // hides one behind it.
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closest = e;
                }
            }
        }
        return closest;
    }

    /**
     * Shared output for every handler. Text is spoken only through the companion's agent with the
     * given mood. With a null entity nothing is spoken, and the player only sees chat components
     * sent directly.
     */
    static void speakToPlayer(ServerPlayer player, @Nullable HelperEntity entity,
                              String speakerName, HelperVariant variant, String text, String mood) {
        if (entity != null) {
            entity.agent().say(text, mood);
        }
    }
}
