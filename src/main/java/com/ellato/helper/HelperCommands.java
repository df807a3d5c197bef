/*
 * Builds and registers the companion's chat command trees under five root literals, and all of
 * them share one set of executors. Each root gets three things: the subtree from build() nested
 * under a "helper" child, a flat set of quick verbs, and two groups of task verbs. Agent verbs
 * wrap their arguments into an EmilyDirective for the companion's agent, while brain verbs turn
 * theirs into an English phrase for EmilyBrain.handleFreeform. Nearly every executor first
 * resolves the calling player's companion through HelperManager.find. On null it returns 0 with a
 * failure message, and on success it returns 1. The "blighted" root leaves out the catch-all
 * greedy argument, so only its named verbs parse.
 */
package com.ellato.helper;

import com.ellato.helper.ai.EmilyBrain;
import com.ellato.helper.client.SpellSchool;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The /helper command tree — manual control for whenever chat feels like the wrong channel. */
public final class HelperCommands {

    /**
     * Holds only static builders and executors; the private constructor keeps the class from being
     * instantiated.
     */
    private HelperCommands() {}

    /** Topic suggestions for the wiki and guide commands. */
    private static final String[] WIKI_SUGGESTIONS = {
            "healing", "temperature", "skilltree", "dreamblight", "bosses",
            "spells", "apotheosis", "weapons", "gateways", "companion"
    };

    /** Structure names suggested for the locate and where commands. */
    private static final String[] STRUCTURE_SUGGESTIONS = {
            "village", "fortress", "stronghold", "bastion", "mansion", "ancient_city",
            "trial_chambers", "monument", "pillager_outpost", "end_city", "shipwreck",
            "ignis", "burning_arena", "monstrosity", "soul_black_smith", "maledictus",
            "frosted_prison", "harbinger", "ancient_factory", "remnant", "cursed_pyramid",
            "leviathan", "sunken_city", "scylla", "acropolis", "ender_guardian",
            "ruined_citadel", "home"
    };

