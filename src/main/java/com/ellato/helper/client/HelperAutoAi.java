/*
 * Client-side handler that turns chat addressed to the player's own helper into network requests,
 * and makes the helper speak unprompted lines in reaction to game events. A chat message is
 * matched against the helper's names and titles, or against the helper the player is looking at.
 * It is then echoed locally, cancelled and passed to dispatchOrder, which tries fixed stance and
 * attack phrases first, then tryAgentOrder's phrase parsers, and finally sends the text as a
 * free-form agent request. Every twentieth player tick, onClientTick checks death, dimension,
 * sleep, eating, greeting, downed, staring and combat state in that order and speaks at most one
 * line, gated by per-event timestamps and a shared four-minute cooldown. All state sits in static
 * fields that onPlayerLogin and onCompanionChanged reset. Speech goes through speakDirect, which
 * plays the line through HelperVoice and mirrors it to the server.
 */
package com.ellato.helper.client;

import com.ellato.helper.HelperConfig;
import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.VoiceConfig;
import com.ellato.helper.client.voice.HelperVoice;
import com.ellato.helper.network.HelperPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered only on the client distribution, so every handler here runs on the client thread and
 * may read Minecraft.getInstance() freely.
 */
@EventBusSubscriber(modid = "blighted_helper", value = Dist.CLIENT)
public final class HelperAutoAi {
    /**
     * Holds only static handlers and state, so it is never instantiated.
     */
    private HelperAutoAi() {}

    /**
     * One shared generator picks every random reply line and the eat-remark chance.
     */
    private static final Random RNG = new Random();
    /**
     * The three patterns each remove one kind of enclosed span (square brackets, parentheses,
     * asterisks) together with the whitespace after it; cleanSubtitles applies them to spoken
     * text.
     */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("\\[[^\\]]*\\]\\s*");
    private static final Pattern PAREN_PATTERN = Pattern.compile("\\([^)]*\\)\\s*");
    private static final Pattern ASTERISK_PATTERN = Pattern.compile("\\*[^*]*\\*\\s*");

    // ---- Auto greeting ---------------------------------------------------------

    private static boolean greetedThisSession = false;
    /**
     * Last seen downed state of the companion. The tick loop speaks only on a change of this
     * state, so it must be primed when the greeting fires, or a helper that is already down would
     * trigger a downed line straight away.
     */
    private static boolean wasDowned = false;
    /**
     * Read from chat and tick handlers and written by refreshCompanionName, the login reset and
     * onCompanionChanged. companionName copies it into a local before its null and blank checks.
     */
    private static volatile String cachedCompanionName = null;

