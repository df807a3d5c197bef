// Stand-in for Minecraft's ItemCooldowns (the game cannot be had here).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

// Per-item cooldowns of one player, counted in its ticks.
public class ItemCooldowns {
    /**
     * There is no getCooldownPercent and no client update when a cooldown starts, unlike the game.
     */
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return endTicks.getOrDefault(item, 0) > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        endTicks.put(item, tickCount + ticks);
    }

    public void removeCooldown(Item item) {
        endTicks.remove(item);
    }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
