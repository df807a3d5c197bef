// Stand-in for Minecraft's TagKey (the game cannot be had here).
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A named group of registry values. Members are recorded with bind by the classes that create
// the values (Blocks, Items, EntityType...), and asked with contains.
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Members live only in this static map, filled by bind; the game's TagKey holds none, as tag
     * contents come from data packs.
     */
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new HashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public void bind(T value) {
        MEMBERS.computeIfAbsent(this, k -> new HashSet<>()).add(value);
    }

    public boolean contains(T value) {
        return MEMBERS.getOrDefault(this, Set.of()).contains(value);
    }

    // Every tag of the given registry that holds the value.
    @SuppressWarnings("unchecked")
    public static <T> Stream<TagKey<T>> tagsOf(ResourceKey<? extends Registry<T>> registry, T value) {
        return MEMBERS.entrySet().stream()
                .filter(e -> e.getKey().registry().equals(registry) && e.getValue().contains(value))
                .map(e -> (TagKey<T>) e.getKey());
    }
}
