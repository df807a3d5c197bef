/*
 * Runs one helper entity's behaviour on the server. Each tick it counts down its cooldowns, sets
 * up per-owner memory and gear now and then, and then does one of two things: it advances the
 * single current task, or, when idle and autonomy is not OFF, it asks EmilyPlanner for a new task.
 * Player commands come in through assign, which maps verb synonyms onto stance or tactic changes,
 * memory writes, teleports, or a new task via startTask. startTask, finishTask and abortTask are
 * the only places the current task changes. decideCooldown sets when the planner may act next, and
 * say drops lines spoken too soon after the last one.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.ai.EmilyBrain;
import com.ellato.helper.network.HelperPayloads;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The autonomous brain of Emily.
 *
 * <p>Actual work is delegated to {@link EmilyTask} implementations; the agent handles
 * task arbitration, interruption, teleport fallbacks and chat feedback.</p>
 */
public final class EmilyAgent {

    private static final Logger LOGGER = LoggerFactory.getLogger("BlightedHelper/Agent");

    /** Coarse behaviour modes. */
    public enum Autonomy {
        OFF(0),           // does nothing until told
        COMPANION(16),
        PARTNER(64),
        FREE(256);

        /** Roaming radius for this mode. */
        private final int radius;
        Autonomy(int radius) { this.radius = radius; }
        public int radius() { return radius; }

        /**
         * Parses a mode word without regard to case. Null, blank or unknown words give PARTNER, so
         * "wander" becomes PARTNER, not OFF.
         */
        public static Autonomy from(String text) {
            if (text == null || text.isBlank()) return PARTNER;
            return switch (text.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "off", "none", "manual" -> OFF;
                case "companion", "close", "near" -> COMPANION;
                case "free", "wild", "independent" -> FREE;
                default -> PARTNER;
            };
        }
    }

    private final HelperEntity helper;
    /**
     * The only active task. Null means idle, and tick then falls through to the planner branch.
     */
    @Nullable private EmilyTask task;
    /**
     * Counts the ticks the current task has actually been ticked. Combat pauses do not count, and
     * it resets to zero on start, finish and abort.
     */
    private int taskTicks;
    /** Ticks until the planner is allowed to create a new self-generated task. */
    private int decideCooldown = 100;
    /**
     * Ticks left before tryTeleport may teleport again. forceTeleport sets this value but never
     * checks it.
     */
    private int teleportCooldown;
    /**
     * Set to 30 by each line that is actually sent. While it is above zero, say returns without
     * sending.
     */
    private int speakCooldown;
    /**
     * Counted in 20-tick steps, not ticks. The first auto-equip comes about 2000 ticks after
     * creation, and later ones every 180 steps, about 3600 ticks.
     */
    private int equipCooldown = 100;
    private Autonomy autonomy = Autonomy.OFF;
    /** Name of the last started task, persisted with the entity. */
    private String lastTaskName = "";
    /**
     * Becomes true once initializeMemory succeeds. Until then, setup is retried every 20 ticks.
     */
    private boolean memoryStarted;

    public EmilyAgent(HelperEntity helper) {
        this.helper = helper;
    }

    public HelperEntity helper() {
        return this.helper;
    }

    @Nullable public EmilyTask task() { return this.task; }
    public Autonomy autonomy() { return this.autonomy; }

