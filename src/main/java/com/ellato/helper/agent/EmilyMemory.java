/*
 * Keeps per-player waypoints, a capped list of note strings and string key/value facts, each keyed
 * by player UUID, in one SavedData held in the overworld's data storage, so every dimension sees
 * the same instance. Callers obtain it through get and then use the synchronized methods; every
 * mutating path that changes something calls setDirty so the game later writes it through save.
 * load rebuilds the three maps from the tag layout save produces, skipping keys that are not
 * UUIDs. Waypoint records convert to and from their own compound tags.
 */
package com.ellato.helper.agent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Emily's per-player memory: named waypoints, free-form notes, and profile
 * facts. Survives relogs by living in the overworld data storage.
 */
public final class EmilyMemory extends SavedData {
    /**
     * Immutable entry; dimension holds the full level id string, and created is the
     * epoch-millisecond time of the last remember call, used to pick which entries to drop when
     * over the cap.
     */
    public record Waypoint(String name, String dimension, int x, int y, int z, String kind, long created) {
        public BlockPos pos() { return new BlockPos(x, y, z); }
        /** Short dimension name ("overworld", "the_nether", ...). */
        public String dimensionPath() {
            // For "minecraft:the_nether" the colon is at index 9, giving "the_nether"; an id
            // without a colon is returned unchanged.
            int i = dimension.indexOf(':');
            return i >= 0 ? dimension.substring(i + 1) : dimension;
        }
        public String shortLine() {
            // Example output: "Base [home] 10 64 -20 (overworld)".
            return name + " [" + kind + "] " + x + " " + y + " " + z + " (" + dimensionPath() + ")";
        }

        /**
         * Key names here must match those read in load; the dimension is stored under "dim".
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("name", name);
            tag.putString("dim", dimension);
            tag.putInt("x", x);
            tag.putInt("y", y);
            tag.putInt("z", z);
            tag.putString("kind", kind);
            tag.putLong("created", created);
            return tag;
        }

        /**
         * Missing keys fall back to the CompoundTag defaults of an empty string or zero.
         */
        static Waypoint load(CompoundTag tag) {
            return new Waypoint(tag.getString("name"), tag.getString("dim"),
                    tag.getInt("x"), tag.getInt("y"), tag.getInt("z"),
                    tag.getString("kind"), tag.getLong("created"));
        }
    }

    private static final String FILE_ID = "blighted_emily_memory";
    /**
     * Cap per player, enforced in remember by dropping the oldest-created entries.
     */
    private static final int MAX_WAYPOINTS = 80;
    /**
     * Cap per player, enforced in note by dropping entries from the front of the list.
     */
    private static final int MAX_JOURNAL = 40;

    /**
     * The constructor serves when no file exists yet, load when one does.
     */
    private static final SavedData.Factory<EmilyMemory> FACTORY =
            new SavedData.Factory<>(EmilyMemory::new, EmilyMemory::load);

    /**
     * Mutable lists are kept internal; all returns a copy.
     */
    private final Map<UUID, List<Waypoint>> waypoints = new HashMap<>();
    /** Rolling journal of notes about the player. */
    private final Map<UUID, List<String>> journal = new HashMap<>();
    /** Simple structured key/value facts about the player. */
    private final Map<UUID, CompoundTag> profiles = new HashMap<>();

