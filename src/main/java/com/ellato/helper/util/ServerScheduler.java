/*
 * Delays actions by a number of server ticks. later stores each action with the tick it falls due
 * in a list shared under the class lock. After each server tick, onServerTick moves every due
 * action out of that list and runs them.
 */
package com.ellato.helper.util;

import com.ellato.helper.BlightedHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerScheduler {
    private record Task(long dueTick, Runnable action) {
    }

    private static final List<Task> TASKS = new ArrayList<>();

    private ServerScheduler() {
    }

    public static synchronized void later(final MinecraftServer server, final int delayTicks, final Runnable action) {
        // A delay below one, such as 0 or -5, is raised to 1, so a call at tick 100 is due at tick
        // 101.
        TASKS.add(new Task(server.getTickCount() + Math.max(1, delayTicks), action));
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final long tick = event.getServer().getTickCount();
        final List<Runnable> due = new ArrayList<>();
        synchronized (ServerScheduler.class) {
            // removeIf walks the list in order, so due actions run in the order they were
            // scheduled.
            TASKS.removeIf(task -> {
                if (task.dueTick() <= tick) {
                    due.add(task.action());
                    return true;
                }
                return false;
            });
        }
        // Due tasks run outside the lock so they may schedule further tasks.
        for (final Runnable task : due) {
            // A failing action is logged and dropped, and the remaining due actions still run.
            try {
                task.run();
            } catch (final Throwable throwable) {
                BlightedHelper.LOGGER.error("Scheduled task failed", throwable);
            }
        }
    }
}
