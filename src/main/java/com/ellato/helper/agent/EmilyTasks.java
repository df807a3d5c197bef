/*
 * Concrete helper tasks, each run by a start call and then repeated tick calls that return RUNNING
 * until they report DONE or FAILED. Progress is kept in instance fields such as tick counters,
 * cursors and cached target positions. Walking and looking go through EmilyNav, and block and item
 * lookups go through EmilyBlocks. Outcomes are spoken through the agent and saved as waypoints or
 * notes in its memory, keyed by the owner's id. TravelTask carries the movement logic: ReturnTask
 * and StructureTask retarget it, and ExploreTask wraps one and forwards its ticks.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A bundle of concrete {@link EmilyTask} implementations.
 * Each task is intentionally small.
 */
public final class EmilyTasks {

    /**
     * Only holds nested task classes, so it is never instantiated.
     */
    private EmilyTasks() {}

    /**
     * Walk to a position. If a specific {@code dimension} is given and it does NOT
     * match the entity's current one, the task first attempts a {@linkplain EmilyAgent#tryTeleport teleport},
     * or fails if teleport is not allowed.
     */
    public static class TravelTask implements EmilyTask {
        /**
         * Null makes both start and tick fail. Subclasses reassign it: StructureTask in start,
         * ReturnTask while following.
         */
        protected BlockPos target;
        /**
         * Null skips every dimension check, so the walk happens in whatever dimension the entity
         * is in.
         */
        protected ResourceKey<Level> dimension;
        protected final String baseLabel;
        protected final boolean allowTeleport;
        /**
         * Ticks since the first tick; the run fails once this passes 9600, about eight minutes at
         * 20 ticks per second.
         */
        protected int elapsed;
        /**
         * Consecutive ticks on which navigation reported itself finished while the entity was
         * still out of range; any tick with active navigation resets it to 0.
         */
        protected int stuck;
        /**
         * Rounded distance measured on the last tick. It is 0 before the first tick, and then the
         * label has no suffix.
         */
        protected int lastDistance;
        /**
         * Set by start, and makes every later tick return FAILED at once.
         */
        protected boolean failed;

        public TravelTask(BlockPos target, @Nullable ResourceKey<Level> dimension, String baseLabel, boolean allowTeleport) {
            this.target = target;
            this.dimension = dimension;
            this.baseLabel = baseLabel;
            this.allowTeleport = allowTeleport;
        }

        public TravelTask(BlockPos target, String baseLabel) {
            // Convenience form: no dimension check, and teleporting is allowed.
            this(target, null, baseLabel, true);
        }

        public TravelTask(BlockPos target, String baseLabel, boolean allowTeleport) {
            this(target, null, baseLabel, allowTeleport);
        }

        @Override public String name() { return "travel"; }
        /**
         * For example, baseLabel "travelling" and lastDistance 37 give "travelling (37m)".
         */
        @Override public String label() { return baseLabel + (lastDistance > 0 ? " (" + lastDistance + "m)" : ""); }
        @Override public boolean roaming() { return true; }
        @Override public boolean crossDimension() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            if (target == null) { failed = true; return; }
            ServerLevel level = (ServerLevel) entity.level();
            // A dimension mismatch is solved only by teleport. If tryTeleport returns true, start
            // ends without marking failure. Otherwise the task fails and the entity says why.
            if (dimension != null && level.dimension() != dimension) {
                if (allowTeleport && agent.tryTeleport(target, dimension, "travelling")) return;
                failed = true;
                agent.say("I need a portal to get there.", "worried");
            }
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            if (failed || target == null) return Status.FAILED;
            elapsed++;
            ServerLevel level = (ServerLevel) entity.level();

            // The mismatch is rechecked on every tick, so teleport is retried each tick while the
            // dimensions differ. The first false return ends the task.
            if (dimension != null && level.dimension() != dimension) {
                if (allowTeleport && agent.tryTeleport(target, dimension, baseLabel)) return Status.RUNNING;
                return Status.FAILED;
            }

            double distance = Math.sqrt(EmilyNav.distSqr(entity, target));
            lastDistance = (int) Math.round(distance);
            // Counts as arrival at 2.4 blocks, the same radius passed to moveTo below.
            if (distance <= 2.4) { EmilyNav.stop(entity); return Status.DONE; }