    /**
     * Any level works because it resolves to the server's overworld storage, which loads the file
     * named by FILE_ID or creates an empty instance.
     */
    public static EmilyMemory get(ServerLevel anyLevel) {
        return anyLevel.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, FILE_ID);
    }

    // --- Waypoints ---------------------------------------------------------

    public synchronized List<Waypoint> all(UUID player) {
        List<Waypoint> list = waypoints.get(player);
        // A copy lets callers iterate without holding the lock and without changing stored data.
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Returns the first hit of the earliest matching pass, in list order: exact name, name prefix,
     * name substring, then kind. With "Home" and "Homestead" stored, "home" returns "Home", while
     * "stead" reaches the substring pass and returns "Homestead".
     */
    public synchronized Waypoint find(UUID player, String name) {
        if (name == null || name.isBlank()) return null;
        // Stored names are not lower-cased, so each pass lower-cases the name before comparing.
        String needle = name.trim().toLowerCase(Locale.ROOT);
        List<Waypoint> list = waypoints.get(player);
        if (list == null || list.isEmpty()) return null;
        for (Waypoint wp : list) {
            if (wp.name().equalsIgnoreCase(needle)) return wp;
        }
        for (Waypoint wp : list) {
            if (wp.name().toLowerCase(Locale.ROOT).startsWith(needle)) return wp;
        }
        for (Waypoint wp : list) {
            if (wp.name().toLowerCase(Locale.ROOT).contains(needle)) return wp;
        }
        // Fall back to matching the waypoint kind
        for (Waypoint wp : list) {
            // Exact kind match is tried before a kind substring.
            if (wp.kind().equalsIgnoreCase(needle)) return wp;
        }
        for (Waypoint wp : list) {
            if (wp.kind().toLowerCase(Locale.ROOT).contains(needle)) return wp;
        }
        return null;
    }

    /**
     * At least one of name and kind must be non-null, since the chosen value is trimmed.
     */
    public synchronized Waypoint remember(UUID player, String name, ResourceKey<Level> dimension,
                                          BlockPos pos, String kind) {
        name = (name != null && !name.isBlank() ? name : kind).trim();
        // Truncating before the duplicate check means a long name matches its stored 40-character
        // form.
        if (name.length() > 40) name = name.substring(0, 40);
        String dimId = dimension.location().toString();
        List<Waypoint> list = waypoints.computeIfAbsent(player, uuid -> new ArrayList<>());
        // Replace existing waypoint with the same name (case-insensitive).
        Waypoint made = new Waypoint(name, dimId, pos.getX(), pos.getY(), pos.getZ(),
                kind == null || kind.isBlank() ? "place" : kind.trim().toLowerCase(Locale.ROOT),
                System.currentTimeMillis());
        // A replacement keeps its list position but gets a fresh created time and kind.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name().equalsIgnoreCase(name)) {
                list.set(i, made);
                setDirty();
                return made;
            }
        }
        list.add(made);
        // Sorting by created permanently reorders the list oldest-first, which also changes the
        // order find scans; with 81 entries the single oldest is removed, leaving 80.
        if (list.size() > MAX_WAYPOINTS) {
            list.sort(java.util.Comparator.comparingLong(Waypoint::created));
            while (list.size() > MAX_WAYPOINTS) list.remove(0);
        }
        setDirty();
        return made;
    }

    /**
     * Removes every entry whose name equals the given one ignoring case; unlike find, there is no
     * prefix or substring matching.
     */
    public synchronized boolean forget(UUID player, String name) {
        List<Waypoint> list = waypoints.get(player);
        if (list == null) return false;
        boolean removed = list.removeIf(wp -> wp.name().equalsIgnoreCase(name));
        if (removed) setDirty();
        return removed;
    }

    /** Nearest waypoint of a given kind/name substring in the given dimension (any if null). */
    public synchronized @Nullable Waypoint nearest(UUID player, String dimensionId,
                                                   BlockPos from, String wanted) {
        List<Waypoint> list = waypoints.get(player);
        if (list == null || list.isEmpty()) return null;
        // Kinds are stored lower-cased, so the needle is compared with them directly; a null or
        // blank wanted matches every waypoint, and dimensionId must be a full level id like those
        // remember stores.
        String needle = wanted == null ? "" : wanted.toLowerCase(Locale.ROOT);
        return list.stream()
                .filter(wp -> dimensionId == null || wp.dimension().equals(dimensionId))
                .filter(wp -> needle.isBlank()
                        || wp.kind().contains(needle)
                        || wp.name().toLowerCase(Locale.ROOT).contains(needle))
                .min(java.util.Comparator.comparingDouble(wp -> wp.pos().distSqr(from)))
                .orElse(null);
    }

    // --- Journal & profile -------------------------------------------------

    public synchronized void note(UUID player, String note) {
        // Blank or null notes are ignored and do not mark the data dirty.
        if (note == null || note.isBlank()) return;
        List<String> entries = journal.computeIfAbsent(player, uuid -> new ArrayList<>());
        // Notes are cut to 180 characters; once over 40 entries the oldest are dropped from the
        // front.
        entries.add(note.length() > 180 ? note.substring(0, 180) : note);
        while (entries.size() > MAX_JOURNAL) entries.remove(0);
        setDirty();
    }

    public synchronized List<String> recentNotes(UUID player, int max) {
        List<String> entries = journal.get(player);
        if (entries == null || entries.isEmpty()) return List.of();
        // With 10 entries and max 3, from is 7 and entries 7 to 9 are returned oldest first; a max
        // of zero or less is treated as 1.
        int from = Math.max(0, entries.size() - Math.max(1, max));
        return List.copyOf(entries.subList(from, entries.size()));
    }

    /**
     * A null value is stored as an empty string, which profile treats the same as an absent key.
     */
    public synchronized void setProfile(UUID player, String key, String value) {
        profiles.computeIfAbsent(player, uuid -> new CompoundTag())
                .putString(key, value == null ? "" : value);
        setDirty();
    }

    public synchronized String profile(UUID player, String key, String fallback) {
        CompoundTag tag = profiles.get(player);
        // The fallback is returned when the player has no profile, the key is missing, or its
        // value is blank.
        if (tag == null || !tag.contains(key)) return fallback;
        String value = tag.getString(key);
        return value.isBlank() ? fallback : value;
    }

    // --- Persistence -------------------------------------------------------

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Layout per section: a compound keyed by the player UUID string, holding a list of entry
        // compounds, or for profiles the fact compound itself.
        CompoundTag waypointTag = new CompoundTag();
        for (var entry : waypoints.entrySet()) {
            ListTag list = new ListTag();
            for (Waypoint wp : entry.getValue()) list.add(wp.save());
            waypointTag.put(entry.getKey().toString(), list);
        }
        tag.put("waypoints", waypointTag);

        CompoundTag journalTag = new CompoundTag();
        for (var entry : journal.entrySet()) {
            ListTag list = new ListTag();
            for (String line : entry.getValue()) {
                CompoundTag note = new CompoundTag();
                note.putString("line", line);
                list.add(note);
            }
            journalTag.put(entry.getKey().toString(), list);
        }
        tag.put("journal", journalTag);

        CompoundTag profileTag = new CompoundTag();
        for (var entry : profiles.entrySet()) {
            // Copying keeps the written tag from sharing the live profile compound.
            profileTag.put(entry.getKey().toString(), entry.getValue().copy());
        }
        tag.put("profiles", profileTag);
        return tag;
    }

    private static EmilyMemory load(CompoundTag tag, HolderLookup.Provider registries) {
        EmilyMemory memory = new EmilyMemory();
        CompoundTag waypointTag = tag.getCompound("waypoints");
        for (String key : waypointTag.getAllKeys()) {
            try {
                // A malformed key makes UUID.fromString throw IllegalArgumentException; the catch
                // skips only that player's entries.
                UUID player = UUID.fromString(key);
                // Requesting compound-typed elements yields an empty list when the stored list
                // holds another type.
                ListTag list = waypointTag.getList(key, Tag.TAG_COMPOUND);
                List<Waypoint> entries = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) entries.add(Waypoint.load(list.getCompound(i)));
                memory.waypoints.put(player, entries);
            } catch (IllegalArgumentException ignored) { }
        }
        CompoundTag journalTag = tag.getCompound("journal");
        for (String key : journalTag.getAllKeys()) {
            try {
                UUID player = UUID.fromString(key);
                ListTag list = journalTag.getList(key, Tag.TAG_COMPOUND);
                List<String> entries = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) entries.add(list.getCompound(i).getString("line"));
                memory.journal.put(player, entries);
            } catch (IllegalArgumentException ignored) { }
        }
        CompoundTag profileTag = tag.getCompound("profiles");
        for (String key : profileTag.getAllKeys()) {
            try {
                // Copying detaches the live profile from the tag being read.
                memory.profiles.put(UUID.fromString(key), profileTag.getCompound(key).copy());
            } catch (IllegalArgumentException ignored) { }
        }
        return memory;
    }
}
