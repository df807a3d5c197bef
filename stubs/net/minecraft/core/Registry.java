// Stand-in for Minecraft's Registry (the game cannot be had here).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A plain id <-> value map in registration order.
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // Id answered for unknown values and value answered for unknown ids (air for items and blocks).
    private final ResourceLocation defaultId;
    // The class whose static initialiser registers the vanilla values; loaded on the first lookup.
    private String bootstrapClass;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, String bootstrapClass) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrapClass = bootstrapClass;
    }

    public T register(ResourceLocation id, T value) {
        return registerForHolder(id, value).value();
    }

    public Holder.Reference<T> registerForHolder(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        // A repeated id or value silently replaces the old entry here, whereas Minecraft's
        // registry throws on a duplicate key and refuses registration once frozen.
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerForHolder(id, value);
    }

    private void bootstrap() {
        if (bootstrapClass == null) return;
        String name = bootstrapClass;
        bootstrapClass = null;
        try {
            Class.forName(name, true, Registry.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public ResourceLocation getKey(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? defaultId : holder.key().location();
    }

    public T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public Set<ResourceLocation> keySet() {
        bootstrap();
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }

    public Stream<Holder.Reference<T>> holders() {
        bootstrap();
        return byId.values().stream();
    }

    public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Holder.direct(value) : holder;
    }
}