    /**
     * Runs when the server collects mod commands. Each register call builds an independent tree
     * through buildRootCommand, so the roots share executors and constant arrays but no node
     * objects.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Register both full and short aliases so players can type '/hp stop', '/h help', etc.
        event.getDispatcher().register(buildRootCommand("hp", true));
        event.getDispatcher().register(buildRootCommand("h", true));
        event.getDispatcher().register(buildRootCommand("helper", true));
        event.getDispatcher().register(buildRootCommand("emily", true));
        // freeformChat is false here, so '/blighted hello' is a parse error rather than chat.
        // '/blighted next' and '/blighted ask hello' still work through their explicit brain
        // literals.
        event.getDispatcher().register(buildRootCommand("blighted", false));
    }

    /**
     * Builds the root command node with major quickcommands added directly at top level
     * (e.g. '/hp stop', '/h follow', '/hp inventory', etc.) while keeping '/hp help'.
     * When {@code freeformChat} is true, {@code /<root> <anything>} routes straight to
     * EmilyBrain as free-form chat.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildRootCommand(String rootLiteral, boolean freeformChat) {
        // A bare '/<root>' with no further words runs executeQuickHub. build() contributes a
        // literal "helper" child, so '/hp helper summon' and even '/helper helper summon' resolve.
        // Several literals here are aliases of one executor (stop/hold/ceasefire, stay/wait,
        // unsummon/dismiss, inventory/inv, choose/starter, resetcooldown/reset), so changing an
        // executor changes every alias at once.
        var builder = net.minecraft.commands.Commands.literal(rootLiteral)
                .executes(HelperCommands::executeQuickHub)
                .then(build()) // retain full tree (summon, unsummon, status, etc.)
                // Direct quickcommands
                .then(net.minecraft.commands.Commands.literal("stop").executes(HelperCommands::executeStop))
                .then(net.minecraft.commands.Commands.literal("hold").executes(HelperCommands::executeStop))
                .then(net.minecraft.commands.Commands.literal("ceasefire").executes(HelperCommands::executeStop))
                .then(net.minecraft.commands.Commands.literal("follow").executes(HelperCommands::executeFollow))
                .then(net.minecraft.commands.Commands.literal("stay").executes(HelperCommands::executeStay))
                .then(net.minecraft.commands.Commands.literal("wait").executes(HelperCommands::executeStay))
                .then(net.minecraft.commands.Commands.literal("aggressive").executes(HelperCommands::executeAggressive))
                .then(buildStanceArgument())
                .then(buildTacticArgument())
                .then(buildFocusArgument())
                .then(net.minecraft.commands.Commands.literal("summon").executes(HelperCommands::executeSummon))
                .then(net.minecraft.commands.Commands.literal("unsummon").executes(HelperCommands::executeUnsummon))
                .then(net.minecraft.commands.Commands.literal("dismiss").executes(HelperCommands::executeUnsummon))
                .then(net.minecraft.commands.Commands.literal("inventory").executes(HelperCommands::executeInventory))
                .then(net.minecraft.commands.Commands.literal("inv").executes(HelperCommands::executeInventory))
                .then(net.minecraft.commands.Commands.literal("status").executes(HelperCommands::executeStatus))
                .then(net.minecraft.commands.Commands.literal("choose").executes(HelperCommands::executeChoose))
                .then(net.minecraft.commands.Commands.literal("starter").executes(HelperCommands::executeChoose))
                .then(net.minecraft.commands.Commands.literal("resetcooldown").executes(HelperCommands::executeResetCooldown))
                .then(net.minecraft.commands.Commands.literal("reset").executes(HelperCommands::executeResetCooldown))
                .then(net.minecraft.commands.Commands.literal("clearspells").executes(HelperCommands::executeClearSpells))
                .then(buildNameArgument())
                .then(buildXpArgument())
                .then(buildLevelArgument())
                .then(buildAnimArgument())
                .then(net.minecraft.commands.Commands.literal("help").executes(HelperCommands::executeHelp));

        // Agent task verbs, then the verbs that route through EmilyBrain as free-form chat.
        addAgentCommands(builder);
        // When the next word matches a literal child, Brigadier takes that literal instead of an
        // argument node. The greedy "message" argument added here therefore only receives input
        // whose first word is no registered literal: '/hp stop' stays a ceasefire, while '/hp
        // stopping now' goes to the brain.
        addBrainCommands(builder, freeformChat);

        // The returned builder is registered directly by onRegisterCommands; one fresh tree is
        // built per root name.
        return builder;
    }

    /**
     * Registers the agent task verbs as direct literals, each handing an
     * {@link com.ellato.helper.agent.EmilyDirective} to the companion's agent
     * ({@code mine iron}, {@code chop 16}, {@code go <place>}, {@code autonomy partner}).
     */
    private static void addAgentCommands(com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> b) {
        // Target-taking tasks — bare verb defaults, a greedy target sharpens them.
        b.then(net.minecraft.commands.Commands.literal("mine")
                .executes(ctx -> executeAgent(ctx, "mine", "any ore", 16, ""))
                .then(net.minecraft.commands.Commands.argument("target", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "mine", StringArgumentType.getString(ctx, "target"), 16, ""))));
        // Each verb pairs a bare form that uses fixed defaults with an optional argument form. The
        // fourth executeAgent value is the amount, here 16 for gather as for mine. The notes value
        // is always the empty string throughout this method.
        b.then(net.minecraft.commands.Commands.literal("gather")
                .executes(ctx -> executeAgent(ctx, "gather", "mature crops", 16, ""))
                .then(net.minecraft.commands.Commands.argument("target", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "gather", StringArgumentType.getString(ctx, "target"), 16, ""))));
        // Chop always targets "logs"; only its count varies, with 32 when bare.
        // IntegerArgumentType.integer(1, 256) makes Brigadier reject 0 or 300 as a syntax error
        // before executeAgent runs, so the agent never sees an out-of-range count.
        b.then(net.minecraft.commands.Commands.literal("chop")
                .executes(ctx -> executeAgent(ctx, "chop", "logs", 32, ""))
                .then(net.minecraft.commands.Commands.argument("amount", IntegerArgumentType.integer(1, 256))
                        .executes(ctx -> executeAgent(ctx, "chop", "logs",
                                IntegerArgumentType.getInteger(ctx, "amount"), ""))));
        // goto and go have no bare executes, so '/hp goto' alone does not run. Both forward the
        // action string "goto", which makes go a pure alias at the directive level.
        b.then(net.minecraft.commands.Commands.literal("goto")
                .then(net.minecraft.commands.Commands.argument("place", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "goto", StringArgumentType.getString(ctx, "place"), 0, ""))));
        b.then(net.minecraft.commands.Commands.literal("go")
                .then(net.minecraft.commands.Commands.argument("place", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "goto", StringArgumentType.getString(ctx, "place"), 0, ""))));
        // come carries an empty target, which executeAgent's blank check drops from the
        // confirmation, giving just "come.".
        b.then(net.minecraft.commands.Commands.literal("come")
                .executes(ctx -> executeAgent(ctx, "come", "", 0, "")));
        // remember stores all the greedy text after it as the target; amount 0 is passed wherever
        // no count applies.
        b.then(net.minecraft.commands.Commands.literal("remember")
                .then(net.minecraft.commands.Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "remember", StringArgumentType.getString(ctx, "name"), 0, ""))));
        // teleport, like goto, sends the place text unparsed; interpreting it is left to the
        // agent.
        b.then(net.minecraft.commands.Commands.literal("teleport")
                .then(net.minecraft.commands.Commands.argument("place", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "teleport", StringArgumentType.getString(ctx, "place"), 0, ""))));
        // find takes the structure name as free text with no suggestions. This differs from the
        // locate and where verbs below, which offer STRUCTURE_SUGGESTIONS and go to the brain
        // rather than the agent.
        b.then(net.minecraft.commands.Commands.literal("find")
                .then(net.minecraft.commands.Commands.argument("structure", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "find", StringArgumentType.getString(ctx, "structure"), 0, ""))));
        // explore limits its distance to 32..512 with a default of 96. A typed 20 fails at parse
        // time instead of being raised to 32.
        b.then(net.minecraft.commands.Commands.literal("explore")
                .executes(ctx -> executeAgent(ctx, "explore", "", 96, ""))
                .then(net.minecraft.commands.Commands.argument("distance", IntegerArgumentType.integer(32, 512))
                        .executes(ctx -> executeAgent(ctx, "explore", "",
                                IntegerArgumentType.getInteger(ctx, "distance"), ""))));
        // loot and deposit take no argument, so their amounts of 24 and 32 are fixed and cannot be
        // changed from chat.
        b.then(net.minecraft.commands.Commands.literal("loot")
                .executes(ctx -> executeAgent(ctx, "loot", "", 24, "")));
        b.then(net.minecraft.commands.Commands.literal("deposit")
                .executes(ctx -> executeAgent(ctx, "deposit", "", 32, "")));
        // portal passes no target and no amount; everything it does is decided by the agent.
        b.then(net.minecraft.commands.Commands.literal("portal")
                .executes(ctx -> executeAgent(ctx, "portal", "", 0, "")));
        // craft defaults to one item and smelt to eight, and neither lets the count be typed. Both
        // treat the rest of the line as the item, so '/hp craft iron pickaxe' sends the target
        // "iron pickaxe".
        b.then(net.minecraft.commands.Commands.literal("craft")
                .then(net.minecraft.commands.Commands.argument("item", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "craft", StringArgumentType.getString(ctx, "item"), 1, ""))));
        b.then(net.minecraft.commands.Commands.literal("smelt")
                .then(net.minecraft.commands.Commands.argument("item", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "smelt", StringArgumentType.getString(ctx, "item"), 8, ""))));
        // guard and patrol share a 10..1800 seconds range and a 300-second default; the seconds
        // travel as the directive amount.
        b.then(net.minecraft.commands.Commands.literal("guard")
                .executes(ctx -> executeAgent(ctx, "guard", "", 300, ""))
                .then(net.minecraft.commands.Commands.argument("seconds", IntegerArgumentType.integer(10, 1800))
                        .executes(ctx -> executeAgent(ctx, "guard", "", IntegerArgumentType.getInteger(ctx, "seconds"), ""))));
        b.then(net.minecraft.commands.Commands.literal("patrol")
                .executes(ctx -> executeAgent(ctx, "patrol", "", 300, ""))
                .then(net.minecraft.commands.Commands.argument("seconds", IntegerArgumentType.integer(10, 1800))
                        .executes(ctx -> executeAgent(ctx, "patrol", "", IntegerArgumentType.getInteger(ctx, "seconds"), ""))));
        // StringArgumentType.word() stops at the first space, and suggestions are only hints. Any
        // single word, such as "chaos", still reaches the agent as the autonomy target.
        b.then(net.minecraft.commands.Commands.literal("autonomy")
                .then(net.minecraft.commands.Commands.argument("mode", StringArgumentType.word())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                new String[]{"off", "companion", "partner", "free"}, sb))
                        .executes(ctx -> executeAgent(ctx, "autonomy", StringArgumentType.getString(ctx, "mode"), 0, ""))));
        // Spell directive with a free-text spell name.
        b.then(net.minecraft.commands.Commands.literal("spell")
                .then(net.minecraft.commands.Commands.argument("spell", StringArgumentType.greedyString())
                        .executes(ctx -> executeAgent(ctx, "spell", StringArgumentType.getString(ctx, "spell"), 0, ""))));
        // eat and equip carry neither target nor amount.
        b.then(net.minecraft.commands.Commands.literal("eat")
                .executes(ctx -> executeAgent(ctx, "eat", "", 0, "")));
        b.then(net.minecraft.commands.Commands.literal("equip")
                .executes(ctx -> executeAgent(ctx, "equip", "", 0, "")));
        // The player types report, but the directive's action is "status", and the confirmation
        // prints "status." because executeAgent echoes the action string, not the typed literal.
        // This is separate from the top-level status literal, which prints stats through
        // executeStatus.
        b.then(net.minecraft.commands.Commands.literal("report")
                .executes(ctx -> executeAgent(ctx, "status", "", 0, "")));
    }

    /**
     * Registers the brain verbs as explicit literals that turn into a phrase and route
     * through {@link EmilyBrain#handleFreeform}. When {@code freeformChat} is true,
     * {@code /<root> <anything else>} is routed there as well.
     */
    private static void addBrainCommands(com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> b,
                                         boolean freeformChat) {
        // Structure radar: asks where the place is.
        b.then(net.minecraft.commands.Commands.literal("locate")
                .then(net.minecraft.commands.Commands.argument("place", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(STRUCTURE_SUGGESTIONS, sb))
                        .executes(ctx -> executeBrain(ctx, "where is " + StringArgumentType.getString(ctx, "place")))));
        // /hp where <what> — same as locate; "/hp where is village" reads as "where is village".
        // "/hp where am i" and "/hp where are we" are kept whole, for the situation report.
        b.then(net.minecraft.commands.Commands.literal("where")
                .then(net.minecraft.commands.Commands.argument("place", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(STRUCTURE_SUGGESTIONS, sb))
                        .executes(ctx -> executeBrain(ctx, "where " + StringArgumentType.getString(ctx, "place").replaceFirst("^(?i)(?!am i\\b|are we\\b)((is|are)\\s+)?", "is ")))));
        // Wiki and guide are one command under two names. Bare, they send "help"; with a topic,
        // the topic text goes to the brain unchanged. In the where rewrite just above, "village"
        // becomes "is village" and "is village" stays as it is. "are the bosses" becomes "is the
        // bosses", and "island" becomes "is island" because a space must follow "is". "am i" and
        // "are we" are left whole because the lookahead fails at position 0.
        b.then(net.minecraft.commands.Commands.literal("wiki")
                .executes(ctx -> executeBrain(ctx, "help"))
                .then(net.minecraft.commands.Commands.argument("topic", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(WIKI_SUGGESTIONS, sb))
                        .executes(ctx -> executeBrain(ctx, StringArgumentType.getString(ctx, "topic")))));
        b.then(net.minecraft.commands.Commands.literal("guide")
                .executes(ctx -> executeBrain(ctx, "help"))
                .then(net.minecraft.commands.Commands.argument("topic", StringArgumentType.greedyString())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(WIKI_SUGGESTIONS, sb))
                        .executes(ctx -> executeBrain(ctx, StringArgumentType.getString(ctx, "topic")))));
        // inspect sends a fixed phrase; what "this" refers to is worked out by the brain from the
        // player's situation.
        b.then(net.minecraft.commands.Commands.literal("inspect")
                .executes(ctx -> executeBrain(ctx, "what is this")));
        // next sends the same phrase as a bare '/hp', but through executeBrain, so this form
        // echoes the line into chat first.
        b.then(net.minecraft.commands.Commands.literal("next")
                .executes(ctx -> executeBrain(ctx, "what should i do next")));
        // recipe only prefixes the item, so '/hp recipe torch' becomes "how do i craft torch".
        b.then(net.minecraft.commands.Commands.literal("recipe")
                .then(net.minecraft.commands.Commands.argument("item", StringArgumentType.greedyString())
                        .executes(ctx -> executeBrain(ctx, "how do i craft " + StringArgumentType.getString(ctx, "item")))));
        // fact picks its phrase by whether a topic was given: bare sends "tell me a fact", and
        // '/hp fact ignis' sends "tell me about ignis".
        b.then(net.minecraft.commands.Commands.literal("fact")
                .executes(ctx -> executeBrain(ctx, "tell me a fact"))
                .then(net.minecraft.commands.Commands.argument("topic", StringArgumentType.greedyString())
                        .executes(ctx -> executeBrain(ctx, "tell me about " + StringArgumentType.getString(ctx, "topic")))));
        // lookup prefixes "look up " to the topic; no lookup is done in this class.
        b.then(net.minecraft.commands.Commands.literal("lookup")
                .then(net.minecraft.commands.Commands.argument("topic", StringArgumentType.greedyString())
                        .executes(ctx -> executeBrain(ctx, "look up " + StringArgumentType.getString(ctx, "topic")))));
        // calc passes the expression as text inside "calculate ..."; nothing is evaluated here.
        b.then(net.minecraft.commands.Commands.literal("calc")
                .then(net.minecraft.commands.Commands.argument("expression", StringArgumentType.greedyString())
                        .executes(ctx -> executeBrain(ctx, "calculate " + StringArgumentType.getString(ctx, "expression")))));
        // ask and say pass the question unchanged, exactly like the catch-all, but as literals
        // they also work under the blighted root.
        b.then(net.minecraft.commands.Commands.literal("ask")
                .then(net.minecraft.commands.Commands.argument("question", StringArgumentType.greedyString())
                        .executes(ctx -> executeBrain(ctx, StringArgumentType.getString(ctx, "question")))));
        b.then(net.minecraft.commands.Commands.literal("say")
                .then(net.minecraft.commands.Commands.argument("question", StringArgumentType.greedyString())
                        .executes(ctx -> executeBrain(ctx, StringArgumentType.getString(ctx, "question")))));
        // Free-form conversational entry point for the roots that allow it.
        if (freeformChat) {
            // Added only for free-form roots. As an argument node it sits beside the literals and
            // catches every first word they don't claim.
            b.then(net.minecraft.commands.Commands.argument("message", StringArgumentType.greedyString())
                    .executes(ctx -> executeBrain(ctx, StringArgumentType.getString(ctx, "message"))));
        }
    }

    /** Sends {@code text} through EmilyBrain as free-form chat — shared by every brain literal. */
    private static int executeBrain(CommandContext<CommandSourceStack> ctx, String text) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException for non-player sources such as the
        // console or a command block, and Brigadier reports it as a command error. None of these
        // executors can run without a player.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity companion = HelperManager.find(player);
        // Only the brain paths word this failure as "unsummoned" and point at the Dream Charm; the
        // other executors say there is no companion yet.
        if (companion == null) {
            ctx.getSource().sendFailure(Component.literal("Your companion is currently unsummoned. Right-click your Dream Charm or use /helper summon."));
            return 0;
        }
        // Echo the slashed message so the conversation reads like chat.
        String who = companion.getName().getString();
        // Sent only to the invoking player, not broadcast. It shows a gray "<Player -> Companion>
        // " followed by the text in white, echoing the already-built phrase, e.g. "how do i craft
        // torch" for '/hp recipe torch'.
        player.sendSystemMessage(Component.literal("<" + player.getName().getString() + " -> " + who + "> ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(Component.literal(text).withStyle(net.minecraft.ChatFormatting.WHITE)));
        // The echo is sent before the hand-off so the player's line appears in chat ahead of any
        // reply that handleFreeform produces.
        EmilyBrain.handleFreeform(player, companion, text);
        return 1;
    }

    /**
     * Runs for a bare root command. It asks the brain the same "what should i do next" question as
     * the next verb but skips the echo, so only the reply is shown.
     */
    private static int executeQuickHub(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity companion = HelperManager.find(player);
        if (companion == null) {
            ctx.getSource().sendFailure(Component.literal("Your companion is currently unsummoned. Right-click your Dream Charm or use /helper summon."));
            return 0;
        }
        EmilyBrain.handleFreeform(player, companion, "what should i do next");
        return 1;
    }

    /** Hands a directive to the companion's agent and confirms in chat. */
    private static int executeAgent(CommandContext<CommandSourceStack> ctx, String action, String target, int amount, String notes)
            throws CommandSyntaxException {
        // The lookup and null check come first, so a missing companion never causes a directive to
        // be built.
        HelperEntity helper = HelperManager.find(ctx.getSource().getPlayerOrException());
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        // A new directive is assigned on every call; how a task that is already running is treated
        // is up to the agent's assign. The four values come straight from the registering lambda,
        // e.g. '/hp chop 64' gives ("chop", "logs", 64, "").
        helper.agent().assign(new com.ellato.helper.agent.EmilyDirective(action, target, amount, notes));
        // The confirmation echoes action and target with a trailing period, e.g. "mine iron ore."
        // or "portal.". A null or blank target is omitted so no stray space appears. The false
        // flag keeps the message from being broadcast to operators.
        ctx.getSource().sendSuccess(() -> Component.literal("§7[Emily] §f" + action
                        + (target == null || target.isBlank() ? "" : " " + target) + ".")
                .withStyle(net.minecraft.ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Sets a stance by name. The word is upper-cased with Locale.ROOT before Stance.valueOf, so
     * "aggressive" becomes AGGRESSIVE even on a server whose default locale would change the
     * letter i, as a Turkish locale does.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildStanceArgument() {
        return net.minecraft.commands.Commands.literal("stance")
                .then(net.minecraft.commands.Commands.argument("mode", StringArgumentType.word())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(new String[]{"follow", "stay", "aggressive"}, sb))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            HelperEntity helper = HelperManager.find(player);
                            if (helper == null) {
                                ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
                                return 0;
                            }
                            String raw = StringArgumentType.getString(ctx, "mode").toUpperCase(Locale.ROOT);
                            HelperEntity.Stance stance;
                            try {
                                // valueOf throws IllegalArgumentException for any text that isn't
                                // a Stance constant name, e.g. "guard". That is turned into a
                                // failure message and a return of 0 instead of an uncaught error.
                                stance = HelperEntity.Stance.valueOf(raw);
                            } catch (IllegalArgumentException ex) {
                                ctx.getSource().sendFailure(Component.literal("Stance must be follow, stay or aggressive."));
                                return 0;
                            }
                            // The running task is aborted before the stance changes. Like the
                            // follow, stay and aggressive shortcuts it passes true, whereas stop
                            // passes false.
                            helper.agent().abortTask(true);
                            helper.setStance(stance);
                            // The translation key is derived from the stance name, e.g. STAY gives
                            // "message.blighted_helper.helper_stance.stay". Every Stance constant
                            // reachable here therefore needs a matching language entry.
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "message.blighted_helper.helper_stance." + stance.name().toLowerCase(Locale.ROOT),
                                    helper.getDisplayName()), false);
                            return 1;
                        }));
    }

    /**
     * With no argument, tactic reports the current tactic; with one, it sets it. Suggestions are
     * built from CombatTactic.values() at suggestion time and lower-cased, so a new enum constant
     * is offered automatically.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildTacticArgument() {
        return net.minecraft.commands.Commands.literal("tactic")
                .executes(HelperCommands::executeGetTactic)
                .then(net.minecraft.commands.Commands.argument("tactic", StringArgumentType.word())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(HelperEntity.CombatTactic.values()).map(t -> t.name().toLowerCase(Locale.ROOT)), sb))
                        .executes(ctx -> executeSetTactic(ctx, StringArgumentType.getString(ctx, "tactic"))));
    }

    /**
     * Identical to buildTacticArgument except for the literal, making focus an alias. The argument
     * is still named "tactic", and executeSetTactic reads that text.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildFocusArgument() {
        return net.minecraft.commands.Commands.literal("focus")
                .executes(HelperCommands::executeGetTactic)
                .then(net.minecraft.commands.Commands.argument("tactic", StringArgumentType.word())
                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(HelperEntity.CombatTactic.values()).map(t -> t.name().toLowerCase(Locale.ROOT)), sb))
                        .executes(ctx -> executeSetTactic(ctx, StringArgumentType.getString(ctx, "tactic"))));
    }

    /**
     * Reports the companion's tactic together with a weapon kind derived from both hands; nothing
     * is changed. In the message, § code 6 is gold, b is aqua and r resets formatting.
     */
    private static int executeGetTactic(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        HelperEntity.CombatTactic tactic = helper.getCombatTactic();
        // WeaponKind.of receives both the main-hand and off-hand items, so the reported kind can
        // depend on the off hand too.
        WeaponKind currentWeapon = WeaponKind.of(helper.getMainHandItem(), helper.getOffhandItem());
        ctx.getSource().sendSuccess(() -> Component.literal("\u2694 " + helper.getName().getString()
                + "'s combat tactic is set to: \u00A76" + tactic.name() + "\u00A7r"
                + " (Equipped weapon: \u00A7b" + currentWeapon.name() + "\u00A7r)"), false);
        return 1;
    }

    /**
     * The raw text is not checked here. CombatTactic.fromString decides how unknown text maps, and
     * whatever constant it returns is applied and confirmed.
     */
    private static int executeSetTactic(CommandContext<CommandSourceStack> ctx, String raw) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        HelperEntity.CombatTactic tactic = HelperEntity.CombatTactic.fromString(raw);
        helper.setCombatTactic(tactic);
        // A switch expression over an enum with no default must cover every constant to compile.
        // Adding a CombatTactic constant therefore forces a new description line here.
        String detail = switch (tactic) {
            case MELEE -> "100% Melee Focus! Will aggressively rush enemies and strike with equipped weapon combos.";
            case MAGIC -> "Spellcaster Focus! Will maintain distance, kite enemies, and cast spells.";
            case HYBRID -> "Battlemage Focus! Will weave ranged spells while advancing and slash in melee.";
            case AUTO -> "Adaptive Focus! Uses melee combos when holding melee weapons, magic when holding a staff/unarmed, or ranged when holding a bow.";
        };
        ctx.getSource().sendSuccess(() -> Component.literal("\u2694 Set " + helper.getName().getString()
                + "'s combat tactic to \u00A76" + tactic.name() + "\u00A7r!\n\u00A77" + detail), false);
        return 1;
    }

    /**
     * The nested "helper" subtree that buildRootCommand attaches under every root. It repeats the
     * stance, tactic and management verbs, but not hold, ceasefire, wait, inv, xp, level or anim,
     * nor any agent or brain verb. Being public, it can also be registered elsewhere as a tree of
     * its own.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("helper")
                .then(Commands.literal("summon").executes(HelperCommands::executeSummon))
                .then(Commands.literal("unsummon").executes(HelperCommands::executeUnsummon))
                .then(Commands.literal("dismiss").executes(HelperCommands::executeUnsummon))
                .then(Commands.literal("stop").executes(HelperCommands::executeStop)) // cancels attacks and tasks, holds fire
                .then(Commands.literal("follow").executes(HelperCommands::executeFollow))
                .then(Commands.literal("stay").executes(HelperCommands::executeStay))
                .then(Commands.literal("aggressive").executes(HelperCommands::executeAggressive))
                .then(buildStanceArgument())
                .then(buildTacticArgument())
                .then(buildFocusArgument())
                .then(Commands.literal("inventory").executes(HelperCommands::executeInventory))
                .then(Commands.literal("status").executes(HelperCommands::executeStatus))
                .then(Commands.literal("choose").executes(HelperCommands::executeChoose))
                .then(Commands.literal("starter").executes(HelperCommands::executeChoose))
                .then(Commands.literal("resetcooldown").executes(HelperCommands::executeResetCooldown))
                .then(Commands.literal("reset").executes(HelperCommands::executeResetCooldown))
                .then(Commands.literal("clearspells").executes(HelperCommands::executeClearSpells))
                .then(buildNameArgument())
                .then(Commands.literal("help").executes(HelperCommands::executeHelp));
    }

    /**
     * Shared by stop, hold and ceasefire. It clears targets and aborts any task but keeps the
     * current stance unless that is AGGRESSIVE, which falls back to FOLLOW. A staying companion
     * therefore keeps staying after a ceasefire.
     */
    private static int executeStop(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        // Ceasefire: drop active attacks/targets AND stop any farming/task behaviors.
        helper.stopAttacking();
        // abortTask gets false here, while the stance-setting commands pass true.
        helper.agent().abortTask(false);
        if (helper.getStance() == HelperEntity.Stance.AGGRESSIVE) {
            helper.setStance(HelperEntity.Stance.FOLLOW);
        }
        ctx.getSource().sendSuccess(() -> Component.literal(helper.getName().getString() + " stopped attacking and is holding fire.").withStyle(net.minecraft.ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Order is stance, then stopAttacking, then abortTask(true). executeAggressive below skips
     * stopAttacking, so switching to aggressive keeps any current target.
     */
    private static int executeFollow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        helper.setStance(HelperEntity.Stance.FOLLOW);
        helper.stopAttacking();
        helper.agent().abortTask(true);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.blighted_helper.helper_stance.follow",
                helper.getDisplayName()), false);
        return 1;
    }

    /**
     * Same sequence as executeFollow but with STAY; it also serves the wait alias.
     */
    private static int executeStay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        helper.setStance(HelperEntity.Stance.STAY);
        helper.stopAttacking();
        helper.agent().abortTask(true);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.blighted_helper.helper_stance.stay",
                helper.getDisplayName()), false);
        return 1;
    }

    /**
     * Sets AGGRESSIVE and aborts the task but leaves current targets in place, since an aggressive
     * companion is meant to keep fighting.
     */
    private static int executeAggressive(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) {
            ctx.getSource().sendFailure(Component.literal("You have no companion yet. Use /helper summon."));
            return 0;
        }
        helper.setStance(HelperEntity.Stance.AGGRESSIVE);
        helper.agent().abortTask(true); // cancels the current task
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.blighted_helper.helper_stance.aggressive",
                helper.getDisplayName()), false);
        return 1;
    }

    /**
     * Checks the config switch before touching HelperManager, so no one, operators included, can
     * summon while it is off. summonOrRecall returns the translation key for the success message.
     * The companion is looked up again afterwards only to fill in the name.
     */
    private static int executeSummon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!HelperConfig.enabled()) {
            ctx.getSource().sendFailure(Component.literal("The companion is switched off in config."));
            return 0;
        }
        String messageKey = HelperManager.summonOrRecall(player);
        // A null key means the summon or recall did not go through; this command then returns 0
        // without adding a message of its own.
        if (messageKey == null) return 0;
        HelperEntity summoned = HelperManager.find(player);
        // The name is resolved once, outside the lambda. If find still returns null after the
        // call, HelperConfig.name() fills the slot.
        net.minecraft.network.chat.MutableComponent nameArg = Component.literal(summoned != null ? summoned.getName().getString() : HelperConfig.name());
        ctx.getSource().sendSuccess(() -> Component.translatable(messageKey, nameArg), false);
        return 1;
    }

    /**
     * Opens the companion's menu only when the companion exists and is near. distanceToSqr is
     * compared with 10 * 10 = 100, which avoids a square root: at 9.9 blocks the squared distance
     * is about 98 and passes, at 10.1 it is about 102 and fails. A missing companion gets the same
     * distance message.
     */
    private static int executeInventory(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        // The inventory only opens while the companion is within 10 blocks.
        if (helper == null || helper.distanceToSqr(player) > 10 * 10) {
            ctx.getSource().sendFailure(Component.literal("Your companion must be within 10 blocks."));
            return 0;
        }
        com.ellato.helper.menu.HelperMenu.open(player, helper);
        return 1;
    }

    /** Opens the companion starter screen for the player. */
    private static int executeChoose(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only the config switch gates the starter screen; no companion has to exist, so a new
        // player can choose one here.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!HelperConfig.enabled()) {
            ctx.getSource().sendFailure(Component.literal("The companion is switched off in config."));
            return 0;
        }
        HelperManager.openStarterScreenForPlayer(player);
        return 1;
    }

    /** Resets both companion summon and starter-selection cooldowns for the invoking player. */
    private static int executeResetCooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player is resolved before the permission check, so a console source fails in
        // getPlayerOrException rather than with the permission message. The check sits inside the
        // executor instead of a requires clause, so reset and resetcooldown still show in
        // completion for everyone and only fail when run.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!ctx.getSource().hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            ctx.getSource().sendFailure(Component.literal("You do not have permission to reset companion cooldowns."));
            return 0;
        }
        // Cooldowns are reset for the invoking player only; other players are not affected.
        HelperManager.resetAllCooldowns(player);
        ctx.getSource().sendSuccess(() -> Component.literal("\u2726 Companion summon and selection cooldowns have been reset.")
                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
        return 1;
    }

    /** Resets the innate spell levels of the active companion and of every stored companion to 0. */
    private static int executeClearSpells(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Zeros the three innate spell levels in two places. The first is the live companion,
        // which is then saved through HelperManager. The second is every stored record under the
        // player's "BlightedHelpers" persistent data.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        com.ellato.helper.HelperEntity active = HelperManager.find(player);
        if (active != null) {
            active.setFireSpellLevel(0);
            active.setHolySpellLevel(0);
            active.setJesterSpellLevel(0);
            HelperManager.saveHelperState(player, active);
        }
        
        // Clean up cached companion entity data in storage
        CompoundTag pd = player.getPersistentData();
        // getCompound returns a fresh empty tag when the key is missing, so a player with no
        // stored companions simply skips the loop. When the key exists it returns the stored tag
        // itself, so the putInt calls below edit persistent data in place and no write-back is
        // needed.
        CompoundTag all = pd.getCompound("BlightedHelpers");
        for (String key : all.getAllKeys()) {
            CompoundTag data = all.getCompound(key);
            // Records without "entityTag" are left as they are. In the others the three level keys
            // are set to 0, and putInt creates them if they were absent.
            if (data.contains("entityTag")) {
                CompoundTag entityTag = data.getCompound("entityTag");
                entityTag.putInt("HelperFireSpellLvl", 0);
                entityTag.putInt("HelperHolySpellLvl", 0);
                entityTag.putInt("HelperJesterSpellLvl", 0);
            }
        }
        
        // The success message is sent whether or not any companion, live or stored, was found.
        ctx.getSource().sendSuccess(() -> Component.literal("\u2726 All companion innate learned spells cleared (level 0). Companions now start with 0 spells.")
                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Returns HelperManager.unsummon's boolean as 1 or 0 and sends no message of its own; any
     * feedback comes from HelperManager.
     */
    private static int executeUnsummon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!HelperConfig.enabled()) {
            ctx.getSource().sendFailure(Component.literal("The companion is switched off in config."));
            return 0;
        }
        return HelperManager.unsummon(player) ? 1 : 0;
    }

    /**
     * Prints one status line. It is the only executor that treats a missing companion as success,
     * returning 1, so '/hp status' never reports a command failure.
     */
    private static int executeStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        HelperEntity helper = HelperManager.find(ctx.getSource().getPlayerOrException());
        if (helper == null) {
            ctx.getSource().sendSuccess(() -> Component.literal("You have no companion yet."), false);
            return 1;
        }
        float hp = helper.getHealth();
        float maxHp = helper.getMaxHealth();
        float dmg = (float) helper.getAttributeValue(Attributes.ATTACK_DAMAGE);
        float scale = helper.getScale();
        int level = helper.getLevel();
        int xp = helper.getXp();
        int xpNeeded = helper.getXpForNextLevel();
        // Locale.ROOT keeps the decimal point a dot. For example, health 17.6 of 20 prints "18/20
        // HP", damage 7.26 prints "7.3 ATK", and scale 1.0 prints "1.00x". At level 50 or above
        // the XP part reads MAX instead of e.g. "120/450 XP", matching the level command's 1..50
        // range. A downed companion gets a kneeling tag after its stance.
        String text = String.format(Locale.ROOT,
                "§6%s§r: Level §e%d§r (%s), ❤ §c%.0f/%.0f HP§r, ⚔ §6%.1f ATK§r, Size §b%.2fx§r, stance §a%s§r%s, tactic §6%s§r, at %s\n"
                + "§7Activity: §f%s§7 | Autonomy: §f%s",
                helper.getName().getString(),
                level,
                level >= 50 ? "MAX" : (xp + "/" + xpNeeded + " XP"),
                hp, maxHp,
                dmg,
                scale,
                helper.getStance().name().toLowerCase(Locale.ROOT),
                helper.isDowned() ? " (§4kneeling§r)" : "",
                helper.getCombatTactic().name().toLowerCase(Locale.ROOT),
                helper.blockPosition().toShortString(),
                helper.getTaskLabel(),
                helper.agent().autonomy().name().toLowerCase(Locale.ROOT));
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /** /helper xp <amount> — grants experience to the companion. */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildXpArgument() {
        // Operator-only through requires, so players below LEVEL_GAMEMASTERS can neither see nor
        // run it. The amount is limited to 1..100000 by the argument type. It is registered only
        // on the root trees, not inside build().
        return Commands.literal("xp")
                .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("amount", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 100000))
                        .executes(ctx -> {
                            HelperEntity helper = HelperManager.find(ctx.getSource().getPlayerOrException());
                            if (helper == null) {
                                ctx.getSource().sendFailure(Component.literal("Your companion must be summoned first."));
                                return 0;
                            }
                            int amt = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "amount");
                            
                            // Experience goes through HelperLeveling.addExperience, which handles
                            // any resulting level-ups. The confirmation reads getLevel()
                            // afterwards, so it shows the level after the grant.
                            com.ellato.helper.HelperLeveling.addExperience(helper, amt, false);
                            
                            ctx.getSource().sendSuccess(() -> Component.literal("✦ Granted §e" + amt + " XP§r to " + helper.getName().getString() + " (Level " + helper.getLevel() + ")!"), false);
                            return 1;
                        }));
    }

    /**
     * Renames the active companion. The greedy argument takes the whole rest of the line, so names
     * may contain spaces.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildNameArgument() {
        return Commands.literal("name")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            HelperEntity helper = HelperManager.find(player);
                            if (helper == null) {
                                ctx.getSource().sendFailure(Component.literal("Your companion must be summoned first."));
                                return 0;
                            }
                            String newName = StringArgumentType.getString(ctx, "name").trim();
                            // The name is trimmed before the check: "   " counts as empty and "
                            // Nova  " becomes "Nova". Anything longer than 32 characters after
                            // trimming is rejected.
                            if (newName.isEmpty() || newName.length() > 32) {
                                ctx.getSource().sendFailure(Component.literal("Choose a name between 1 and 32 characters."));
                                return 0;
                            }
                            helper.setCustomName(Component.literal(newName));
                            // The new name is saved through HelperManager right after it is set,
                            // not left only on the live entity.
                            HelperManager.saveHelperState(player, helper);
                            ctx.getSource().sendSuccess(() -> Component.literal("✦ Her name is now §e" + newName + "§r. Say \"" + newName + ", mine iron\" or \"" + newName + ", follow me\" to give orders."), false);
                            return 1;
                        }));
    }

    /** /helper level <n> — instantly sets the companion to level n. */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildLevelArgument() {
        // Operator-only like xp. The level is set directly and XP is cleared to 0, then onLevelUp
        // runs with the old and new levels even when the new level is lower. Its last flag is true
        // for multiples of 5: going from 12 to 20 passes true, from 12 to 13 false.
        return Commands.literal("level")
                .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("level", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 50))
                        .executes(ctx -> {
                            HelperEntity helper = HelperManager.find(ctx.getSource().getPlayerOrException());
                            if (helper == null) {
                                ctx.getSource().sendFailure(Component.literal("Your companion must be summoned first."));
                                return 0;
                            }
                            int to = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "level");
                            int oldLevel = helper.getLevel();
                            helper.setLevel(to);
                            helper.setXp(0);
                            com.ellato.helper.HelperLeveling.onLevelUp(helper, oldLevel, to, to % 5 == 0);
                            ctx.getSource().sendSuccess(() -> Component.literal("✦ Set " + helper.getName().getString() + " to §eLevel " + to + "§r!"), false);
                            return 1;
                        }));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Animation system test commands
    // ─────────────────────────────────────────────────────────────────────────

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildAnimArgument() {
        // Test commands that fire companion animations directly. Omitted arguments get defaults:
        // swing and idle use variant -1, and cast uses 20 ticks, variant 0 and an empty school.
        // Each level of the chain has its own executes, so any prefix runs. Cast's optional
        // arguments are positional, so giving a school means typing ticks and variant first.
        return Commands.literal("anim")
                // /hp anim swing <kind> [variant]
                .then(Commands.literal("swing")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                        java.util.Arrays.stream(WeaponKind.values())
                                                .map(k -> k.name().toLowerCase(Locale.ROOT)), sb))
                                .executes(ctx -> executeAnimSwing(ctx, StringArgumentType.getString(ctx, "kind"), -1))
                                .then(Commands.argument("variant", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 10))
                                        .executes(ctx -> executeAnimSwing(ctx,
                                                StringArgumentType.getString(ctx, "kind"),
                                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "variant"))))))
                // /hp anim cast <style> [ticks] [variant] [school]
                .then(Commands.literal("cast")
                        .then(Commands.argument("style", StringArgumentType.word())
                                .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                        new String[]{"point","charge","overhead","slam","channel","shield"}, sb))
                                .executes(ctx -> executeAnimCast(ctx, StringArgumentType.getString(ctx, "style"), 20, 0, ""))
                                .then(Commands.argument("ticks", com.mojang.brigadier.arguments.IntegerArgumentType.integer(6, 120))
                                        .executes(ctx -> executeAnimCast(ctx,
                                                StringArgumentType.getString(ctx, "style"),
                                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "ticks"), 0, ""))
                                        .then(Commands.argument("variant", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 5))
                                                .executes(ctx -> executeAnimCast(ctx,
                                                        StringArgumentType.getString(ctx, "style"),
                                                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "ticks"),
                                                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "variant"), ""))
                                                .then(Commands.argument("school", StringArgumentType.word())
                                                        .suggests((ctx, sb) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                                                java.util.Arrays.stream(SpellSchool.values())
                                                                        .filter(s -> s != SpellSchool.NONE)
                                                                        .map(s -> s.name), sb))
                                                        .executes(ctx -> executeAnimCast(ctx,
                                                                StringArgumentType.getString(ctx, "style"),
                                                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "ticks"),
                                                                com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "variant"),
                                                                StringArgumentType.getString(ctx, "school"))))))))
                // /hp anim idle [variant]
                .then(Commands.literal("idle")
                        .executes(ctx -> executeAnimIdle(ctx, -1))
                        .then(Commands.argument("variant", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 7))
                                .executes(ctx -> executeAnimIdle(ctx,
                                        com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "variant")))));
    }

    private static int executeAnimSwing(CommandContext<CommandSourceStack> ctx,
                                         String kindName, int variant) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) { ctx.getSource().sendFailure(Component.literal("Your companion must be summoned first.")); return 0; }
        WeaponKind kind;
        // Unknown kinds fall back to SWORD instead of failing, so a typo still plays an animation,
        // and the confirmation then shows SWORD.
        try { kind = WeaponKind.valueOf(kindName.toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException e) { kind = WeaponKind.SWORD; }
        helper.triggerCustomSwingAnim(kind, variant);
        // kind is assigned in both the try and the catch, so it isn't effectively final; this
        // final copy is what the message lambda captures.
        final WeaponKind k = kind;
        // A variant of -1 means none was typed and is shown as "auto".
        ctx.getSource().sendSuccess(() -> Component.literal("⚔ Triggered swing: " + k.name() + " (variant " + (variant >= 0 ? variant : "auto") + ")"), false);
        return 1;
    }

    private static int executeAnimCast(CommandContext<CommandSourceStack> ctx,
                                        String style, int ticks, int variant, String schoolName) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) { ctx.getSource().sendFailure(Component.literal("Your companion must be summoned first.")); return 0; }
        
        // Cast style ids: 1 point, 2 charge, 3 overhead, 4 slam, 5 channel, 6 shield; unknown falls back to charge.
        int styleId;
        switch (style.toLowerCase(java.util.Locale.ROOT)) {
            case "point" -> styleId = 1;
            case "charge" -> styleId = 2;
            case "overhead" -> styleId = 3;
            case "slam" -> styleId = 4;
            case "channel" -> styleId = 5;
            case "shield" -> styleId = 6;
            default -> styleId = 2;
        }
        
        // SpellSchool.fromString decides how the typed text maps, and its id is what
        // triggerCastAnim receives.
        SpellSchool school = SpellSchool.fromString(schoolName);
        helper.triggerCastAnim(styleId, ticks, variant, school.id);
        // The message prints the typed style, not the resolved one: "spin" is reported even though
        // charge plays. The school appears only when it resolved to something other than NONE.
        ctx.getSource().sendSuccess(() -> Component.literal("✨ Triggered cast: " + style + " (" + ticks + " ticks, variant " + variant + (school != SpellSchool.NONE ? ", school: " + school.name : "") + ")"), false);
        return 1;
    }

    /**
     * Plays an idle flourish. Typed variants may be 0..7, but the automatic pick uses
     * getGameTime() % 5, so only 0..4 are ever chosen that way; at game time 1203 the variant is
     * 3.
     */
    private static int executeAnimIdle(CommandContext<CommandSourceStack> ctx, int variant) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        HelperEntity helper = HelperManager.find(player);
        if (helper == null) { ctx.getSource().sendFailure(Component.literal("Your companion must be summoned first.")); return 0; }
        // Use the requested variant, or pick one from the game time; the clients start it at once
        int v = variant >= 0 ? variant : (int)(helper.level().getGameTime() % 5);
        helper.triggerIdleAnim(v);
        ctx.getSource().sendSuccess(() -> Component.literal("🕊 Triggered idle flourish variant: " + v), false);
        return 1;
    }

    /**
     * Sends the help as a heading plus eight lines, each through its own sendSuccess. It never
     * looks up a player or companion, so it also works from the console. It lists a selection of
     * commands, not the full tree.
     */
    private static int executeHelp(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal("=== Companion Commands & Fast Aliases (/hp or /h) ===")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp <anything>")
                .withStyle(net.minecraft.ChatFormatting.AQUA)
                .append(Component.literal(" - Talk to her, ask advice, or give casual orders (e.g. '/hp what is this', '/hp i need iron')")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp locate <place>")
                .withStyle(net.minecraft.ChatFormatting.AQUA)
                .append(Component.literal(" - Live Structure Radar (village, fortress, ignis, maledictus, home, etc.)")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp wiki <topic>")
                .withStyle(net.minecraft.ChatFormatting.AQUA)
                .append(Component.literal(" - Built-in Modpack Guide (healing, temperature, skilltree, dreamblight, bosses, spells)")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp inspect")
                .withStyle(net.minecraft.ChatFormatting.AQUA)
                .append(Component.literal(" - Inspect the item in your hand or the entity you're looking at")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp next")
                .withStyle(net.minecraft.ChatFormatting.AQUA)
                .append(Component.literal(" - Live progression, survival & surroundings advisor")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp choose")
                .withStyle(net.minecraft.ChatFormatting.YELLOW)
                .append(Component.literal(" - Open the companion sanctuary (choose, rename, swap)")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp stop | follow | stay | aggressive")
                .withStyle(net.minecraft.ChatFormatting.YELLOW)
                .append(Component.literal(" - Quick combat stances & ceasefire")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp mine <ore> | chop | loot | explore")
                .withStyle(net.minecraft.ChatFormatting.YELLOW)
                .append(Component.literal(" - Autonomous gathering & scouting tasks")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        ctx.getSource().sendSuccess(() -> Component.literal("/hp summon | inv | status")
                .withStyle(net.minecraft.ChatFormatting.YELLOW)
                .append(Component.literal(" - Recall companion, open backpack/Curios, or check stats")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), false);
        return 1;
    }
}
