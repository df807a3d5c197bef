/*
 * Resolves a typed structure name to the position of the nearest matching structure in one server
 * level. locate normalizes the query, maps friendly and boss names through ALIASES, and gathers
 * every registered structure whose id matches. It then asks the level's chunk generator for the
 * nearest of them within RADIUS chunks. It returns null for an empty query, for no match or when
 * nothing is in reach.
 */
package com.ellato.helper.agent;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds the nearest structure of a kind in one level, by friendly name, id path or full id.
 */
public final class EmilyStructures {

    /** Search reach in chunks, that of the vanilla locate command. */
    private static final int RADIUS = 100;

    /**
     * Friendly names and boss names to the id path they mean. The boss names repeat the aliases
     * of EmilyBrain's radar, since "/hp find ignis" arrives here without going through it.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("nether_fortress", "fortress"),
            Map.entry("bastion", "bastion_remnant"),
            Map.entry("woodland_mansion", "mansion"),
            Map.entry("ocean_monument", "monument"),
            Map.entry("outpost", "pillager_outpost"),
            Map.entry("witch_hut", "swamp_hut"),
            Map.entry("ignis", "burning_arena"),
            Map.entry("wrath", "burning_arena"),
            Map.entry("monstrosity", "soul_black_smith"),
            Map.entry("sloth", "soul_black_smith"),
            Map.entry("blacksmith", "soul_black_smith"),
            Map.entry("maledictus", "frosted_prison"),
            Map.entry("harbinger", "ancient_factory"),
            Map.entry("remnant", "cursed_pyramid"),
            Map.entry("leviathan", "sunken_city"),
            Map.entry("scylla", "acropolis"),
            Map.entry("lust", "acropolis"),
            Map.entry("ender_guardian", "ruined_citadel"),
            Map.entry("citadel", "ruined_citadel"));

    private EmilyStructures() {
    }

    /**
     * A full id ("minecraft:village_plains") must match exactly; a name matches an id path that
     * equals it or starts with it, so "village" finds every village type.
     */
    @Nullable
    public static BlockPos locate(ServerLevel level, String query, BlockPos from) {
        // Example: "The Nether Fortress" becomes "nether_fortress", which the aliases turn into
        // "fortress". Only one leading article is removed.
        String name = query.trim().toLowerCase(Locale.ROOT).replaceFirst("^(a|an|the)\\s+", "").replace(' ', '_');
        if (name.isEmpty()) return null;
        String stem = ALIASES.getOrDefault(name, name);
        HolderSet<Structure> matching = HolderSet.direct(level.registryAccess().registryOrThrow(Registries.STRUCTURE).holders()
                .filter(holder -> {
                    ResourceLocation id = holder.key().location();
                    // A stem with a colon must equal the full id. Otherwise the path must equal
                    // the stem or start with the stem plus "_", so "village" finds
                    // "village_plains" while "fort" does not find "fortress".
                    return stem.contains(":") ? id.toString().equals(stem)
                            : id.getPath().equals(stem) || id.getPath().startsWith(stem + "_");
                }).toList());
        Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, matching, from, RADIUS, false);
        // found is null when the matching set is empty or nothing lies within the radius.
        return found == null ? null : found.getFirst();
    }
}