    /**
     * Clears all per-session tracking when the player joins a world. Setting lastProactiveMs to
     * now starts the global cooldown at login, so lines that check that cooldown stay silent for
     * the first four minutes, while the summon greeting, which ignores it, can still fire.
     */
    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        greetedThisSession = false;
        wasDowned = false;
        wasPlayerDead = false;
        lastDimension = null;
        peakHostilesInFight = 0;
        stareStartMs = 0L;
        // Twenty is full player health; starting there keeps the first clumsy-fall comparison from
        // seeing a false drop.
        lastHealth = 20f;
        cachedCompanionName = HelperConfig.name();
        lastProactiveMs = System.currentTimeMillis();
    }

    /**
     * Returns an owned helper the player is aiming at. It first checks the crosshair entity, then
     * picks the owned helper within 6 blocks whose eye direction best matches the view vector.
     * Null when neither applies or the client has no player or level.
     */
    private static HelperEntity getLookedAtHelper(Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        // A crosshair hit on a helper owned by someone else is ignored and falls through to the
        // cone search.
        if (mc.crosshairPickEntity instanceof HelperEntity helper && helper.isOwner(mc.player)) {
            return helper;
        }
        List<HelperEntity> nearby = mc.level.getEntitiesOfClass(
                HelperEntity.class,
                mc.player.getBoundingBox().inflate(6.0),
                helper -> helper.isOwner(mc.player)
        );
        HelperEntity best = null;
        // Starting threshold for the dot product of two unit vectors. Only helpers within roughly
        // 28 degrees of the view line (cosine above 0.88) are considered; the closest-to-centre
        // one wins.
        double bestDot = 0.88D;
        Vec3 look = mc.player.getViewVector(1.0F).normalize();
        for (HelperEntity helper : nearby) {
            Vec3 toHelper = helper.getEyePosition().subtract(mc.player.getEyePosition()).normalize();
            double dot = look.dot(toHelper);
            // Strictly greater, so a helper exactly on the threshold is rejected, and among ties
            // the first one in list order is kept.
            if (dot > bestDot) {
                bestDot = dot;
                best = helper;
            }
        }
        return best;
    }

    /**
     * True whenever getLookedAtHelper finds a helper by crosshair or by the view cone.
     */
    private static boolean isLookingAtEmily(Minecraft mc) {
        return getLookedAtHelper(mc) != null;
    }

    /**
     * Finds an owned helper anywhere within 256 blocks of the player. With several helpers it
     * returns whichever the level query lists first, not the nearest.
     */
    private static HelperEntity findCompanion(Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        List<HelperEntity> list = mc.level.getEntitiesOfClass(
                HelperEntity.class,
                mc.player.getBoundingBox().inflate(256.0D),
                entity -> entity.isOwner(mc.player)
        );
        // An empty list gives null; callers that speak or dispatch treat that as "no companion"
        // and do nothing.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Resolves the alias a chat message used back to an entity within 64 blocks. It compares
     * case-insensitively against both the display name and the variant title, so a message
     * addressed by title reaches a helper of that variant even if it carries a custom name.
     */
    private static HelperEntity findHelperByAlias(Minecraft mc, String alias) {
        if (mc.level == null || mc.player == null || alias == null) return null;
        List<HelperEntity> helpers = mc.level.getEntitiesOfClass(
                HelperEntity.class,
                mc.player.getBoundingBox().inflate(64.0D),
                h -> h.isOwner(mc.player)
        );
        for (HelperEntity helper : helpers) {
            // First match wins, so when two owned helpers share a name or title, the one listed
            // first by the level query is chosen.
            if (helper.getName().getString().equalsIgnoreCase(alias)
                    || helper.getVariant().title.equalsIgnoreCase(alias)) {
                return helper;
            }
        }
        return null;
    }

    /** Resolve the companion's current display name so name triggers latch onto it. */
    private static String refreshCompanionName(Minecraft mc) {
        // A live entity's name takes priority over the config value, so renaming the helper in
        // game updates the trigger word on the next chat or tick.
        HelperEntity companion = findCompanion(mc);
        if (companion != null) {
            String entityName = companion.getName().getString();
            if (entityName != null && !entityName.isBlank()) {
                cachedCompanionName = entityName;
            }
        }
        // When no helper is in range the previous cached name is kept; only a missing or blank
        // cache falls back to the configured name.
        if (cachedCompanionName == null || cachedCompanionName.isBlank()) {
            cachedCompanionName = HelperConfig.name();
        }
        return cachedCompanionName;
    }

    /** Current companion display name. */
    public static String companionName() {
        // Reads the volatile field once, so the null check and the returned value see the same
        // string. A null or blank cache yields the fixed fallback name.
        String name = cachedCompanionName;
        return name == null || name.isBlank() ? "Emily" : name;
    }

    /** All names/titles the companion answers to, with the freshest one first. */
    private static List<String> companionAliases(Minecraft mc) {
        // Builds the list in priority order: the refreshed name, the configured name, then each
        // nearby owned helper's name and title. Entries that differ only by letter case are
        // dropped. The chat handler stops at the first alias that matches, so this order decides
        // which alias claims a message.
        List<String> aliases = new ArrayList<>();
        // Calling refreshCompanionName here also updates the cache as a side effect.
        for (String candidate : new String[] { refreshCompanionName(mc), HelperConfig.name() }) {
            if (candidate == null || candidate.isBlank()) continue;
            boolean seen = false;
            for (String existing : aliases) {
                if (existing.equalsIgnoreCase(candidate)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) aliases.add(candidate);
        }
        // Helpers are gathered from a 64-block box, the same range findHelperByAlias uses, so
        // every alias added here can be resolved back to an entity.
        if (mc.level != null && mc.player != null) {
            List<HelperEntity> helpers = mc.level.getEntitiesOfClass(
                    HelperEntity.class,
                    mc.player.getBoundingBox().inflate(64.0D),
                    h -> h.isOwner(mc.player)
            );
            for (HelperEntity helper : helpers) {
                String entityName = helper.getName().getString();
                if (entityName != null && !entityName.isBlank()) {
                    boolean seen = false;
                    for (String existing : aliases) {
                        if (existing.equalsIgnoreCase(entityName)) {
                            seen = true;
                            break;
                        }
                    }
                    if (!seen) aliases.add(entityName);
                }
                String title = helper.getVariant().title;
                if (title != null && !title.isBlank()) {
                    boolean seen = false;
                    for (String existing : aliases) {
                        if (existing.equalsIgnoreCase(title)) {
                            seen = true;
                            break;
                        }
                    }
                    if (!seen) aliases.add(title);
                }
            }
        }
        return aliases;
    }

    /** Reset greeting/downed tracking so a freshly summoned partner greets again. */
    public static void onCompanionChanged() {
        // Clearing greetedThisSession lets the tick loop play a summon greeting for the new
        // partner once it comes within 16 blocks.
        greetedThisSession = false;
        wasDowned = false;
        cachedCompanionName = HelperConfig.name();
        // HelperVoice keeps its own state, which is cleared here along with this class's tracking.
        HelperVoice.reset();
    }

    // ---- VA-style name trigger -------------------------------------------------

    @SubscribeEvent
    public static void onClientChat(ClientChatEvent event) {
        // The whole name-trigger feature is off when proactive AI is disabled; the message then
        // goes to the server unchanged.
        if (!VoiceConfig.proactiveAi()) return;
        String message = event.getMessage();
        if (message == null) return;
        String trimmed = message.strip();
        if (trimmed.isEmpty()) return;
        // Slash commands are never intercepted, so game commands that contain a helper's name
        // still run.
        if (trimmed.startsWith("/")) return;

        Minecraft mc = Minecraft.getInstance();
        // The looked-at helper is computed before alias matching: it is the fallback target when
        // no alias matches, and the default target when a matched alias has no entity.
        HelperEntity lookedAt = getLookedAtHelper(mc);
        boolean lookedTowards = lookedAt != null;
        // Refreshes the cached name before matching so a helper renamed since the last tick is
        // recognised.
        refreshCompanionName(mc);

        String cmp = trimmed.toLowerCase(Locale.ROOT);
        boolean addressed = false;
        String directive = null;
        HelperEntity targetHelper = null;

        // Four address forms are tried per alias in a fixed order: a leading "@" or "!", the name
        // followed by a comma or colon, the name followed by a space, and, when enabled, the name
        // anywhere as a whole word. Matching uses the lowercased copy while the directive is cut
        // from the original text, so its capitalisation is preserved.
        for (String alias : companionAliases(mc)) {
            String ordered = alias.toLowerCase(Locale.ROOT);
            // Example: "@Sky: follow" with alias "Sky" cuts at index 4 (alias length plus the
            // prefix character), leaving ": follow"; the replaceFirst then removes the leading
            // colon and space to give "follow".
            if (cmp.startsWith("@" + ordered) || cmp.startsWith("!" + ordered)) {
                addressed = true;
                // Only leading commas, colons and whitespace are removed, so "@Sky follow" and
                // "@Sky, follow" both give "follow".
                directive = trimmed.substring(alias.length() + 1).replaceFirst("^[,:\\s]+", "");
                targetHelper = findHelperByAlias(mc, alias);
                break;
            }
            // Example: "Sky, mine iron" skips the name and the comma to give "mine iron".
            if (cmp.startsWith(ordered + ",") || cmp.startsWith(ordered + ":")) {
                addressed = true;
                directive = trimmed.substring(alias.length() + 1).strip();
                targetHelper = findHelperByAlias(mc, alias);
                break;
            }
            // The length check needs at least two characters after "name ". With alias "Sky", "Sky
            // go" (length 6) passes because 6 > 5, while "Sky g" (length 5) is not treated as
            // addressed.
            if (cmp.startsWith(ordered + " ") && trimmed.length() > alias.length() + 2) {
                addressed = true;
                directive = trimmed.substring(alias.length() + 1).strip();
                targetHelper = findHelperByAlias(mc, alias);
                break;
            }
            // In this mode the pattern is compiled for each alias on each message, and the entire
            // message becomes the directive, so "tell Sky to stay" is parsed as a whole.
            if (VoiceConfig.nameAnywhere()) {
                Matcher mention = Pattern.compile(
                        "\\b" + Pattern.quote(ordered) + "\\b").matcher(cmp);
                if (mention.find()) {
                    addressed = true;
                    directive = trimmed;
                    targetHelper = findHelperByAlias(mc, alias);
                    break;
                }
            }
        }

        // Looking at an owned helper counts as addressing it, so plain chat typed while aiming at
        // the helper is taken as an order.
        if (!addressed && lookedTowards) {
            addressed = true;
            directive = trimmed;
            targetHelper = lookedAt;
        }
        // A bare name such as "@Sky" leaves an empty directive; the message is then not
        // intercepted and goes to the server as normal chat.
        if (!addressed || directive == null || directive.isEmpty()) return;

        // Target precedence: the helper named by the alias, then the looked-at helper, then the
        // first owned helper within 256 blocks.
        HelperEntity target = targetHelper != null
                ? targetHelper
                : (lookedAt != null ? lookedAt : findCompanion(mc));
        if (target == null) return;

        String speaker = target.getName().getString();
        HelperVariant variant = target.getVariant();

        // Cancelling the client chat event stops the message from being sent to the server, so
        // other players never see orders aimed at the helper.
        event.setCanceled(true);
        // Talking to the helper counts as the session greeting, which suppresses the automatic
        // summon line afterwards.
        greetedThisSession = true;
        String playerName = mc.player != null ? mc.player.getName().getString() : "You";
        // The cancelled message is shown back to the player in grey as "<player -> helper>" with
        // the directive in white, through HelperVoice's chat output.
        Component echo = Component.literal("<" + playerName + " -> " + speaker + "> ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(directive).withStyle(ChatFormatting.WHITE));
        HelperVoice.chat(echo);

        // Parsing and sending happen after the echo, so the echo appears even when the order
        // matches nothing and falls through to the free-form request.
        dispatchOrder(mc, target, speaker, variant, directive);
    }

    /**
     * Turns a directive into one server request. Fixed stance phrases go out as ActionRequest
     * packets, and attack verbs resolve a concrete entity id on the client. Everything else goes
     * to tryAgentOrder, and whatever that rejects is forwarded as an "ask" directive. Each branch
     * returns after its first match, so the order of checks decides which phrase wins.
     */
    private static void dispatchOrder(Minecraft mc, HelperEntity target, String speaker, HelperVariant variant, String directive) {
        // Only the listed punctuation is removed, anywhere in the text; apostrophes stay, which is
        // why the patterns spell out both "let's go" and "lets go".
        String cmd = directive.toLowerCase(Locale.ROOT)
                .replaceAll("[!.,?;:]+", "")
                .trim();

        // Checked before everything else, so any word-bounded "stop" wins: "stop working" sends
        // the stop action here instead of reaching the agent's own stop rule in tryAgentOrder.
        if (cmd.matches(".*\\b(stop attacking|stop attack|stop fighting|stop that|stop|hold fire|hold your fire|cease fire|stand down|cancel attack|disengage|break off)\\b.*")) {
            PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("stop", ""));
            return;
        }

        // "come here" and "with me" are caught here as the FOLLOW stance before tryAgentOrder's
        // "come" intent is tried; plain "come" or "come back" still reaches the agent.
        if (cmd.matches(".*\\b(follow me|follow|come with me|come here|with me|heel|let's go|lets go)\\b.*")) {
            PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("stance", "FOLLOW"));
            return;
        }
        if (cmd.matches(".*\\b(stay here|stay put|stay|wait here|wait for me|wait|hold position|hold ground|sit)\\b.*")) {
            PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("stance", "STAY"));
            return;
        }
        // "get them" sits in this list, so it sets the AGGRESSIVE stance rather than being treated
        // as a single "get" attack order.
        if (cmd.matches(".*\\b(aggressive|attack all|attack everything|get them|charge|slay them)\\b.*")) {
            PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("stance", "AGGRESSIVE"));
            return;
        }
        // Any word-bounded "bag" or "inventory" opens the helper's inventory, which also takes
        // "open inventory" before the agent's "open" loot rule.
        if (cmd.matches(".*\\b(open inventory|inventory|open bag|check bag|bag)\\b.*")) {
            PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("inventory", ""));
            return;
        }

        // The pattern is anchored and the target group allows only lowercase letters, underscores
        // and spaces. "get wood" matches here with target "wood"; when no such mob is found, a
        // "get" order with a target is passed on to the agent's gather branch instead.
        Pattern attackPacket = (Pattern.compile("^\\b(?:kill|attack|slay|take down|take out|destroy|get|smite)\\b(?:\\s+(?:that|the|this|a|an))?(?:\\s+(?<target>[a-z_ ]+?))?(?:\\s+(?:over there|in front of (?:me|us)|near (?:me|us)|for me|right now))?$",
                Pattern.CASE_INSENSITIVE));
        // matches() needs the whole cleaned command to fit. Digits are not allowed in the target
        // group, so "get 32 wood" fails here and reaches tryAgentOrder, which reads it as chopping
        // 32 logs.
        Matcher attackMatcher = attackPacket.matcher(cmd);
        if (attackMatcher.matches()) {
            String rawTargetName = attackMatcher.group("target");

            // A null target (for example plain "kill") makes findTargetEntity look for the nearest
            // hostile or whatever is in the line of fire.
            LivingEntity targetEntity = findTargetEntity(mc, rawTargetName);
            if (targetEntity != null) {
                // Hand the chosen entity id to the server as the combat target
                PacketDistributor.sendToServer(new HelperPayloads.ActionRequest("target", String.valueOf(targetEntity.getId())));
                String entName = targetEntity.getName().getString();
                String[] defeatReplies = {
                        "On it! That " + entName + " is done for.",
                        "Target acquired! Watch this.",
                        "Consider it handled! Charging in!",
                        "You got it, taking down that " + entName + "!"
                };
                // The reply is spoken by the first owned helper findCompanion returns, using its
                // variant voice, while the speaker label is the addressed helper's name.
                speakDirect(speaker, defeatReplies[RNG.nextInt(defeatReplies.length)], "battle");
            } else if (cmd.startsWith("get ") && rawTargetName != null && !rawTargetName.isBlank()
                    && tryAgentOrder(directive)) {
                // No matching mob, so the order was handled as a gather request.
            } else {
                String targetLabel = (rawTargetName == null || rawTargetName.isBlank() || rawTargetName.equals("it") || rawTargetName.equals("him") || rawTargetName.equals("that")) ? "enemies" : rawTargetName;
                speakDirect(speaker, "I don't see any " + targetLabel + " around here! Point me in the right direction.", "worried");
            }
            return;
        }

        // Collection/travel/combat work is handled by the companion agent on the server.
        if (tryAgentOrder(directive)) {
            return;
        }

        // Anything else is forwarded to the agent as a free-form request.
        sendAgent("ask", directive, 0, "");
    }

    /**
     * Chooses a canned reply by the first keyword group that matches: greeting, wellbeing, thanks,
     * compliment, boss topic, then a fallback that lists possible orders. The helper's variant
     * selects one of four line sets, and one line is picked at random.
     */
    private static void replyConversational(Minecraft mc, HelperEntity target, String speaker, HelperVariant variant, String directive) {
        String lowerDirective = directive.toLowerCase(Locale.ROOT);
        // Order matters: "hey, thanks" contains the greeting word "hey" and gets a greeting,
        // because this group is tested first.
        if (lowerDirective.matches(".*\\b(hi|hello|hey|greetings|yo|sup|good morning|good evening)\\b.*")) {
            String[] greetings;
            switch (variant) {
                case DEMON -> greetings = new String[] {
                        "Ready to burn something down, or are we just standing around?",
                        "Eyes sharp. If anything looks at us funny, it's ash.",
                        "Hmph. Lead the way, let's find a real fight."
                };
                case ANGEL -> greetings = new String[] {
                        "Blessings upon you. My blade and light are yours.",
                        "I am right beside you. May the light guide our steps.",
                        "Peace be with you, partner. Where shall we venture?"
                };
                case JESTER -> greetings = new String[] {
                        "Ta-da! Present and ready for maximum chaos!",
                        "Heya! Point me at something shiny or explosive!",
                        "Reporting for mischief! Where are we going next?"
                };
                default -> greetings = new String[] {
                        "Hey there! My blade's ready whenever you are.",
                        "Right behind you, partner. What's the plan?",
                        "Good to see you! Let's go find some treasure."
                };
            }
            speakDirect(target, speaker, variant, greetings[RNG.nextInt(greetings.length)], "cheerful");
        } else if (lowerDirective.matches(".*\\b(how are you|you okay|you good|feeling|health|hurt)\\b.*")) {
            // Below 60 percent health counts as hurt; with 20 maximum health, anything under 12
            // gives the worried line. A null target always gets a healthy reply.
            if (target != null && target.getHealth() < target.getMaxHealth() * 0.6f) {
                speakDirect(target, speaker, variant, "Took a few hits back there, but I can still fight! Keep an eye out.", "worried");
            } else {
                String[] healthyReplies;
                switch (variant) {
                    case DEMON -> healthyReplies = new String[] {
                            "Brimming with hellfire and itching for a fight.",
                            "Barely broke a sweat. Bring on the next wave!"
                    };
                    case ANGEL -> healthyReplies = new String[] {
                            "My grace holds strong. Worry not for me, I am watching over you.",
                            "Unscathed and ever vigilant."
                    };
                    case JESTER -> healthyReplies = new String[] {
                            "Bouncing off the walls! Figuratively... mostly!",
                            "Top shape! Not a single bell out of tune!"
                    };
                    default -> healthyReplies = new String[] {
                            "Feeling strong! Scales intact and weapon sharp.",
                            "All good here! Ready for whatever comes next."
                    };
                }
                speakDirect(target, speaker, variant, healthyReplies[RNG.nextInt(healthyReplies.length)], "happy");
            }
        } else if (lowerDirective.matches(".*\\b(thank|thanks|ty|good job|nice job|well done|awesome|great)\\b.*")) {
            String[] thanksReplies;
            switch (variant) {
                case DEMON -> thanksReplies = new String[] {
                        "Course it was. You're lucky you have me around.",
                        "Heh, child's play. Tell me when we find a real boss."
                };
                case ANGEL -> thanksReplies = new String[] {
                        "It is my sacred duty to keep you safe.",
                        "You fought bravely as well. Together we shall prevail."
                };
                case JESTER -> thanksReplies = new String[] {
                        "Take a bow, applause please! We make a killer duo!",
                        "Hehe, anytime! That was a blast!"
                };
                default -> thanksReplies = new String[] {
                        "Anytime, partner! Always got your back.",
                        "Haha, we make a pretty unstoppable team!"
                };
            }
            speakDirect(target, speaker, variant, thanksReplies[RNG.nextInt(thanksReplies.length)], "smug");
        } else if (lowerDirective.matches(".*\\b(love you|cute|pretty|beautiful|best)\\b.*")) {
            String[] romanceReplies;
            switch (variant) {
                case DEMON -> romanceReplies = new String[] {
                        "Flattery won't save you from the monsters, eyes front!",
                        "Hmph... don't get soft on me now, partner."
                };
                case ANGEL -> romanceReplies = new String[] {
                        "Your kindness warms my spirit. I will always guard your life.",
                        "And I cherish our bond. Stay safe beside me."
                };
                case JESTER -> romanceReplies = new String[] {
                        "Aww, stop it, you're making my bells jingle!",
                        "Haha, I know, I'm the whole circus!"
                };
                default -> romanceReplies = new String[] {
                        "Heh, focus on the road ahead, partner... though I appreciate it.",
                        "Careful, you'll make a proud dragon blush."
                };
            }
            speakDirect(target, speaker, variant, romanceReplies[RNG.nextInt(romanceReplies.length)], "flirt");
        } else if (lowerDirective.matches(".*\\b(boss|cataclysm|ignis|monstrosity|scylla|sin|sins|dungeon)\\b.*")) {
            String[] bossReplies;
            switch (variant) {
                case DEMON -> bossReplies = new String[] {
                        "A Cataclysm boss? Good! Let's tear them apart and take their soul!",
                        "Ignis thinks he knows fire? Wait until he meets me."
                };
                case ANGEL -> bossReplies = new String[] {
                        "The Seven Sins are formidable. Make sure your bandages and potions are ready before we engage.",
                        "Stay watchful of their telegraphed strikes, and I will shield you."
                };
                case JESTER -> bossReplies = new String[] {
                        "Ooh, big scary boss time! Dibs on the shiny loot when it drops!",
                        "Just dodge the big slams and hit 'em till they pop!"
                };
                default -> bossReplies = new String[] {
                        "Those Cataclysm bosses hit hard. Check your gear and bandages, and I'll hold the frontline!",
                        "Keep your distance from their heavy slams—I'll draw their attention!"
                };
            }
            speakDirect(target, speaker, variant, bossReplies[RNG.nextInt(bossReplies.length)], "battle");
        } else {
            String[] unknownReplies;
            switch (variant) {
                case DEMON -> unknownReplies = new String[] {
                        "Give me a clear order—mine, scout, guard, or point me at something to incinerate.",
                        "Less chatting, more slaying! Tell me if you need me to follow, stay, or hunt.",
                        "Not sure what you want me to do with that. Point me at a target or a task!"
                };
                case ANGEL -> unknownReplies = new String[] {
                        "Tell me how I may serve—I can follow, hold position, gather resources, or guard this area.",
                        "I am listening, partner. Give the word if you need me to mine, scout, or defend you.",
                        "My light is with you. Let me know if you need me to change stance or gather supplies."
                };
                case JESTER -> unknownReplies = new String[] {
                        "Ooh, riddles? Tell me if you want me to mine, loot chests, scout ahead, or whack some mobs!",
                        "Didn't catch an order in there! Say the magic word—follow, stay, mine, or attack!",
                        "Hmm? Point me at a monster or tell me what to gather and I'm on it!"
                };
                default -> unknownReplies = new String[] {
                        "I'm right here! Tell me if you want me to follow, hold position, mine ores, or take down a target.",
                        "Got my eyes peeled. Let me know if you need me to scout, gather wood, or guard the area!",
                        "Didn't quite catch an order in there, partner—just say the word when you need backup."
                };
            }
            speakDirect(target, speaker, variant, unknownReplies[RNG.nextInt(unknownReplies.length)], "calm");
        }
    }

    /**
     * Parses a free-text order into an agent intent, target, quantity and coordinates, and sends
     * it with sendAgent. Returns true when a rule matched and a packet was sent, false when the
     * caller should try its own fallback. Rules are tried in a fixed order and the first match
     * wins, so a verb claimed by an earlier rule never reaches a later one.
     */
    private static boolean tryAgentOrder(String directive) {
        // Only trailing punctuation is removed here, and the politeness prefix is removed before
        // the "can you" prefix. Example: "Could you mine 2 stacks of iron please?" becomes "mine 2
        // stacks of iron please".
        String cmd = directive.toLowerCase(Locale.ROOT).trim()
                .replaceAll("[!?.,;:]+$", "")
                .trim()
                .replaceFirst("^(please|hey|okay|ok)\\s+", "")
                .replaceFirst("^(can|could|would|will)\\s+you\\s+", "");
        // A directive that was only punctuation or filler leaves nothing to parse and is rejected.
        if (cmd.isEmpty()) return false;

        // Two phrasings set autonomy: "set your autonomy to free" or "mode wild", and "independent
        // mode". Group 1 is the raw level word, sent as the target for the server to interpret.
        Matcher autonomy = Pattern.compile("^(?:set\\s+)?(?:your\\s+)?(?:autonomy|mode)\\s+(?:to\\s+)?(off|none|manual|companion|close|partner|free|wild|independent)$").matcher(cmd);
        if (!autonomy.matches()) {
            autonomy = Pattern.compile("^(off|manual|companion|partner|free|independent)\\s+mode$").matcher(cmd);
        }
        // When the first pattern fails, autonomy is replaced by the second matcher, so this check
        // tests whichever phrasing was tried last.
        if (autonomy.matches()) {
            sendAgent("autonomy", autonomy.group(1), 0, "");
            return true;
        }
        // These single-word intents use anchored patterns, so "stop" followed by extra words does
        // not match here.
        if (cmd.matches("^(stop|cancel|halt|stand down|stop what you'?re doing|stop working)$")) {
            sendAgent("stop", "", 0, "");
            return true;
        }
        if (cmd.matches("^(status|report|what are you doing|what'?s your status|what are you up to|what are you doing right now)$")) {
            sendAgent("status", "", 0, "");
            return true;
        }
        if (cmd.matches("^(come|come back|return|return to me|get back here)$")) {
            sendAgent("come", "", 0, "");
            return true;
        }

        // Worked example: "mine 2 stacks of iron please" gives rest "2 stacks of iron please" and
        // quantity 128. removeAmount then leaves "of iron please", and cleanTarget trims that to
        // "iron".
        Matcher mine = Pattern.compile("^(?:mine|dig|excavate)\\b\\s*(.*)$").matcher(cmd);
        if (mine.matches()) {
            String rest = mine.group(1).trim();
            // Zero means no amount was given; chopping then defaults to 32 logs, while mining
            // passes zero on for the server to handle.
            int qty = amountOf(rest);
            String target = cleanTarget(removeAmount(rest));
            // Wood-related words send a chop order even when the verb was "mine" or "dig".
            if (target.contains("wood") || target.contains("tree") || target.contains("log")) {
                sendAgent("chop", "logs", qty <= 0 ? 32 : qty, "");
            } else {
                sendAgent("mine", target.isBlank() ? "any ore" : target, qty, "");
            }
            return true;
        }

        // "get" is also an attack verb in dispatchOrder; it arrives here when no mob matched its
        // target or when the attack pattern failed.
        Matcher gather = Pattern.compile("^(?:gather|collect|harvest|chop|get)\\b\\s*(.*)$").matcher(cmd);
        if (gather.matches()) {
            String rest = gather.group(1).trim();
            int qty = amountOf(rest);
            String target = cleanTarget(removeAmount(rest));
            // Defaults: wood words chop 32 logs and food or farm words gather 16 mature crops
            // unless an amount was given. Any other target is sent as typed, and an empty one
            // becomes "mature crops".
            if (target.contains("wood") || target.contains("log") || target.contains("tree") || target.contains("timber")) {
                sendAgent("chop", "logs", qty <= 0 ? 32 : qty, "");
            } else if (target.contains("food") || target.contains("crop") || target.contains("wheat") || target.contains("farm")) {
                sendAgent("gather", "mature crops", qty <= 0 ? 16 : qty, "");
            } else {
                sendAgent("gather", target.isBlank() ? "mature crops" : target, qty, "");
            }
            return true;
        }

        // Anything starting with "loot" or "open" is a loot order; "search" and "raid" count only
        // when followed by chests, containers or loot. The first number in the text, if any, is
        // the quantity.
        if (cmd.matches("^(?:loot|open)\\b.*$") || cmd.matches("^(?:search|raid)\\s+(?:for\\s+)?(?:chests?|containers?|loot)$")) {
            sendAgent("loot", "", amountOf(cmd), "");
            return true;
        }
        if (cmd.matches("^(?:deposit|store|unload|put away)\\b.*$")) {
            sendAgent("deposit", "", amountOf(cmd), "");
            return true;
        }

        // Example: "scout 200 blocks north" sends explore with 200 blocks and direction "north".
        Matcher explore = Pattern.compile("^(?:explore|scout|look around|venture)\\b\\s*(.*)$").matcher(cmd);
        if (explore.matches()) {
            String rest = explore.group(1).trim();
            int blocks = amountOf(rest);
            String direction = "";
            // The first compass word found as a substring wins, so "northeast" gives "north"; with
            // none the direction stays empty.
            for (String d : new String[] {"north", "south", "east", "west"}) {
                if (rest.contains(d)) { direction = d; break; }
            }
            sendAgent("explore", "", blocks, direction);
            return true;
        }

        // Ore, wood and container words are turned into mine, chop and loot orders; anything else
        // becomes a generic find with no quantity.
        Matcher find = Pattern.compile("^(?:find|look for|search for)\\b\\s*(.*)$").matcher(cmd);
        if (find.matches()) {
            String rest = find.group(1).trim();
            // Substring tests, so "diamonds" and "iron ore" both count as mining targets and keep
            // their cleaned wording as the target.
            if (rest.contains("ore") || rest.contains("diamond") || rest.contains("iron")
                    || rest.contains("gold") || rest.contains("coal") || rest.contains("redstone")
                    || rest.contains("lapis") || rest.contains("copper")) {
                sendAgent("mine", cleanTarget(removeAmount(rest)), amountOf(rest), "");
                return true;
            }
            if (rest.contains("wood") || rest.contains("tree") || rest.contains("log")) {
                sendAgent("chop", "logs", amountOf(rest), "");
                return true;
            }
            if (rest.contains("chest") || rest.contains("container") || rest.contains("loot")) {
                sendAgent("loot", "", amountOf(rest), "");
                return true;
            }
            // "find" with nothing after it still sends a find intent with an empty target.
            sendAgent("find", cleanTarget(removeAmount(rest)), 0, "");
            return true;
        }

        // Portal phrases are tested before the general craft rule, so "make a portal" becomes a
        // portal order instead of a craft of "portal".
        if (cmd.matches("^(?:build|make|create|construct)\\s+(?:a\\s+|the\\s+)?(?:nether\\s+)?portal$") || cmd.matches("^(?:nether\\s+)?portal$")) {
            sendAgent("portal", "", 0, "");
            return true;
        }

        // "make" and "build" reach this rule only when the portal phrasing above did not match; a
        // target that still mentions a portal is redirected to the portal intent.
        Matcher craft = Pattern.compile("^(?:craft|make|build)\\b\\s*(.*)$").matcher(cmd);
        if (craft.matches()) {
            String rest = craft.group(1).trim();
            int qty = amountOf(rest);
            String target = cleanTarget(removeAmount(rest));
            if (target.contains("portal")) {
                sendAgent("portal", "", 0, "");
            } else if (!target.isBlank()) {
                sendAgent("craft", target, qty <= 0 ? 1 : qty, "");
            } else {
                // A bare verb such as "craft" is rejected, so the caller forwards it as a
                // free-form request.
                return false;
            }
            return true;
        }

        // Smelting defaults to 8 items when no amount is given; a bare verb is rejected.
        Matcher smelt = Pattern.compile("^(?:smelt|cook|melt)\\b\\s*(.*)$").matcher(cmd);
        if (smelt.matches()) {
            String rest = smelt.group(1).trim();
            int qty = amountOf(rest);
            String target = cleanTarget(removeAmount(rest));
            if (target.isBlank()) return false;
            sendAgent("smelt", target, qty <= 0 ? 8 : qty, "");
            return true;
        }

        // Produces a label for the current spot. Examples: "remember this place as base" gives
        // "base", "remember here as home" gives "home", and "remember" alone gives "here".
        Matcher remember = Pattern.compile("^(?:remember|memorize|mark|save)\\b\\s*(.*)$").matcher(cmd);
        if (remember.matches()) {
            // Removes one leading "this/the place/spot/location/area" phrase and the space after
            // it.
            String label = remember.group(1).trim()
                    .replaceFirst("^(?:this|the)\\s+(?:place|spot|location|area)\\s+", "");
            // After that removal the text may start with "as ", which is cut off so only the label
            // remains.
            if (label.startsWith("as ")) label = label.substring(3).trim();
            // For "X as Y", the half that mentions "here" or "this" is taken as the location
            // wording and the other half as the label.
            if (label.contains(" as ")) {
                String[] pieces = label.split("\\s+as\\s+", 2);
                label = pieces[0].contains("here") || pieces[0].contains("this") ? pieces[1] : pieces[0];
            }
            label = label.replaceFirst("\\s+(?:here|right here)$", "").trim();
            // An empty or purely deictic label is normalised to "here".
            if (label.isBlank() || label.equals("this") || label.equals("here")) label = "here";
            sendAgent("remember", label, 0, "");
            return true;
        }

        // A coordinate triple is sent both as the target and as the coordinates; otherwise the
        // cleaned place name is the target and the coordinates are empty.
        Matcher teleport = Pattern.compile("^(?:teleport|tp|warp)\\s+(?:to\\s+)?(.*)$").matcher(cmd);
        if (teleport.matches()) {
            String target = teleport.group(1).trim();
            // Example: "tp to 100, 64 -200" yields "100 64 -200".
            String coords = coordsOf(target);
            if (!coords.isEmpty()) sendAgent("teleport", coords, 0, coords);
            else sendAgent("teleport", cleanPlace(target), 0, "");
            return true;
        }

        // "go" needs a word boundary after it, so words like "good" or "gold" do not start a
        // travel order.
        Matcher go = Pattern.compile("^(?:go|walk|travel|head|move)\\b(?:\\s+to)?\\s*(.*)$").matcher(cmd);
        if (go.matches()) {
            String target = go.group(1).trim();
            // A bare "go" is rejected so dispatchOrder forwards it as a free-form request.
            if (target.isBlank()) return false;
            String coords = coordsOf(target);
            if (!coords.isEmpty()) sendAgent("goto", coords, 0, coords);
            else sendAgent("goto", cleanPlace(target), 0, "");
            return true;
        }

        // Guard and patrol durations come from secondsOf with a 300-second default, sent in the
        // quantity field.
        Matcher guard = Pattern.compile("^(?:guard|protect|defend|watch|watch over)\\b\\s*(.*)$").matcher(cmd);
        if (guard.matches()) {
            // Example: "guard for 5 minutes" gives 300 seconds, and "guard 3" is raised to the
            // 10-second minimum.
            sendAgent("guard", "", secondsOf(guard.group(1).trim(), 300), "");
            return true;
        }
        Matcher patrol = Pattern.compile("^(?:patrol|walk the perimeter|check the area)\\b\\s*(.*)$").matcher(cmd);
        if (patrol.matches()) {
            sendAgent("patrol", "", secondsOf(patrol.group(1).trim(), 300), "");
            return true;
        }

        // The optional "a" and "spell" words are skipped, so "cast a spell fireball" sends
        // "fireball".
        Matcher cast = Pattern.compile("^(?:cast|use)\\s+(?:a\\s+)?(?:spell\\s+)?(.+)$").matcher(cmd);
        if (cast.matches()) {
            String spell = cast.group(1).trim();
            // "use spell" leaves group 1 as "spell" because the optional spell word needs trailing
            // whitespace; that case is rejected.
            if (spell.equals("spell") || spell.isBlank()) return false;
            sendAgent("spell", spell, 0, "");
            return true;
        }

        if (cmd.matches("^(?:eat|have a snack|eat something)$")) {
            sendAgent("eat", "", 0, "");
            return true;
        }
        if (cmd.matches("^(?:equip|gear up|check your gear|put on your gear)$")) {
            sendAgent("equip", "", 0, "");
            return true;
        }
        // No rule matched; dispatchOrder then sends the original directive as an "ask" intent.
        return false;
    }

    /**
     * Null target or coordinates are sent as empty strings, so the server always receives all four
     * fields.
     */
    private static void sendAgent(String intent, String target, int quantity, String coords) {
        PacketDistributor.sendToServer(new HelperPayloads.AgentDirective(
                intent,
                target == null ? "" : target,
                quantity,
                coords == null ? "" : coords));
    }

    /**
     * Lowercases and trims, removes one leading filler word and one trailing politeness phrase,
     * and collapses inner whitespace. Null gives an empty string. Example: "of iron please"
     * becomes "iron".
     */
    private static String cleanTarget(String target) {
        String cleaned = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        // Only one leading word is removed, so "some of the iron" becomes "of the iron".
        cleaned = cleaned.replaceFirst("^(?:for|of|some|a|an|the)\\s+", "");
        cleaned = cleaned.replaceFirst("\\s+(?:please|for me|right now|now)$", "");
        return cleaned.replaceAll("\\s+", " ").trim();
    }

    /**
     * Runs cleanTarget, then removes one possessive or article, so "our base" and "the village"
     * become "base" and "village".
     */
    private static String cleanPlace(String place) {
        return cleanTarget(place).replaceFirst("^(?:the|our|my)\\s+", "");
    }

    /**
     * Reads a quantity from free text. "N stacks" counts 64 per stack, "a stack" or "one stack" is
     * 64, and otherwise the first whole number is used. Zero means no amount, which callers
     * replace with their own defaults.
     */
    private static int amountOf(String text) {
        if (text == null) return 0;
        String lower = text.toLowerCase(Locale.ROOT);
        // Example: "3 stacks of coal" gives 3 times 64, which is 192. The stack form is checked
        // first, so "2 stacks and 5" gives 128, not 5.
        Matcher stacks = Pattern.compile("\\b(\\d+)\\s+stacks?\\b").matcher(lower);
        if (stacks.find()) return safeInt(stacks.group(1)) * 64;
        // A substring check, so any text containing "a stack" counts as 64 even when it sits
        // inside a longer phrase.
        if (lower.contains("a stack") || lower.contains("one stack")) return 64;
        // A number too large for an int makes safeInt return 0, which callers treat as no amount
        // given.
        Matcher n = Pattern.compile("\\b(\\d+)\\b").matcher(lower);
        if (n.find()) return safeInt(n.group(1));
        return 0;
    }

    /**
     * Removes the same amount phrases amountOf reads, plus every bare integer, so the leftover
     * text can be cleaned into a target name. Null gives an empty string.
     */
    private static String removeAmount(String text) {
        if (text == null) return "";
        return text.replaceAll("(?i)\\b\\d+\\s+stacks?\\b", "")
                .replaceAll("(?i)\\b(?:a|one)\\s+stack\\b", "")
                .replaceAll("\\b\\d+\\b", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Turns a duration phrase into seconds capped at 1800; a missing or zero amount returns the
     * fallback.
     */
    private static int secondsOf(String text, int fallback) {
        int value = amountOf(text);
        if (value <= 0) return fallback;
        String lower = text.toLowerCase(Locale.ROOT);
        // A substring test, so "min" and "minutes" both multiply by 60: "10 minutes" gives 600,
        // and "45 min" is capped at 1800.
        if (lower.contains("minute") || lower.contains("min")) return Math.min(1800, value * 60);
        // Plain numbers are seconds, raised to at least 10 and capped at 1800.
        return Math.min(1800, Math.max(10, value));
    }

    /**
     * Finds the first three integers in a row separated by a comma, a space, or both, and returns
     * them space-separated. Fewer than three gives an empty string, which callers take as "not
     * coordinates".
     */
    private static String coordsOf(String text) {
        Matcher coords = Pattern.compile("(-?\\d+)\\s*[, ]\\s*(-?\\d+)\\s*[, ]\\s*(-?\\d+)").matcher(text);
        return coords.find() ? coords.group(1) + " " + coords.group(2) + " " + coords.group(3) : "";
    }

    /**
     * Returns 0 for text that does not parse, including values beyond the int range.
     */
    private static int safeInt(String value) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Picks the entity to attack in three stages, stopping at the first hit: the crosshair entity,
     * the nearest entity whose slightly enlarged box crosses a 32-block ray along the view line,
     * and the best-scored match within 32 blocks. Helpers and the player are always excluded. Null
     * means nothing suitable was found.
     */
    private static LivingEntity findTargetEntity(Minecraft mc, String rawTargetName) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return null;

        // The name is compared in lowercase because matchesTarget lowercases entity names and
        // registry paths the same way.
        String targetName = rawTargetName == null ? "" : rawTargetName.trim().toLowerCase(Locale.ROOT);
        // Vague words mean "whatever is there". In the first two stages that accepts any living
        // entity; only the fallback stage also requires it to be an Enemy.
        boolean wantsNearestHostile = targetName.isEmpty() || targetName.equals("it") || targetName.equals("him")
                || targetName.equals("that") || targetName.equals("guy") || targetName.equals("thing")
                || targetName.equals("mob") || targetName.equals("monster") || targetName.equals("over there");

        // 1. Best: the entity the player is actually crosshairing.
        if (mc.crosshairPickEntity instanceof LivingEntity crosshair
                && crosshair.isAlive()
                && crosshair != player
                && !(crosshair instanceof HelperEntity)
                && (wantsNearestHostile || matchesTarget(crosshair, targetName))) {
            return crosshair;
        }

        // 2. Ray-march in the player's look direction so distance and aim matter.
        Vec3 eye = player.getEyePosition(1.0F);
        // Partial tick 1.0 matches the eye position above, so the ray starts and points from the
        // same moment.
        Vec3 look = player.getViewVector(1.0F);
        // Both the ray length and the fallback radius are 32 blocks.
        double range = 32.0D;
        Vec3 end = eye.add(look.scale(range));
        // The search box is the player's box swept 32 blocks along the view and grown by 2, so it
        // covers the whole ray plus margin without scanning a full sphere.
        AABB search = player.getBoundingBox()
                .expandTowards(look.scale(range))
                .inflate(2.0D);

        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        // Each candidate must first pass the name filter unless the target was vague.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e.isAlive() && e != player && !(e instanceof HelperEntity))) {
            if (!wantsNearestHostile && !matchesTarget(candidate, targetName)) continue;
            // Boxes are grown by half a block, so a near miss with the aim still counts; clip
            // returns the entry point of the ray into the box.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.5D).clip(eye, end);
            if (hit.isPresent()) {
                double d = eye.distanceToSqr(hit.get());
                if (d < bestDistSq) {
                    bestDistSq = d;
                    best = candidate;
                }
            }
        }
        // The nearest ray hit is taken regardless of type, so a passive mob in front can be chosen
        // ahead of a hostile further along the line.
        if (best != null) return best;

        // 3. Fallback: nearest matching hostile within a wider radius, but favor
        //    things in front of the player so "kill that skeleton" picks the one
        //    they're looking toward rather than one behind them.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(32.0D),
                e -> e.isAlive() && e != player && !(e instanceof HelperEntity));
        // Lowest possible start value, so any matching candidate, even one directly behind, can
        // become the fallback.
        LivingEntity fallback = null;
        double bestScore = -Double.MAX_VALUE;
        for (LivingEntity candidate : nearby) {
            boolean matches = wantsNearestHostile
                    ? (candidate instanceof Enemy)
                    : matchesTarget(candidate, targetName);
            if (!matches) continue;
            // Score = how directly in our view line + (closer is better).
            Vec3 toward = candidate.position().subtract(player.position()).normalize();
            double facing = look.dot(toward);
            // Score is facing times 25 minus distance. A mob straight ahead at 20 blocks scores 5;
            // one directly behind at 3 blocks scores -28; one to the side at 2 blocks scores -2.
            // The mob ahead wins despite being farthest.
            double score = facing * 25.0D - player.distanceTo(candidate);
            if (score > bestScore) {
                bestScore = score;
                fallback = candidate;
            }
        }
        return fallback;
    }

    /**
     * Tests a spoken name against an entity's translated type name and its registry path. Some mob
     * words also match related types by path, such as "skeleton" matching a stray and "zombie"
     * matching a husk or drowned.
     */
    private static boolean matchesTarget(LivingEntity entity, String targetName) {
        // An empty name matches everything; findTargetEntity already handles that case through its
        // vague-target flag.
        if (targetName.isEmpty()) return true;
        String entityName = entity.getType().getDescription().getString().toLowerCase(Locale.ROOT);
        String entityId = BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType()).getPath().toLowerCase(Locale.ROOT);

        // Substring in either direction of interest: "cave" matches the cave spider's path, and
        // "skele" matches any skeleton type.
        if (entityName.contains(targetName) || entityId.contains(targetName)) return true;

        // Keyword pairings so specific words map to mob families.
        if (targetName.contains("skeleton")
                && (entityName.contains("skeleton") || entityId.contains("stray") || entityId.contains("wither_skeleton"))) return true;
        if (targetName.contains("zombie")
                && (entityName.contains("zombie") || entityId.contains("husk") || entityId.contains("drowned"))) return true;
        if (targetName.contains("spider")
                && (entityName.contains("spider") || entityId.contains("cave_spider"))) return true;
        if (targetName.contains("creeper") && entityName.contains("creeper")) return true;
        if (targetName.contains("enderman") && entityName.contains("enderman")) return true;
        if (targetName.contains("witch") && entityName.contains("witch")) return true;
        if (targetName.contains("phantom") && entityName.contains("phantom")) return true;

        return false;
    }

    /**
     * Speaks as the first owned helper findCompanion returns, taking that helper's variant for the
     * voice, while the shown speaker name is whatever the caller passed. Nothing is spoken when no
     * helper is alive in range.
     */
    private static void speakDirect(String speaker, String text, String emotion) {
        HelperEntity helper = findCompanion(Minecraft.getInstance());
        if (helper == null || !helper.isAlive() || helper.isRemoved()) return;
        // The five-argument overload repeats the alive check and does the actual output.
        speakDirect(helper, speaker, helper.getVariant(), text, emotion);
    }

    /**
     * Plays a line locally through HelperVoice, then sends the same cleaned line to the server
     * with the source entity id. A dead or removed source produces no speech and no packet.
     */
    private static void speakDirect(HelperEntity source, String speaker, HelperVariant variant, String text, String emotion) {
        if (source == null || !source.isAlive() || source.isRemoved()) return;
        // HelperVoice.speak posts the subtitle.
        String cleaned = cleanSubtitles(text);
        // The variant's enum name is used as the voice id; the configured voice is used only when
        // no variant is given.
        String voice = variant != null ? variant.name() : VoiceConfig.voice();

        HelperVoice.speak(speaker, cleaned, voice, emotion);

        // Also send the spoken line to the server.
        try {
            // A null emotion is sent to the server as "calm", while the local call receives it
            // unchanged.
            int sid = source != null ? source.getId() : -1;
            PacketDistributor.sendToServer(new HelperPayloads.HelperSpeechSync(
                    sid, speaker, cleaned, voice, emotion == null ? "calm" : emotion));
        } catch (Throwable ignored) {
            // A failed send must not break local speech.
        }
    }

    // ---- Proactive combat banter -----------------------------------------------

    private static boolean wasPlayerDead = false;

    /**
     * Dimension seen on the previous sampled tick; null right after login, so the first sample
     * only records it without speaking.
     */
    private static ResourceLocation lastDimension = null;
    private static int peakHostilesInFight = 0;

    /**
     * Shared four-minute cooldown that most proactive lines check and update; the per-event
     * timestamps below add their own longer or separate gaps.
     */
    private static final long GLOBAL_PROACTIVE_COOLDOWN_MS = 240_000L;
    /**
     * Also written by the summon greeting and the downed and stand-up lines, so those push back
     * every other line that checks the global cooldown.
     */
    private static long lastProactiveMs = 0L;

    /**
     * Each of these per-event times starts at 0, so each event's own gap is already satisfied the
     * first time it occurs.
     */
    private static long lastLowHpWarnMs = 0L;
    private static long lastVictoryQuipMs = 0L;
    private static long lastClumsyQuipMs = 0L;
    private static long lastStareQuipMs = 0L;
    private static long lastDimensionQuipMs = 0L;

    /**
     * Sleep and eating are tracked by their start: sleep speaks on falling asleep, eating speaks
     * when the use action ends.
     */
    private static boolean wasSleeping = false;
    private static boolean wasEating = false;
    private static long lastEatRemarkMs = 0L;
    /**
     * Zero means the player is not staring; the first sample on the companion records the start
     * time.
     */
    private static long stareStartMs = 0L;
    /**
     * Health from the previous sampled tick, used to detect a sudden drop of 12 or more when no
     * hostiles are near.
     */
    private static float lastHealth = 20f;

    /**
     * Runs after each client tick but does work only on every twentieth player tick. The checks
     * run in priority order, and a branch that speaks returns, so at most one line per sample.
     * Some branches also return after only updating their flag, which skips the later checks and
     * the lastHealth update for that sample.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Proactive speech shares the same switch as the chat trigger.
        if (!VoiceConfig.proactiveAi()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return;

        // Throttle to every 1.0 second
        if (player.tickCount % 20 != 0) return;

        // Keeps the cached name current, since triggerProactive labels lines with companionName.
        refreshCompanionName(mc);
        long now = System.currentTimeMillis();
        // Only helpers within 36 blocks count; with none nearby no state is updated, so events
        // that happen while the helper is away are not remembered.
        List<HelperEntity> companions = level.getEntitiesOfClass(
                HelperEntity.class, player.getBoundingBox().inflate(36.0D), c -> c.isOwner(player));
        if (companions.isEmpty()) return;
        // The first listed owned helper drives the downed and stare checks, while speech goes
        // through findCompanion's own pick.
        HelperEntity companion = companions.get(0);

        // 0) Death / respawn
        boolean dead = player.isDeadOrDying() || player.getHealth() <= 0f;
        // The moment of death only sets the flag; the line is saved for respawn.
        if (dead && !wasPlayerDead) {
            wasPlayerDead = true;
            return;
        }
        // The respawn line is skipped when the global cooldown is still running, but the flag is
        // cleared either way.
        if (!dead && wasPlayerDead) {
            wasPlayerDead = false;
            if (now - lastProactiveMs >= GLOBAL_PROACTIVE_COOLDOWN_MS) {
                lastProactiveMs = now;
                triggerProactive(RESPAWN_LINES);
                return;
            }
        }

        // 1) Dimension change
        ResourceLocation dim = level.dimension().location();
        // A dimension change needs both a five-minute dimension cooldown and the global cooldown;
        // when either is still running, the change is recorded silently.
        if (lastDimension == null) {
            lastDimension = dim;
        } else if (!lastDimension.equals(dim)) {
            lastDimension = dim;
            // Example: a portal trip three minutes after any other proactive line says nothing,
            // because the global cooldown of four minutes has not passed.
            if (now - lastDimensionQuipMs >= 300_000L && now - lastProactiveMs >= GLOBAL_PROACTIVE_COOLDOWN_MS) {
                lastDimensionQuipMs = now;
                lastProactiveMs = now;
                triggerProactive(DIMENSION_LINES);
                return;
            }
        }

        // 2) Sleep / wake
        boolean sleeping = player.isSleeping();
        // Sleeping has no cooldown: every time the player goes to bed, a goodnight line plays.
        if (sleeping && !wasSleeping) {
            wasSleeping = true;
            triggerProactive(SLEEP_LINES);
            return;
        }
        if (!sleeping && wasSleeping) {
            wasSleeping = false;
        }

        // 3) Eating
        boolean eating = player.isUsingItem()
                && player.getUseItem().has(DataComponents.FOOD);
        // Eating counts while the player is using an item that has the food component. The remark
        // comes when eating stops, with a 45 percent chance and at least two minutes since the
        // last remark. It ignores the global cooldown and does not update it.
        if (eating && !wasEating) {
            wasEating = true;
        } else if (!eating && wasEating) {
            wasEating = false;
            // The random roll is made only after the two-minute gap has passed, so a failed roll
            // still leaves the next finished meal eligible.
            if (now - lastEatRemarkMs >= 120_000L && RNG.nextFloat() < 0.45f) {
                lastEatRemarkMs = now;
                triggerProactive(EAT_LINES);
                return;
            }
        }

        // 4) Summon greeting
        if (!greetedThisSession && companion.distanceTo(player) <= 16.0F) {
            greetedThisSession = true;
            lastProactiveMs = now;
            lastHealth = player.getHealth();
            triggerProactive(SUMMON_LINES);
            // Copying the current downed state means a helper already down when greeted does not
            // trigger a downed line on the next sample.
            wasDowned = companion.isDowned();
            return;
        }

        // 5) Downed / standup
        boolean downed = companion.isDowned();
        // Downed and stand-up lines use a 30-second gap against the shared timestamp instead of
        // the global four minutes; the state change is recorded and the sample ends whether or not
        // a line plays.
        if (downed && !wasDowned) {
            wasDowned = true;
            // Example: a downed line at time 0 followed by standing up 20 seconds later gives no
            // stand-up line, because less than 30 seconds have passed.
            if (now - lastProactiveMs >= 30_000L) {
                lastProactiveMs = now;
                triggerProactive(DOWNED_LINES);
            }
            return;
        } else if (!downed && wasDowned) {
            wasDowned = false;
            if (now - lastProactiveMs >= 30_000L) {
                lastProactiveMs = now;
                triggerProactive(STANDUP_LINES);
            }
            return;
        }

        // 6) Stare
        boolean crosshairOnCompanion = mc.crosshairPickEntity == companion
                && companion.distanceTo(player) <= 5.0F;
        if (crosshairOnCompanion) {
            // Staring needs the crosshair on the tracked companion within 5 blocks on consecutive
            // samples; looking away resets the timer.
            if (stareStartMs == 0L) {
                stareStartMs = now;
            } else if (now - stareStartMs >= 4_000L) {
                stareStartMs = 0L;
                if (now - lastStareQuipMs >= 240_000L && now - lastProactiveMs >= GLOBAL_PROACTIVE_COOLDOWN_MS) {
                    lastStareQuipMs = now;
                    lastProactiveMs = now;
                    triggerProactive(STARE_LINES);
                    return;
                }
            }
        } else {
            stareStartMs = 0L;
        }

        // Only Monster subclasses within 14 blocks are counted; the count drives both the
        // low-health warning and the fight-size tracking.
        List<Monster> hostilesList =
                level.getEntitiesOfClass(Monster.class,
                        player.getBoundingBox().inflate(14.0D),
                        Entity::isAlive);
        int hostiles = hostilesList.size();

        if (hostiles > 0) {
            peakHostilesInFight = Math.max(peakHostilesInFight, hostiles);
            // The warning fires at 6 health or below, that is three hearts, only while hostiles
            // are near, with a three-minute warning gap and the global cooldown.
            if (player.getHealth() <= 6.0F && now - lastLowHpWarnMs >= 180_000L
                    && now - lastProactiveMs >= GLOBAL_PROACTIVE_COOLDOWN_MS) {
                lastLowHpWarnMs = now;
                lastProactiveMs = now;
                triggerProactive(LOW_HP_LINES);
            }
        } else if (peakHostilesInFight >= 4) {
            peakHostilesInFight = 0;
            if (now - lastVictoryQuipMs >= 240_000L && now - lastProactiveMs >= GLOBAL_PROACTIVE_COOLDOWN_MS) {
                lastVictoryQuipMs = now;
                lastProactiveMs = now;
                triggerProactive(VICTORY_LINES);
            }
        } else {
            peakHostilesInFight = 0;
            float health = player.getHealth();
            // Compares with the previous full sample. A drop of 12 or more, for example from 20 to
            // 7, while alive and with no hostiles near, gives the clumsy remark.
            if (lastHealth - health >= 12.0F && health > 0f && now - lastClumsyQuipMs >= 300_000L
                    && now - lastProactiveMs >= GLOBAL_PROACTIVE_COOLDOWN_MS) {
                lastClumsyQuipMs = now;
                lastProactiveMs = now;
                triggerProactive(CLUMSY_LINES);
            }
        }
        // Reached only when no earlier branch returned, so after an early return the next
        // comparison spans more than one sample.
        lastHealth = player.getHealth();
    }

    /**
     * Each table row holds the emotion at index 0 and the text at index 1; one row is picked
     * uniformly at random.
     */
    private static void triggerProactive(String[][] lines) {
        String[] pick = lines[RNG.nextInt(lines.length)];
        String emotion = pick[0];
        String text = pick[1];
        speakDirect(companionName(), text, emotion);
    }

    /**
     * Summon greeting lines, spoken once per session or after a companion change when the helper
     * is within 16 blocks.
     */
    private static final String[][] SUMMON_LINES = {
            { "happy", "Hey! Ready to explore whenever you are." },
            { "smile", "Right behind you. Let's see what we find today!" },
            { "chuckle", "Here! Don't worry, got your back as always." },
            { "happy", "Ready when you are, partner. Lead the way." }
    };

    private static final String[][] DOWNED_LINES = {
            { "worried", "Oof... give me a second to catch my breath. Keep yourself safe!" },
            { "battle", "Ow, that one packed a punch. I'll be back up in a moment!" },
            { "chuckle", "Don't mind me, just taking a quick tactical breather. Hold on!" }
    };

    private static final String[][] STANDUP_LINES = {
            { "battle", "Alright, back on my feet! Let's get them." },
            { "happy", "I'm good! Thanks for covering me." },
            { "chuckle", "Okay, my turn. Let's finish this!" }
    };

    private static final String[][] LOW_HP_LINES = {
            { "worried", "Watch out, you're low on health! Drink a potion or bandage up, I'll cover you!" },
            { "battle", "Careful, you're hurting! Step back, I've got this one!" }
    };

    private static final String[][] VICTORY_LINES = {
            { "happy", "Whew, nice teamwork! That was a close one." },
            { "chuckle", "That was chaotic, but we got them all!" },
            { "happy", "Another battle won! We make a pretty great team." }
    };

    private static final String[][] CLUMSY_LINES = {
            { "chuckle", "Ouch! You okay? That looked like a nasty drop." }
    };

    private static final String[][] RESPAWN_LINES = {
            { "worried", "Glad you're back in one piece! That was a rough one." },
            { "chuckle", "Welcome back! Let's go retrieve your stuff." }
    };

    private static final String[][] STARE_LINES = {
            { "happy", "Hey there! What's on your mind, partner?" },
            { "chuckle", "Everything alright, or just spacing out?" },
            { "happy", "Ready to move out whenever you are!" }
    };

    private static final String[][] DIMENSION_LINES = {
            { "battle", "Watch your step here... this place doesn't look friendly at all." },
            { "whisper", "Stay close. I've got your back in here." }
    };

    private static final String[][] SLEEP_LINES = {
            { "whisper", "Goodnight. I'll take the night shift and watch the door." },
            { "whisper", "Rest up, hero. We've got another dungeon to clear tomorrow." },
            { "whisper", "Sleep tight! I won't let any creepers sneak up on you." }
    };

    private static final String[][] EAT_LINES = {
            { "cheerful", "Save a bite for me next time!" },
            { "smug", "Mmm, smells good. I'll take a steak if you're offering." },
            { "cheerful", "Fueling up? Good, we're gonna need that stamina." }
    };

    /**
     * Removes stage-direction spans in asterisks, brackets and parentheses, then collapses
     * whitespace. Example: "*waves* Hello (softly)" becomes "Hello".
     */
    private static String cleanSubtitles(String text) {
        if (text == null) return "";
        String cleaned = ASTERISK_PATTERN.matcher(text).replaceAll("");
        cleaned = BRACKET_PATTERN.matcher(cleaned).replaceAll("");
        cleaned = PAREN_PATTERN.matcher(cleaned).replaceAll("");
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        // If removing the spans leaves nothing, the original text is returned unchanged, so a line
        // made only of a stage direction is still spoken.
        return cleaned.isEmpty() ? text : cleaned;
    }
}