            // Beyond 192 blocks the task jumps if the agent allows it. If tryTeleport returns
            // false, it falls through to ordinary walking on the same tick.
            if (allowTeleport && distance > 192 && agent.canTeleport()) {
                if (agent.tryTeleport(target, null, baseLabel)) return Status.RUNNING;
            }
            // A true result from moveTo is taken as arrival.
            if (EmilyNav.moveTo(entity, target, 1.35, 2.4)) return Status.DONE;
            // For example, 81 idle ticks in a row (stuck reaching 81) trigger the block below.
            stuck = entity.getNavigation().isDone() ? stuck + 1 : 0;
            if (stuck > 80) {
                // When stuck and still more than 12 blocks away, the task teleports. The result is
                // ignored and the counter resets, so the next attempt needs another 81 idle ticks.
                // When closer, or when teleport is not allowed, the task fails.
                if (allowTeleport && distance > 12 && agent.canTeleport()) {
                    agent.tryTeleport(target, null, baseLabel);
                    stuck = 0;
                    return Status.RUNNING;
                }
                return Status.FAILED;
            }
            if (elapsed > 9600) return Status.FAILED;
            return Status.RUNNING;
        }
    }

    /** Return to the owner, following them as they move. */
    public static class ReturnTask extends TravelTask {
        private final UUID ownerId;

        public ReturnTask(ServerPlayer owner) {
            // Starts aimed at the owner's position and dimension at construction time, with
            // teleport allowed.
            super(owner.blockPosition(), owner.level().dimension(), "coming back to you", true);
            this.ownerId = owner.getUUID();
        }

        @Override public String name() { return "return"; }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            ServerPlayer live = entity.getOwner();
            // The target is refreshed once every 20 entity ticks, or at once if it is null.
            // Without a live owner the last known position is kept.
            if (live != null && (entity.tickCount % 20 == 0 || target == null)) {
                target = live.blockPosition();
                dimension = live.level().dimension();
            }
            // The updated dimension lets the inherited tick teleport across dimensions after a
            // moving owner.
            return super.tick(entity, agent);
        }

        @Override public boolean roaming() { return false; }
    }

    /** Locate a named structure in the current dimension and travel there. */
    public static class StructureTask extends TravelTask {
        private final String query;

        public StructureTask(String query) {
            // No target yet; start fills it in from the structure search.
            super(null, null, "looking for " + query, true);
            this.query = query;
        }

        @Override public String name() { return "structure"; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            ServerLevel level = (ServerLevel) entity.level();
            // Searched from the entity's block position in the current dimension; null means none
            // was found.
            BlockPos found = EmilyStructures.locate(level, query, entity.blockPosition());
            if (found == null) {
                failed = true;
                agent.say("I can't find a " + query + " from here. We may need a different dimension.", "worried");
                return;
            }
            target = found;
            dimension = level.dimension();
            // Truncated rather than rounded, only for the message. The first tick overwrites it
            // with the rounded value.
            lastDistance = (int) Math.sqrt(EmilyNav.distSqr(entity, found));
            agent.say("Found a " + query + " about " + lastDistance + " blocks away. Heading there now.", "cheerful");
            // The waypoint is named by the raw query string and saved only when the agent has an
            // owner.
            if (agent.ownerId() != null) {
                agent.memory().remember(agent.ownerId(), query, level.dimension(), found, "structure");
            }
            // Called last so the target and dimension are already set. The dimension equals the
            // current one, so the inherited start never teleports here.
            super.start(entity, agent);
        }
    }

    /** Pick a direction, walk a distance that way and remember the spot reached. */
    public static class ExploreTask implements EmilyTask {
        private final String direction;
        private final int distance;

        private BlockPos goal;
        private int startX;
        private int startZ;
        private TravelTask walker;

        public ExploreTask(String direction, int distance) {
            // Null becomes empty, and case and surrounding spaces are ignored, so " North " picks
            // NORTH.
            this.direction = direction == null ? "" : direction.trim().toLowerCase(Locale.ROOT);
            // A non-positive distance becomes 128, and the result is clamped to 32..512. For
            // example, 0 gives 128, 10 gives 32 and 1000 gives 512.
            this.distance = Math.max(32, Math.min(512, distance > 0 ? distance : 128));
        }

        @Override public String name() { return "explore"; }
        @Override public String label() { return walker != null ? walker.label() : "exploring"; }
        @Override public boolean quietOnDone() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            ServerLevel level = (ServerLevel) entity.level();
            startX = entity.getX() > 0 ? (int) entity.getX() : 0;
            startZ = entity.getZ() > 0 ? (int) entity.getZ() : 0;
            Direction dir = pickDirection(entity);
            // The candidate lies distance blocks along the chosen direction, at the entity's
            // current height.
            BlockPos candidate = entity.blockPosition().relative(dir, distance);
            // Looks for a standable spot within 16 blocks of the candidate, and falls back to the
            // raw candidate when none is found.
            BlockPos viable = EmilyNav.findSafeSpot(level, entity, candidate, 16);
            goal = viable != null ? viable : candidate;
            // Built without a dimension, so the walker never checks dimensions, but it may
            // teleport when far or stuck.
            walker = new TravelTask(goal, "exploring " + dir.getName(), true);
            walker.start(entity, agent);
        }

        private Direction pickDirection(HelperEntity entity) {
            // Any other string, including the empty one, picks one of the four horizontal
            // directions at random.
            return switch (direction) {
                case "north" -> Direction.NORTH;
                case "south" -> Direction.SOUTH;
                case "east" -> Direction.EAST;
                case "west" -> Direction.WEST;
                default -> {
                    Direction[] horizontals = Direction.Plane.HORIZONTAL.stream().toArray(Direction[]::new);
                    yield horizontals[entity.getRandom().nextInt(horizontals.length)];
                }
            };
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            if (walker == null) return Status.FAILED;
            // The walker's status is returned unchanged after the spoken and memory side effects
            // below.
            Status s = walker.tick(entity, agent);
            if (s == Status.DONE) {
                if (agent.ownerId() != null && goal != null) {
                    // The waypoint name carries the game day: game time 50000 divided by 24000
                    // gives "explored_2". Runs on the same day produce the same name.
                    agent.memory().remember(agent.ownerId(), "explored_" + entity.level().getGameTime() / 24000L,
                            entity.level().dimension(), goal, "explored");
                    agent.memory().note(agent.ownerId(),
                            "Explored around " + goal.getX() + " " + goal.getZ() + ".");
                }
                agent.say("That was a good scouting run. I marked the spot in my memory.", "cheerful");
            } else if (s == Status.FAILED) {
                agent.say("The terrain blocked me before I got far. I'll try another route later.", "worried");
            }
            return s;
        }

        @Override public void stop(HelperEntity entity, EmilyAgent agent) {
            // Forwards stop to the walker, which does not override it.
            if (walker != null) walker.stop(entity, agent);
        }
    }

    /** Empty the nearest container into the bag, or else sweep up loose item entities. */
    public static class LootTask implements EmilyTask {
        /**
         * At least 6 blocks.
         */
        private final int radius;
        /**
         * Passed to the container search and also returned as roaming().
         */
        private final boolean allowNearHome;

        /**
         * Found once in start and preferred over loose items; cleared if the block stops being a
         * container.
         */
        private BlockPos container;
        /**
         * Current item entity to collect, re-searched after each pickup.
         */
        private ItemEntity item;
        private int elapsed;
        /**
         * Total item count taken, from the container or from loose items.
         */
        private int taken;
        private boolean done;

        public LootTask(int radius, boolean allowNearHome) {
            this.radius = Math.max(6, radius);
            this.allowNearHome = allowNearHome;
        }

        @Override public String name() { return "loot"; }
        @Override public String label() { return "looting" + (taken > 0 ? " (" + taken + " items)" : ""); }
        @Override public boolean roaming() { return allowNearHome; }
        @Override public boolean quietOnDone() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            if (!(entity.level() instanceof ServerLevel level)) { done = true; return; }
            // Loose items are searched only when no container was found, so one run handles one
            // source or the other.
            container = EmilyBlocks.findContainer(level, entity.blockPosition(), radius, allowNearHome, agent.ownerId());
            if (container == null) {
                item = EmilyBlocks.findItem(level, entity.blockPosition(), radius);
            }
            // With nothing found, the first tick returns DONE without speaking.
            if (container == null && item == null) done = true;
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            if (done) return Status.DONE;
            elapsed++;
            if (!(entity.level() instanceof ServerLevel level)) return Status.FAILED;

            if (container != null) {
                // If the block entity is gone or is no longer a container, the reference is
                // dropped. Because start skipped the item search, item is null, and the next tick
                // ends at the final DONE.
                if (!(level.getBlockEntity(container) instanceof Container chest)) { container = null; return Status.RUNNING; }
                if (!EmilyNav.inReach(entity, container, 4.5)) {
                    // The walk fails only when moveTo returns false after more than 400 ticks.
                    // Until then the task keeps trying.
                    if (!EmilyNav.moveTo(entity, container, 1.2, 3.0) && elapsed > 400) return Status.FAILED;
                    return Status.RUNNING;
                }
                EmilyNav.stop(entity);
                EmilyNav.lookAt(entity, container);
                // The whole container is emptied in one tick. Each stack is copied into the bag,
                // or dropped if the bag is full, before its slot is cleared.
                for (int i = 0; i < chest.getContainerSize(); i++) {
                    ItemStack stack = chest.getItem(i);
                    if (stack.isEmpty()) continue;
                    taken += stack.getCount();
                    entity.addToBagOrDrop(stack.copy());
                    chest.setItem(i, ItemStack.EMPTY);
                }
                // Marks the container as changed after the slots were rewritten.
                chest.setChanged();
                level.playSound(null, container, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.7f, 1.0f);
                // If every slot was empty, taken stays 0 and the message says so.
                agent.say("Found a chest. " + (taken > 0 ? "Took " + taken + " items." : "It was empty."), "smug");
                done = true;
                return Status.DONE;
            }

            // A despawned or already collected item skips to the final DONE.
            if (item != null && item.isAlive()) {
                if (!EmilyNav.inReach(entity, item.blockPosition(), 3.0)) {
                    // The moveTo result is ignored here; only the 600-tick limit ends a failed
                    // approach.
                    EmilyNav.moveTo(entity, item, 1.25, 2.0);
                    if (elapsed > 600) return Status.FAILED;
                    return Status.RUNNING;
                }
                // Copied before the entity is discarded, so the bag gets its own stack.
                ItemStack stack = item.getItem().copy();
                taken += stack.getCount();
                entity.addToBagOrDrop(stack);
                item.discard();
                // The next item is searched from where the entity now stands, which chains pickups
                // outward.
                item = EmilyBlocks.findItem(level, entity.blockPosition(), radius);
                if (item == null) {
                    agent.say("Picked up " + taken + " dropped items.", "cheerful");
                    done = true;
                    return Status.DONE;
                }
                // elapsed covers the whole sweep, so a long chain of pickups still ends as FAILED
                // once it passes 600 ticks.
                return elapsed > 600 ? Status.FAILED : Status.RUNNING;
            }
            return Status.DONE;
        }
    }

    /** Store junk in a chest, keeping tools, food, weapons, and valuables. */
    public static class DepositTask implements EmilyTask {
        private final int radius;
        private BlockPos container;
        private int elapsed;
        private int stored;
        private boolean done;

        public DepositTask(int radius) {
            // At least 8 blocks.
            this.radius = Math.max(8, radius);
        }

        @Override public String name() { return "deposit"; }
        @Override public String label() { return "storing supplies" + (stored > 0 ? " (" + stored + ")" : ""); }
        @Override public boolean roaming() { return false; }
        @Override public boolean quietOnDone() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            if (!(entity.level() instanceof ServerLevel level)) { done = true; return; }
            // First looks around the entity itself, with containers near home allowed.
            container = EmilyBlocks.findContainer(level, entity.blockPosition(), radius, true, agent.ownerId());
            if (container == null && agent.ownerId() != null) {
                // Falls back to a "home" waypoint, then to "base". It uses one only if the
                // waypoint's dimension string matches the current dimension id, then searches 24
                // blocks around it.
                EmilyMemory.Waypoint home = agent.memory().find(agent.ownerId(), "home");
                if (home == null) home = agent.memory().find(agent.ownerId(), "base");
                if (home != null && home.dimension().equals(level.dimension().location().toString())) {
                    container = EmilyBlocks.findContainer(level, home.pos(), 24, true, agent.ownerId());
                }
            }
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            if (done) return Status.DONE;
            elapsed++;
            if (!(entity.level() instanceof ServerLevel level)) return Status.FAILED;
            // Checked on every tick, so a container broken during the walk fails the task with a
            // message.
            if (container == null || !(level.getBlockEntity(container) instanceof Container chest)) {
                agent.say("I couldn't find a chest to store things in.", "worried");
                return Status.FAILED;
            }
            // Same approach rule as looting: it fails only when moveTo returns false after 400
            // ticks.
            if (!EmilyNav.inReach(entity, container, 4.5)) {
                if (!EmilyNav.moveTo(entity, container, 1.2, 3.0) && elapsed > 400) return Status.FAILED;
                return Status.RUNNING;
            }
            EmilyNav.stop(entity);
            EmilyNav.lookAt(entity, container);

            ItemStackHandler bag = entity.bag();
            // Kept items are skipped. Every other stack is offered to the container one at a time,
            // all within this one tick.
            for (int i = 0; i < bag.getSlots(); i++) {
                ItemStack stack = bag.getStackInSlot(i);
                if (stack.isEmpty() || keep(stack)) continue;
                int before = stack.getCount();
                // insertInto works on a copy, so the bag is changed only by the extract below. For
                // example, a 64-stack with 40 left over gives moved = 24, and 24 are extracted.
                ItemStack left = insertInto(chest, stack);
                int moved = before - left.getCount();
                if (moved > 0) {
                    // Passing false makes the extraction real rather than simulated.
                    bag.extractItem(i, moved, false);
                    stored += moved;
                }
            }
            chest.setChanged();
            level.playSound(null, container, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.7f, 1.0f);
            if (stored > 0) agent.say("Stored " + stored + " items. The base is getting organized.", "cheerful");
            else agent.say("There was nothing worth storing.", "calm");
            done = true;
            return Status.DONE;
        }

        /**
         * Returns what did not fit. The passed stack itself is never modified because only its
         * copy is changed.
         */
        private static ItemStack insertInto(Container chest, ItemStack stack) {
            ItemStack remaining = stack.copy();
            // Pass 1: top up matching slots.
            for (int i = 0; i < chest.getContainerSize() && !remaining.isEmpty(); i++) {
                ItemStack slot = chest.getItem(i);
                if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, remaining)) continue;
                // Room is limited by both the item's and the container's stack size. For example,
                // a slot holding 50 of a 64-stack item has 14 free.
                int room = Math.min(slot.getMaxStackSize(), chest.getMaxStackSize()) - slot.getCount();
                if (room <= 0) continue;
                int add = Math.min(room, remaining.getCount());
                slot.grow(add);
                remaining.shrink(add);
                // Written back through setItem so the container sees the change.
                chest.setItem(i, slot);
            }
            // Pass 2: place in empty slots.
            for (int i = 0; i < chest.getContainerSize() && !remaining.isEmpty(); i++) {
                if (!chest.getItem(i).isEmpty()) continue;
                // Skips slots the container refuses for this item.
                if (!chest.canPlaceItem(i, remaining)) continue;
                // The whole remainder goes into the first accepted empty slot, and the loop then
                // ends because remaining is empty.
                chest.setItem(i, remaining.copy());
                remaining = ItemStack.EMPTY;
            }
            return remaining;
        }

        /** Items Emily keeps for herself: tools, weapons, food, armor, and valuables. */
        private static boolean keep(ItemStack stack) {
            // Kept categories are checked by item class first, then by data components, then by a
            // fixed list of single items.
            Item item = stack.getItem();
            if (item instanceof ArmorItem) return true;
            if (item instanceof SwordItem
                    || item instanceof AxeItem
                    || item instanceof PickaxeItem
                    || item instanceof ShovelItem
                    || item instanceof HoeItem) return true;
            if (item instanceof ProjectileWeaponItem) return true;
            // Any stack carrying a food component counts, whatever its item class.
            if (stack.has(DataComponents.FOOD)) return true;
            if (stack.has(DataComponents.POTION_CONTENTS)) return true;
            return stack.is(Items.SHIELD) || stack.is(Items.TOTEM_OF_UNDYING)
                    || stack.is(Items.TORCH) || stack.is(Items.FLINT_AND_STEEL)
                    || stack.is(Items.ENDER_PEARL) || stack.is(Items.ENDER_EYE)
                    || stack.is(Items.BUCKET) || stack.is(Items.WATER_BUCKET)
                    || stack.is(Items.ARROW) || stack.is(Items.SPECTRAL_ARROW) || stack.is(Items.TIPPED_ARROW);
        }
    }

    /** Stand at a post and defend the area. */
    public static class GuardTask implements EmilyTask {
        /**
         * At least 200 ticks.
         */
        private final int duration;
        /**
         * The block where guarding began; the entity is pulled back when it strays more than 12
         * blocks from it.
         */
        private BlockPos anchor;
        private int elapsed;
        /**
         * Target last picked or observed; shown in the label and consulted by stop.
         */
        private LivingEntity chosen;

        public GuardTask(int durationTicks) {
            this.duration = Math.max(200, durationTicks);
        }

        @Override public String name() { return "guard"; }
        @Override public String label() { return "guarding" + (chosen != null && chosen.isAlive() ? " (" + chosen.getName().getString() + ")" : ""); }
        @Override public boolean roaming() { return false; }
        @Override public boolean quietOnDone() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            anchor = entity.blockPosition();
            agent.say("I'll keep watch here. Nothing gets past me.", "battle");
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            elapsed++;
            ServerPlayer owner = entity.getOwner();
            // An owner farther than 20 blocks (400 squared) takes priority: the entity walks to
            // them and skips threat selection. elapsed still advanced, so the watch can run out
            // during the walk.
            if (owner != null && entity.distanceToSqr(owner) > 400) {
                EmilyNav.moveTo(entity, owner, 1.3, 3.0);
                return Status.RUNNING;
            }
            LivingEntity current = entity.getTarget();
            // A new threat is picked only when there is no live target, so an existing fight is
            // kept.
            if (current == null || !current.isAlive()) {
                chosen = findThreat(entity);
                if (chosen != null) entity.setTarget(chosen);
            } else {
                chosen = current;
            }
            // Returns to the anchor when beyond 12 blocks (144 squared); otherwise it faces the
            // owner.
            if (anchor != null && entity.blockPosition().distSqr(anchor) > 144) {
                EmilyNav.moveTo(entity, anchor, 1.1, 4.0);
            } else if (owner != null) {
                EmilyNav.lookAt(entity, owner);
            }
            if (elapsed >= duration) {
                agent.say("Watch is over. I'm still in one piece.", "calm");
                return Status.DONE;
            }
            return Status.RUNNING;
        }

        @Nullable
        private static LivingEntity findThreat(HelperEntity entity) {
            // The first pass keeps live hostile mobs the entity can attack, excluding creepers and
            // endermen, inside a box grown 16 blocks around its block.
            return entity.level().getEntitiesOfClass(Mob.class,
                            new AABB(entity.blockPosition()).inflate(16.0),
                            m -> m.isAlive() && m instanceof Enemy && !(m instanceof Creeper) && !(m instanceof EnderMan) && entity.canAttack(m))
                    .stream()
                    .filter(m -> m.distanceToSqr(entity) <= 144
                            && (m.getTarget() == entity || entity.isOwner(m.getTarget()) || m.getTarget() == null || m.getTarget() == entity.getOwner()))
                    .min(Comparator.comparingDouble(entity::distanceToSqr))
                    .orElse(null);
        }

        @Override public void stop(HelperEntity entity, EmilyAgent agent) {
            // Clears the target only if it is still the one recorded in chosen, so a target set
            // elsewhere is left alone.
            if (chosen != null && entity.getTarget() == chosen) entity.setTarget(null);
        }
    }

    /** Walk between random points around an anchor for a duration. */
    public static class PatrolTask implements EmilyTask {
        private final int duration;
        private final int radius;
        /**
         * Start position; every waypoint is drawn around it.
         */
        private BlockPos anchor;
        /**
         * May be null when no safe spot was found; it is then re-rolled on the next tick.
         */
        private BlockPos waypoint;
        private int elapsed;

        public PatrolTask(int durationTicks, int radius) {
            this.duration = Math.max(200, durationTicks);
            // At least 8 blocks.
            this.radius = Math.max(8, radius);
        }

        @Override public String name() { return "patrol"; }
        @Override public String label() { return "patrolling"; }
        @Override public boolean roaming() { return false; }
        @Override public boolean quietOnDone() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            anchor = entity.blockPosition();
            agent.say("Patrolling the area. Call out if you see anything.", "calm");
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            elapsed++;
            if (!(entity.level() instanceof ServerLevel level)) return Status.FAILED;
            // A new waypoint is drawn when there is none, when the current one is within 2 blocks,
            // or on every 200th entity tick so that a hard-to-reach point is abandoned.
            if (waypoint == null || EmilyNav.isNear(entity, waypoint, 2.0) || entity.tickCount % 200 == 0) {
                waypoint = randomPoint(level, entity, anchor, radius);
            }
            // With no waypoint the entity simply stays put for this tick.
            if (waypoint != null) EmilyNav.moveTo(entity, waypoint, 1.05, 2.0);
            if (elapsed >= duration) {
                agent.say("Patrol finished. All quiet.", "calm");
                return Status.DONE;
            }
            return Status.RUNNING;
        }

        @Nullable
        private BlockPos randomPoint(ServerLevel level, HelperEntity entity, BlockPos anchor, int radius) {
            for (int i = 0; i < 12; i++) {
                BlockPos cand = anchor.offset(
                        entity.getRandom().nextInt(radius * 2 + 1) - radius,
                        0,
                        entity.getRandom().nextInt(radius * 2 + 1) - radius);
                BlockPos viable = EmilyNav.findSafeSpot(level, entity, cand, 5);
                if (viable != null) return viable;
            }
            return null;
        }
    }

    /** Stand still for a while, glancing around now and then. */
    public static class IdleTask implements EmilyTask {
        private final int duration;
        private int elapsed;

        public IdleTask(int durationTicks) {
            // At least 20 ticks.
            this.duration = Math.max(20, durationTicks);
        }

        @Override public String name() { return "idle"; }
        @Override public String label() { return "taking a moment"; }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            elapsed++;
            // Stops navigation every tick so that nothing else moves the entity during the pause.
            EmilyNav.stop(entity);
            // Every 40 entity ticks it looks at a random point up to 2 blocks away on each
            // horizontal axis, at eye height.
            if (entity.tickCount % 40 == 0) {
                entity.getLookControl().setLookAt(
                        entity.getX() + (entity.getRandom().nextDouble()) * 4 - 2,
                        entity.getEyeY(),
                        entity.getZ() + (entity.getRandom().nextDouble()) * 4 - 2,
                        20.0F, 20.0F);
            }
            return elapsed >= duration ? Status.DONE : Status.RUNNING;
        }
    }

    /**
     * Builds and lights a nether portal frame (10 obsidian + flint and steel).
     * The frame is a 4x5 rectangle without corners; if there is already a portal
     * within range the task finishes without building a new one.
     */
    public static class PortalTask implements EmilyTask {
        /**
         * Lower corner of the 4x5 area; w runs along the axis and h runs upward.
         */
        private BlockPos base;
        private Direction.Axis axis = Direction.Axis.X;
        /**
         * The 10 frame positions in placement order: bottom, then the sides from the bottom up,
         * then the top.
         */
        private final List<BlockPos> frame = new ArrayList<>();
        /**
         * Index into frame in phase 0 and into the six interior cells in phase 1; reset between
         * phases.
         */
        private int cursor;
        /**
         * Post-decremented each tick. A value of 3 gives three waiting ticks before the next
         * action, and it may go below zero harmlessly because every action resets it.
         */
        private int delay;
        private int elapsed;
        private int phase; // 0 = frame, 1 = clear interior, 2 = ignite, 3 = check
        private boolean done;
        private boolean failed;

        @Override public String name() { return "portal"; }
        @Override public String label() { return phase < 2 ? "building a nether portal" : "lighting the portal"; }
        @Override public boolean roaming() { return true; }
        @Override public boolean quietOnDone() { return true; }

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            if (!(entity.level() instanceof ServerLevel level)) { failed = true; return; }

            // A portal block within 12 blocks horizontally and 6 vertically makes the task finish
            // with DONE on its first tick.
            BlockPos existing = findPortal(level, entity.blockPosition(), 12);
            if (existing != null) {
                agent.say("There is already a portal right here.", "cheerful");
                done = true;
                return;
            }
            // Ten obsidian matches the frame size exactly.
            if (EmilyBlocks.count(entity, Items.OBSIDIAN) < 10) {
                agent.say("I need ten obsidian blocks to build a portal. Do we have any?", "worried");
                failed = true;
                return;
            }
            if (!entity.hasItem(Items.FLINT_AND_STEEL)) {
                agent.say("I have the obsidian, but I need flint and steel to light it.", "worried");
                failed = true;
                return;
            }
            if (!chooseSite(level, entity)) {
                agent.say("I can't find a flat, clear spot for the portal here.", "worried");
                failed = true;
                return;
            }
            frame.clear();
            // 4 wide, 5 tall, corners left out.
            frame.add(framePos(base, axis, 1, 0));
            frame.add(framePos(base, axis, 2, 0));
            // Columns 0 and 3 at heights 1 to 3 add six side blocks; with two at the bottom and
            // two at the top, that makes ten.
            for (int i = 1; i <= 3; i++) {
                frame.add(framePos(base, axis, 0, i));
                frame.add(framePos(base, axis, 3, i));
            }
            frame.add(framePos(base, axis, 1, 4));
            frame.add(framePos(base, axis, 2, 4));
            cursor = 0;
            agent.say("Building a nether portal. Stand back a little.", "calm");
        }

        /**
         * Tries the X axis, then Z, with 8 random bases each. The last resort is the entity's own
         * block on the X axis.
         */
        private boolean chooseSite(ServerLevel level, HelperEntity entity) {
            BlockPos anchor = entity.blockPosition();
            for (Direction.Axis a : new Direction.Axis[] { Direction.Axis.X, Direction.Axis.Z }) {
                for (int attempt = 0; attempt < 8; attempt++) {
                    // Offsets run from -4 to 4 on x and z, at the entity's height.
                    BlockPos cand = anchor.offset(entity.getRandom().nextInt(9) - 4, 0, entity.getRandom().nextInt(9) - 4);
                    if (fits(level, cand, a)) {
                        base = cand;
                        axis = a;
                        return true;
                    }
                }
            }
            if (fits(level, anchor, Direction.Axis.X)) {
                base = anchor;
                axis = Direction.Axis.X;
                return true;
            }
            return false;
        }

        /**
         * Everything above the bottom row of the 4x5 area must be air or replaceable
         * (interior blocks may also be soft enough to mine), with no fluid underneath.
         */
        private boolean fits(ServerLevel level, BlockPos anchor, Direction.Axis a) {
            // All 20 cells of the 4x5 area are checked.
            for (int w = 0; w <= 3; w++) {
                for (int h = 0; h <= 4; h++) {
                    BlockPos pos = framePos(anchor, a, w, h);
                    BlockState state = level.getBlockState(pos);
                    // The 2x3 opening inside the frame.
                    boolean interior = w >= 1 && w <= 2 && h >= 1 && h <= 3;
                    // Bottom-row cells outside the opening are never rejected. Higher frame cells
                    // must be air or replaceable. Opening cells may also hold a block with destroy
                    // speed at most 20, which phase 1 clears.
                    if ((interior || h != 0) && !state.isAir() && !state.canBeReplaced()
                            && (!interior || !(state.getDestroySpeed(level, pos) <= 20.0f))) return false;
                }
            }
            // Only the block under the base corner is checked for fluid.
            return level.getBlockState(anchor.below()).getFluidState().isEmpty();
        }

        private static BlockPos framePos(BlockPos base, Direction.Axis a, int w, int h) {
            // On the X axis w adds to x; on the Z axis w adds to z. h always adds to y.
            return a == Direction.Axis.X ? base.offset(w, h, 0) : base.offset(0, h, w);
        }

        private BlockPos framePos(int index) {
            return frame.get(index);
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            // Set in start when a portal already existed nearby.
            if (done) return Status.DONE;
            if (failed || base == null) return Status.FAILED;
            if (!(entity.level() instanceof ServerLevel level)) return Status.FAILED;
            elapsed++;
            // Gives up after 4800 ticks, about four minutes.
            if (elapsed > 4800) return Status.FAILED;
            if (delay-- > 0) return Status.RUNNING;

            if (phase == 0) {
                // Switching phase uses up a tick of its own.
                if (cursor >= frame.size()) {
                    phase = 1;
                    cursor = 0;
                    return Status.RUNNING;
                }
                BlockPos pos = framePos(cursor++);
                // Positions already holding obsidian are not placed again, but they still take a
                // turn with the swing and the delay.
                if (!level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                    // Any false result from place is reported as running out of obsidian.
                    if (!EmilyBlocks.place(entity, level, pos, Blocks.OBSIDIAN.defaultBlockState(), Items.OBSIDIAN)) {
                        agent.say("I'm out of obsidian.", "worried");
                        return Status.FAILED;
                    }
                }
                entity.triggerSwingAnim();
                EmilyNav.lookAt(entity, pos);
                delay = 3;
                return Status.RUNNING;
            }

            if (phase == 1) {
                if (cursor >= 6) {
                    phase = 2;
                    cursor = 0;
                    return Status.RUNNING;
                }
                // cursor 0..5 maps to w = 1,2,1,2,1,2 and h = 1,1,2,2,3,3. For example, cursor 3
                // gives w 2 and h 2.
                int w = 1 + cursor % 2;
                int h = 1 + cursor / 2;
                BlockPos pos = axis == Direction.Axis.X ? base.offset(w, h, 0) : base.offset(0, h, w);
                cursor++;
                BlockState state = level.getBlockState(pos);
                if (!state.isAir()) {
                    // Blocks harder than 20 stop the build. Softer ones are destroyed with drops
                    // disabled.
                    if (state.getDestroySpeed(level, pos) > 20.0f) {
                        // a block too hard to clear is in the way
                        agent.say("There is something too hard in the way of the portal.", "worried");
                        return Status.FAILED;
                    }
                    level.destroyBlock(pos, false, entity);
                }
                delay = 2;
                return Status.RUNNING;
            }

            if (phase == 2) {
                // Fire goes in the lowest opening cell nearest the base, at w 1 and h 1.
                BlockPos ignite = axis == Direction.Axis.X ? base.offset(1, 1, 0) : base.offset(0, 1, 1);
                // An empty stack means no flint and steel was found.
                ItemStack tinder = EmilyBlocks.findStack(entity, s -> s.is(Items.FLINT_AND_STEEL));
                if (tinder.isEmpty()) {
                    agent.say("My flint and steel is gone.", "worried");
                    return Status.FAILED;
                }
                // If fire cannot go here, nothing is lit, but the task still moves to the check
                // phase, which then fails for lack of a portal block.
                if (BaseFireBlock.canBePlacedAt(level, ignite, Direction.UP)) {
                    level.setBlock(ignite, BaseFireBlock.getState(level, ignite), 11);
                    if (tinder.isDamageableItem()) {
                        // Durability is charged to the offhand when the tinder is the offhand
                        // stack, and to the main hand otherwise.
                        tinder.hurtAndBreak(1, entity, tinder == entity.getOffhandItem() ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
                    }
                    level.playSound(null, ignite, SoundEvents.FLINTANDSTEEL_USE,
                            SoundSource.BLOCKS, 1.0f, 1.0f);
                }
                phase = 3;
                // Waits 30 ticks before checking whether the portal formed.
                delay = 30;
                return Status.RUNNING;
            }

            // The search spans 8 blocks horizontally and 6 vertically around the base.
            BlockPos live = findPortal(level, base, 8);
            if (live == null) {
                agent.say("The frame didn't catch. I may need to rebuild a block.", "worried");
                return Status.FAILED;
            }
            if (agent.ownerId() != null) {
                // Saved as a waypoint named "nether_portal" for the owner.
                agent.memory().remember(agent.ownerId(), "nether_portal", level.dimension(), live, "portal");
                agent.memory().note(agent.ownerId(), "Built a nether portal at "
                        + live.getX() + " " + live.getY() + " " + live.getZ() + ".");
            }
            agent.say("Portal's lit. The Nether is waiting.", "battle");
            done = true;
            return Status.DONE;
        }

        @Nullable
        private static BlockPos findPortal(ServerLevel level, BlockPos center, int range) {
            // Scans every block of the box. For example, range 12 covers 25 x 13 x 25 = 8125
            // positions. betweenClosed reuses one mutable position, hence the immutable copy.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-range, -6, -range), center.offset(range, 6, range))) {
                if (level.getBlockState(pos).is(Blocks.NETHER_PORTAL)) {
                    return pos.immutable();
                }
            }
            return null;
        }
    }
}