    /**
     * Null maps to OFF, unlike Autonomy.from, which maps null to PARTNER. The 40-tick cooldown
     * lets the planner react to the new mode sooner than the usual 100. The profile is only
     * written when an owner id exists.
     */
    public void setAutonomy(Autonomy autonomy) {
        this.autonomy = autonomy == null ? Autonomy.OFF : autonomy;
        this.decideCooldown = 40;
        if (ownerId() != null) {
            memory().setProfile(ownerId(), "autonomy", this.autonomy.name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    public boolean isBusy() {
        return this.task != null;
    }

    /**
     * Treats any task except "return" as roaming, unlike tick, which asks task.roaming(). Example:
     * the owner has 7 of 20 health (under 8) and is 70 blocks away (4900 > 4096 squared), so this
     * returns false. With no owner online it returns true.
     */
    public boolean isRoaming() {
        if (this.task == null) return false;
        if (this.task.name().equals("return")) return false;
        // Not roaming if the owner is badly injured and far away.
        ServerPlayer owner = this.helper.getOwner();
        if (owner == null) return true;
        if (owner.getHealth() < owner.getMaxHealth() * 0.4F
                && this.helper.distanceToSqr(owner) > 64 * 64) {
            return false;
        }
        return true;
    }

    @Nullable
    public UUID ownerId() {
        return this.helper.getOwnerId();
    }

    /**
     * Throws on the client. Most callers wrap this in try/catch, but resolvePlace, resolveHome,
     * setAutonomy and the "remember" command call it directly.
     */
    public EmilyMemory memory() {
        if (this.helper.level() instanceof ServerLevel serverLevel) {
            return EmilyMemory.get(serverLevel);
        }
        throw new IllegalStateException("Emily's memory is server-side only");
    }

    /** Called once per tick by the entity. */
    public void tick() {
        // Everything below reads or changes server-only state, so client copies and removed
        // entities do nothing.
        if (this.helper.level().isClientSide || this.helper.isRemoved()) {
            return;
        }
        // Both cooldowns are counted down before any early return, so they keep running while
        // downed or in combat.
        if (this.speakCooldown > 0) this.speakCooldown--;
        if (this.teleportCooldown > 0) this.teleportCooldown--;

        // Periodic gear and self-care.
        if (this.helper.tickCount % 20 == 0) {
            if (!this.memoryStarted && initializeMemory()) {
                this.memoryStarted = true;
            }
            this.equipCooldown--;
            if (this.equipCooldown <= 0) {
                this.equipCooldown = 180;
                // Only re-equips when idle or running a guard, patrol, return or travel task. The
                // cooldown still resets to 180 otherwise, so a busy helper waits the full interval
                // before the next check.
                if (this.task == null || this.task.name().equals("guard") || this.task.name().equals("patrol")
                        || this.task.name().equals("return") || this.task.name().equals("travel")) {
                    EmilyGear.autoEquip(this.helper);
                }
            }
            // Nested inside the 20-tick block, so this actually fires every 100 ticks. It fires
            // when health is below 55% of max, and tells EmilyGear whether a target is set.
            if (this.helper.getHealth() < this.helper.getMaxHealth() * 0.55F && this.helper.tickCount % 100 == 0) {
                EmilyGear.drinkPotion(this.helper, this.helper.getTarget() != null);
            }
        }

        // Aborts silently on every downed tick, which also keeps pushing decideCooldown back to
        // 100, so neither a task nor the planner runs until the helper recovers.
        if (this.helper.isDowned()) {
            // Downed: drop the current task.
            abortTask(true);
            return;
        }

        if (this.task != null) {
            // Combat pauses the current task.
            if (this.helper.getTarget() != null && this.helper.getTarget().isAlive()) {
                this.helper.setTaskLabel(this.task.label() + " (fighting)");
                return;
            }
            // Bring her back if her owner is badly hurt and she is roaming far away.
            ServerPlayer owner = this.helper.getOwner();
            // Only for tasks that report roaming(). Example: the owner has 8 of 20 health (below
            // 9) and is 40 blocks away (1600 > 1024), so the current task is replaced by a return
            // task. The spoken line may be dropped by speakCooldown.
            if (this.task.roaming() && owner != null
                    && owner.getHealth() < owner.getMaxHealth() * 0.45F
                    && this.helper.distanceToSqr(owner) > 32 * 32) {
                say("You're hurt. I'm coming back!", "worried");
                startTask(new EmilyTasks.ReturnTask(owner));
                return;
            }
            this.taskTicks++;
            EmilyTask.Status status;
            // An exception is treated as FAILED, so the task is finished and cleared instead of
            // throwing again on every tick.
            try {
                status = this.task.tick(this.helper, this);
            } catch (Throwable throwable) {
                LOGGER.warn("Emily task {} failed", this.task.name(), throwable);
                status = EmilyTask.Status.FAILED;
            }
            if (status != EmilyTask.Status.RUNNING) {
                finishTask(status);
            } else if (this.helper.tickCount % 10 == 0) {
                this.helper.setTaskLabel(this.task.label());
            }
            return;
        }

        // Idle: either wait for orders or pursue self-set goals.
        this.helper.setTaskLabel(this.autonomy == Autonomy.OFF ? "resting" : "watching over you");
        if (this.autonomy == Autonomy.OFF) {
            return;
        }
        // Pre-decrement. Starting from 100, the 100th idle tick reaches zero and goes on to plan.
        if (--this.decideCooldown > 0) {
            return;
        }
        // Rerolled to 100–279 ticks whether or not the planner returns a task, so a null choice
        // waits a full interval.
        this.decideCooldown = 100 + this.helper.getRandom().nextInt(180);
        EmilyTask next = EmilyPlanner.choose(this.helper, this);
        if (next != null) {
            startTask(next);
        }
    }

    /**
     * Returns false when the owner is offline, no owner id exists, or memory throws, so tick
     * retries later. Home is only seeded from the owner's respawn point, and base only from the
     * current position when the owner is within 20 blocks. Existing entries are never overwritten.
     */
    private boolean initializeMemory() {
        ServerPlayer owner = this.helper.getOwner();
        if (owner == null || ownerId() == null) {
            return false;
        }
        try {
            EmilyMemory memory = memory();
            if (memory.find(ownerId(), "home") == null && owner.getRespawnPosition() != null) {
                memory.remember(ownerId(), "home", owner.getRespawnDimension(), owner.getRespawnPosition(), "home");
            }
            if (memory.find(ownerId(), "base") == null && this.helper.distanceToSqr(owner) < 20 * 20) {
                memory.remember(ownerId(), "base", this.helper.level().dimension(), this.helper.blockPosition(), "base");
            }
            memory.setProfile(ownerId(), "last_dimension", this.helper.level().dimension().location().toString());
            memory.setProfile(ownerId(), "autonomy", this.autonomy.name().toLowerCase(java.util.Locale.ROOT));
            return true;
        } catch (Throwable throwable) {
            LOGGER.debug("Could not initialize Emily memory", throwable);
            return false;
        }
    }

    /**
     * The old task is stopped before the new one starts, and any exception from its stop is
     * swallowed. lastTaskName is recorded before start runs, so it still changes when start fails.
     * A failed start clears the task and reports once, if speakCooldown allows.
     */
    public void startTask(EmilyTask task) {
        if (task == null) return;
        if (this.task != null) {
            try { this.task.stop(this.helper, this); } catch (Throwable ignored) { }
        }
        this.task = task;
        this.taskTicks = 0;
        this.lastTaskName = task.name();
        this.helper.setTaskLabel(task.label());
        try {
            task.start(this.helper, this);
        } catch (Throwable throwable) {
            LOGGER.warn("Emily task {} could not start", task.name(), throwable);
            this.task = null;
            this.helper.setTaskLabel("idle");
            say("I couldn't get started on that.", "worried");
        }
    }

    /**
     * The fields are cleared before stop is called, so the state is idle even if stop throws. Only
     * DONE is noted as finished; any other non-running status is noted as not finished. Only
     * FAILED gets the worried line; any other status speaks the done line unless the task is
     * quiet. The planner then waits 120–319 ticks, and the helper eats if health is below 65%.
     */
    private void finishTask(EmilyTask.Status status) {
        EmilyTask finished = this.task;
        if (finished == null) return;
        this.task = null;
        this.taskTicks = 0;
        try { finished.stop(this.helper, this); } catch (Throwable ignored) { }
        this.helper.setTaskLabel("idle");
        if (ownerId() != null) {
            try {
                if (status == EmilyTask.Status.DONE) {
                    memory().note(ownerId(), "Finished " + finished.name() + ".");
                } else {
                    memory().note(ownerId(), "Could not finish " + finished.name() + ".");
                }
            } catch (Throwable ignored) { }
        }
        if (status == EmilyTask.Status.FAILED) {
            say("I couldn't finish " + finished.name() + ". I'll try another way later.", "worried");
        } else if (!finished.quietOnDone()) {
            say(doneLine(finished), "cheerful");
        }
        this.decideCooldown = 120 + this.helper.getRandom().nextInt(200);
        if (this.helper.getHealth() < this.helper.getMaxHealth() * 0.65F) {
            EmilyGear.eat(this.helper);
        }
    }

    /**
     * Keyed by task name. Names not listed here get "Done.".
     */
    private static String doneLine(EmilyTask task) {
        return switch (task.name()) {
            case "mine" -> "Mining run finished. Check the bag.";
            case "gather" -> "Gathering done.";
            case "travel" -> "I'm here.";
            case "return" -> "I'm back.";
            case "structure" -> "We made it. This is the place.";
            case "loot" -> "Loot secured.";
            case "deposit" -> "Everything is stored.";
            case "craft" -> "Crafting done.";
            case "smelt" -> "Smelting done.";
            case "portal" -> "The portal is ready.";
            case "guard" -> "All clear.";
            case "patrol" -> "Patrol finished.";
            case "explore" -> "Scouting run complete.";
            default -> "Done.";
        };
    }

    /** Stops whatever she is doing. */
    public void abortTask(boolean silent) {
        if (this.task != null) {
            try { this.task.stop(this.helper, this); } catch (Throwable ignored) { }
            if (!silent) {
                say("Stopping what I was doing.", "calm");
            }
        }
        this.task = null;
        this.taskTicks = 0;
        this.helper.setTaskLabel("idle");
        this.decideCooldown = 100;
    }

    /**
     * Entry point for directed commands. Updates memory where appropriate and
     * starts the matching task.
     */
    public void assign(EmilyDirective directive) {
        if (directive == null || directive.verb().isBlank()) return;
        String verb = directive.verb();
        String subject = directive.target();
        int amount = directive.amount();
        switch (verb) {
            // The abort is silent, so only the single "Stopping." line is spoken.
            case "stop", "halt", "cancel" -> {
                abortTask(true);
                this.helper.stopAttacking();
                say("Stopping.", "calm");
            }
            case "follow" -> {
                abortTask(true);
                this.helper.setStance(HelperEntity.Stance.FOLLOW);
                say("Right behind you.", "cheerful");
            }
            case "stay", "wait", "hold" -> {
                abortTask(true);
                this.helper.setStance(HelperEntity.Stance.STAY);
                say("I'll hold this spot.", "calm");
            }
            case "aggressive" -> {
                abortTask(true);
                this.helper.setStance(HelperEntity.Stance.AGGRESSIVE);
                say("Hunting mode. I'll take the fight to them.", "battle");
            }
            // --- Combat tactic selection ---
            case "melee", "sword", "weapon" -> {
                this.helper.setCombatTactic(HelperEntity.CombatTactic.MELEE);
                say("Focusing on melee combat! I'll close the distance and strike with my weapon.", "battle");
            }
            case "magic", "spells", "caster" -> {
                this.helper.setCombatTactic(HelperEntity.CombatTactic.MAGIC);
                say("Switching to spellcaster focus. I'll maintain distance and sling spells.", "mystic");
            }
            case "hybrid", "battlemage" -> {
                this.helper.setCombatTactic(HelperEntity.CombatTactic.HYBRID);
                say("Hybrid battlemage mode. Spells at range, steel up close!", "battle");
            }
            // The words are checked in order, so a subject like "spellsword" contains "sword" and
            // picks MELEE before "spell" is tested. A blank or unmatched subject sets AUTO.
            case "tactic", "focus" -> {
                String lower = subject.toLowerCase(java.util.Locale.ROOT);
                if (lower.contains("melee") || lower.contains("sword") || lower.contains("spear")) {
                    this.helper.setCombatTactic(HelperEntity.CombatTactic.MELEE);
                    say("Focusing on melee combat!", "battle");
                } else if (lower.contains("magic") || lower.contains("spell")) {
                    this.helper.setCombatTactic(HelperEntity.CombatTactic.MAGIC);
                    say("Focusing on spellcasting!", "mystic");
                } else if (lower.contains("hybrid")) {
                    this.helper.setCombatTactic(HelperEntity.CombatTactic.HYBRID);
                    say("Switched to hybrid tactics!", "battle");
                } else {
                    this.helper.setCombatTactic(HelperEntity.CombatTactic.AUTO);
                    say("Tactics set to auto-adapt to my weapon.", "cheerful");
                }
            }
            case "come", "return" -> {
                ServerPlayer owner = this.helper.getOwner();
                if (owner != null) {
                    startTask(new EmilyTasks.ReturnTask(owner));
                } else {
                    say("I can't find you right now.", "worried");
                }
            }
            // Wood-like subjects become a log gathering task with a default of 32. Anything else
            // goes to the mine task with amount passed through unchanged, even when it is 0.
            case "mine" -> {
                if (subject.equalsIgnoreCase("wood") || subject.equalsIgnoreCase("logs")
                        || subject.equalsIgnoreCase("tree")) {
                    startTask(new EmilyGatherTask("logs", amount > 0 ? amount : 32));
                } else {
                    startTask(new EmilyMineTask(subject.isBlank() ? "any ore" : subject, amount));
                }
            }
            case "chop", "wood" -> startTask(new EmilyGatherTask("logs", amount > 0 ? amount : 32));
            case "gather", "harvest", "collect" -> {
                startTask(new EmilyGatherTask(subject.isBlank() ? "mature crops" : subject, amount));
            }
            // The amount is read as the search radius here, not as a count. It defaults to 24.
            case "loot", "search" -> {
                int radius = amount > 0 ? amount : 24;
                startTask(new EmilyTasks.LootTask(radius, false));
            }
            case "deposit", "store", "unload" -> {
                int radius = amount > 0 ? amount : 32;
                startTask(new EmilyTasks.DepositTask(radius));
            }
            // Passes the extra text and the raw amount straight to the task without defaults.
            case "explore", "scout" -> {
                startTask(new EmilyTasks.ExploreTask(directive.extra(), amount));
            }
            case "find", "locate" -> {
                if (subject.isBlank()) {
                    say("What should I look for?", "worried");
                } else {
                    startTask(new EmilyTasks.StructureTask(subject));
                }
            }
            case "portal", "nether_portal" -> startTask(new EmilyTasks.PortalTask());
            case "craft", "make" -> {
                if (subject.isBlank()) {
                    say("What should I make?", "worried");
                } else {
                    startTask(new EmilyCrafting.CraftTask(subject, amount > 0 ? amount : 1));
                }
            }
            case "smelt", "cook" -> {
                if (subject.isBlank()) {
                    say("What should I smelt?", "worried");
                } else {
                    startTask(new EmilyCrafting.SmeltTask(subject, amount > 0 ? amount : 8));
                }
            }
            case "spell", "cast" -> startTask(new EmilySpells.SpellTask(subject));
            // The amount is in seconds, turned into ticks at 20 per second. The default of 60
            // seconds gives 1200 ticks.
            case "guard", "protect" -> {
                int seconds = amount > 0 ? amount : 60;
                startTask(new EmilyTasks.GuardTask(seconds * 20));
            }
            case "patrol" -> {
                int seconds = amount > 0 ? amount : 60;
                // The patrol radius comes from the directive's extra text. It is clamped by
                // parseRadius.
                startTask(new EmilyTasks.PatrolTask(seconds * 20, parseRadius(directive.extra())));
            }
            // Builds a walking travel task. Places that cannot be resolved get a spoken hint
            // instead of a task.
            case "goto", "travel", "walk", "go" -> {
                Place place = resolvePlace(directive);
                if (place == null) {
                    say("I don't know where that is. Remember it first, or give me coordinates.", "worried");
                } else {
                    startTask(new EmilyTasks.TravelTask(place.pos(), place.dimension(),
                            "going to " + place.name(), true));
                }
            }
            // Uses forceTeleport, which ignores teleportCooldown. A successful teleport is
            // announced only if speakCooldown allows.
            case "teleport", "tp", "warp" -> {
                Place place = resolvePlace(directive);
                if (place == null) {
                    say("I don't know that place yet.", "worried");
                } else if (forceTeleport(place)) {
                    say("Travelling to " + place.name() + ".", "calm");
                }
            }
            case "remember", "save" -> {
                // The name comes from the subject, then the extra text, then "here". Only "home"
                // and "base" get their own type, lowercased. Nothing is saved or said when there
                // is no owner id. The current position and dimension are stored.
                String name = subject.isBlank() ? (directive.extra().isBlank() ? "here" : directive.extra()) : subject;
                String type = name.equalsIgnoreCase("home") || name.equalsIgnoreCase("base")
                        ? name.toLowerCase(java.util.Locale.ROOT) : "place";
                if (ownerId() != null) {
                    EmilyMemory.Waypoint mark = memory().remember(ownerId(), name,
                            this.helper.level().dimension(), this.helper.blockPosition(), type);
                    say("Remembered " + mark.name() + " at " + mark.x() + " " + mark.y() + " " + mark.z() + ".",
                            "cheerful");
                }
            }
            // Looks up "home", then falls back to "base", then to the owner's respawn point.
            case "home" -> {
                Place place = resolveHome();
                if (place == null) {
                    say("I don't know where home is yet. Sleep in a bed or tell me to remember this place as home.",
                            "worried");
                } else {
                    startTask(new EmilyTasks.TravelTask(place.pos(), place.dimension(),
                            "heading home", true));
                }
            }
            case "equip", "gear" -> {
                EmilyGear.autoEquip(this.helper);
                say("Checking my gear. I'll use the best of what we have.", "calm");
            }
            case "eat", "food" -> {
                if (EmilyGear.eat(this.helper)) {
                    say("That hit the spot.", "cheerful");
                } else {
                    say("I don't have any food.", "worried");
                }
            }
            case "status", "report" -> say(statusText(), "calm");
            // A blank subject gives PARTNER, as decided by Autonomy.from.
            case "autonomy", "mode" -> {
                Autonomy mode = Autonomy.from(subject);
                setAutonomy(mode);
                say("Autonomy set to " + mode.name().toLowerCase(java.util.Locale.ROOT) + ".", "calm");
            }
            // The only abort path that speaks its own "Stopping" line.
            case "idle", "rest" -> abortTask(false);
            // Passes the free text on to EmilyBrain. Nothing happens when the owner is offline.
            case "ask" -> {
                ServerPlayer owner = this.helper.getOwner();
                if (owner != null) {
                    EmilyBrain.handleFreeform(owner, this.helper, subject);
                }
            }
            default -> say("I don't know how to '" + verb + "' yet.", "worried");
        }
    }

    /**
     * Reads only the first whitespace-separated token and clamps it to 8–64. "100 blocks" gives
     * 64, "3" gives 8, and blank or non-numeric text gives 16.
     */
    private static int parseRadius(String text) {
        if (text == null || text.isBlank()) return 16;
        try {
            return Math.max(8, Math.min(64, Integer.parseInt(text.trim().split("\\s+")[0])));
        } catch (NumberFormatException e) {
            return 16;
        }
    }

    /**
     * The distance is the rounded square root of the squared distance, so 150 becomes 12. A
     * failing memory lookup just leaves out the count of places.
     */
    public String statusText() {
        StringBuilder builder = new StringBuilder();
        if (this.task != null) {
            builder.append("I'm ").append(this.task.label());
        } else {
            builder.append("I'm ").append(this.autonomy == Autonomy.OFF ? "resting" : "staying close");
        }
        builder.append(". Autonomy: ").append(this.autonomy.name().toLowerCase(java.util.Locale.ROOT)).append('.');
        ServerPlayer owner = this.helper.getOwner();
        if (owner != null) {
            builder.append(" You're ").append(Math.round(Math.sqrt(this.helper.distanceToSqr(owner)))).append(" blocks away.");
        }
        if (ownerId() != null) {
            try {
                int memories = memory().all(ownerId()).size();
                builder.append(" I remember ").append(memories).append(" places.");
            } catch (Throwable ignored) { }
        }
        return builder.toString();
    }

    // -----------------------------------------------------------------------
    // Places & travel
    // -----------------------------------------------------------------------

    public record Place(BlockPos pos, @Nullable ResourceKey<Level> dimension, String name) {
    }

    /** Resolves a directive target to a known or literal place. */
    @Nullable
    private Place resolvePlace(EmilyDirective directive) {
        int[] coords = directive.coordinates();
        if (coords == null) {
            coords = parseCoords(directive.target());
        }
        if (coords != null) {
            return new Place(new BlockPos(coords[0], coords[1], coords[2]),
                    this.helper.level().dimension(), coords[0] + " " + coords[1] + " " + coords[2]);
        }
        String name = directive.target().isBlank() ? directive.extra() : directive.target();
        if (name == null || name.isBlank()) {
            return null;
        }
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (lower.equals("me") || lower.equals("owner") || lower.equals("you")) {
            ServerPlayer owner = this.helper.getOwner();
            return owner == null ? null : new Place(owner.blockPosition(), owner.level().dimension(), "you");
        }
        // If neither home, base nor a respawn point is found, this falls through to the plain
        // waypoint lookup.
        if (lower.equals("home") || lower.equals("base")) {
            Place home = resolveHome(lower);
            if (home != null) return home;
        }
        if (ownerId() == null) {
            return null;
        }
        EmilyMemory.Waypoint saved = memory().find(ownerId(), name);
        if (saved == null) {
            return null;
        }
        return new Place(saved.pos(), dimensionKey(saved.dimension()), saved.name());
    }

    @Nullable
    private Place resolveHome() {
        return resolveHome("home");
    }

    @Nullable
    private Place resolveHome(String name) {
        if (ownerId() != null) {
            EmilyMemory memory = memory();
            EmilyMemory.Waypoint home = memory.find(ownerId(), name);
            if (home == null && !name.equals("base")) {
                home = memory.find(ownerId(), "base");
            }
            if (home != null) {
                return new Place(home.pos(), dimensionKey(home.dimension()), home.name());
            }
        }
        ServerPlayer owner = this.helper.getOwner();
        if (owner != null && owner.getRespawnPosition() != null) {
            return new Place(owner.getRespawnPosition(), owner.getRespawnDimension(), "home");
        }
        return null;
    }

    @Nullable
    private static int[] parseCoords(String text) {
        if (text == null) return null;
        String[] parts = text.replace(',', ' ').trim().split("\\s+");
        if (parts.length < 3) return null;
        try {
            return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An id that cannot be parsed falls back to the overworld instead of failing.
     */
    private static ResourceKey<Level> dimensionKey(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, location);
    }

    /** Returns whether a teleport fallback is currently allowed (cooldown). */
    public boolean canTeleport() {
        return this.teleportCooldown <= 0;
    }

    /** Teleports Emily next to a goal. Cooldowns prevent spamming tp. */
    public boolean tryTeleport(BlockPos pos, @Nullable ResourceKey<Level> dimension, String label) {
        if (this.teleportCooldown > 0) return false;
        boolean done = teleportInternal(pos, dimension);
        if (done) {
            this.teleportCooldown = 200;
            if (ownerId() != null) {
                try { memory().note(ownerId(), "Travelled to " + label + "."); } catch (Throwable ignored) { }
            }
        }
        return done;
    }

    /**
     * Skips the cooldown check, since the player asked for it directly. It sets a shorter 100-tick
     * cooldown that still blocks tryTeleport.
     */
    private boolean forceTeleport(Place place) {
        boolean done = teleportInternal(place.pos(), place.dimension());
        if (done) {
            this.teleportCooldown = 100;
        }
        return done;
    }

    /**
     * A null dimension means the helper's current level. An unknown key makes getLevel return
     * null, which is reported and ends as false.
     */
    private boolean teleportInternal(BlockPos pos, @Nullable ResourceKey<Level> dimension) {
        if (!(this.helper.level() instanceof ServerLevel current)) return false;
        ServerLevel target = dimension == null ? current : current.getServer().getLevel(dimension);
        if (target == null) {
            say("That dimension isn't loaded.", "worried");
            return false;
        }
        return EmilyNav.teleportTo(this.helper, target, pos);
    }

    // -----------------------------------------------------------------------
    // Voice
    // -----------------------------------------------------------------------

    /** Sends a chat line tagged with Emily's style to the owner and nearby players. Respects a short cooldown. */
    public void say(String text, String style) {
        if (text == null || text.isBlank()) return;
        if (this.helper.level().isClientSide) return;
        if (!this.helper.isAlive() || this.helper.isRemoved()) return;
        ServerPlayer owner = this.helper.getOwner();
        if (owner == null) return;
        if (this.helper.distanceToSqr(owner) > 128 * 128) return;
        if (this.speakCooldown > 0) return;
        this.speakCooldown = 30;
        try {
            PacketDistributor.sendToPlayer(owner, new HelperPayloads.AgentSay(text, style == null ? "calm" : style));
            String speaker = this.helper.getVariant().name();
            HelperPayloads.HelperSpeechSync sync = new HelperPayloads.HelperSpeechSync(
                    this.helper.getId(), this.helper.getName().getString(),
                    text, speaker, style == null ? "calm" : style);
            // Broadcast to nearby players.
            if (this.helper.level() instanceof ServerLevel serverLevel) {
                for (ServerPlayer nearby : serverLevel.players()) {
                    if (nearby == owner) continue;
                    if (nearby.distanceToSqr(this.helper) <= 48 * 48) {
                        PacketDistributor.sendToPlayer(nearby, sync);
                    }
                }
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Could not send Emily's line", throwable);
        }
    }

    // -----------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------

    public void save(CompoundTag tag) {
        // Stores the enum ordinal, so reordering the Autonomy constants changes which mode
        // existing saves load as.
        tag.putInt("EmilyAutonomy", this.autonomy.ordinal());
        tag.putString("EmilyLastTask", this.lastTaskName == null ? "" : this.lastTaskName);
    }

    public void load(CompoundTag tag) {
        // An ordinal out of range is ignored, which keeps the current autonomy. lastTaskName is
        // restored only as text; no task is restarted.
        if (tag.contains("EmilyAutonomy")) {
            int ordinal = tag.getInt("EmilyAutonomy");
            Autonomy[] values = Autonomy.values();
            if (ordinal >= 0 && ordinal < values.length) {
                this.autonomy = values[ordinal];
            }
        }
        if (tag.contains("EmilyLastTask")) {
            this.lastTaskName = tag.getString("EmilyLastTask");
        }
    }

    // -----------------------------------------------------------------------
    // Helpers for tasks
    // -----------------------------------------------------------------------

    public void nudgePlanner(int ticks) {
        this.decideCooldown = Math.max(20, ticks);
    }

    /**
     * Asks for at most 4 recent notes. Gives an empty list when there is no owner id or memory
     * throws.
     */
    public List<String> recentMemories() {
        if (ownerId() == null) return List.of();
        try {
            return memory().recentNotes(ownerId(), 4);
        } catch (Throwable throwable) {
            return List.of();
        }
    }
}
