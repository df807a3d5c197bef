// Stand-in for Minecraft's GoalSelector (the game cannot be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Runs goals by priority (lower first). A goal starts when it can be used and each of its
// flags is free or held by an interruptable goal of a higher priority number, which stops.
public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        void stop() {
            if (running) {
                running = false;
                goal.stop();
            }
        }
    }

    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        // The game keeps goals in insertion order and weighs priority only when taking another
        // goal's flags; sorting here also makes lower numbers start first within a tick.
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    public void tick() {
        for (Entry entry : new ArrayList<>(goals)) {
            if (entry.running && !entry.goal.canContinueToUse()) entry.stop();
        }
        lockedFlags.values().removeIf(e -> !e.running);
        for (Entry entry : new ArrayList<>(goals)) {
            if (entry.running || !flagsFree(entry) || !entry.goal.canUse()) continue;
            for (Goal.Flag flag : entry.goal.getFlags()) {
                Entry holder = lockedFlags.get(flag);
                if (holder != null) holder.stop();
                lockedFlags.put(flag, entry);
            }
            entry.running = true;
            entry.goal.start();
        }
        for (Entry entry : new ArrayList<>(goals)) {
            if (entry.running) entry.goal.tick();
        }
    }

    private boolean flagsFree(Entry entry) {
        for (Goal.Flag flag : entry.goal.getFlags()) {
            Entry holder = lockedFlags.get(flag);
            if (holder != null && holder.running && !(holder.goal.isInterruptable() && entry.priority < holder.priority)) {
                return false;
            }
        }
        return true;
    }
}
