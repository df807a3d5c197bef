// Stand-in for Iron's Spells' SummonManager (the mod cannot be had here).
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.Entity;

// Which summons each summoner has, by UUID.
public final class SummonManager {
    private static final Map<UUID, Set<UUID>> SUMMONS = new HashMap<>();

    private SummonManager() {}

    public static void addSummon(Entity summoner, Entity summon) {
        SUMMONS.computeIfAbsent(summoner.getUUID(), k -> new HashSet<>()).add(summon.getUUID());
    }

    // A copy, so callers may remove summons while they walk it.
    public static Set<UUID> getSummons(Entity summoner) {
        return Set.copyOf(SUMMONS.getOrDefault(summoner.getUUID(), Set.of()));
    }

    public static void removeSummon(Entity summon) {
        for (Set<UUID> set : SUMMONS.values()) set.remove(summon.getUUID());
    }
}
