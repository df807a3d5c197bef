// Stand-in for Minecraft's BuiltInRegistries (the game cannot be had here).
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

// The game's registries. Vanilla values are registered by the static initialiser of the class
// named here (Items, Blocks...), which each registry loads on its first lookup.
public final class BuiltInRegistries {
    /**
     * Registries are indexed by key for byKey; the game has no such map and holds its registries
     * in BuiltInRegistries.REGISTRY.
     */
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new HashMap<>();

    public static final Registry<Item> ITEM = create(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    /**
     * This registry has no default entry here; the game's entity type registry is a defaulted one
     * whose default is the pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null, "net.minecraft.world.entity.EntityType");
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null, "net.minecraft.world.effect.MobEffects");
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null, "net.minecraft.world.entity.ai.attributes.Attributes");
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null, "net.minecraft.core.particles.ParticleTypes");

    // A data-pack registry in the real game, reached through RegistryAccess; filled here like the rest.
    static {
        create(Registries.STRUCTURE, null, "net.minecraft.world.level.levelgen.structure.Structure");
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath, String bootstrapClass) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath), bootstrapClass);
        BY_KEY.put(key, registry);
        return registry;
    }

    // The registry named by a key; registries without a constant here (attachment types...) are
    // made on first use.
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // The game has no such method. Here an unknown key silently gets a new, empty registry
        // that has no bootstrap class.
        return (Registry<T>) BY_KEY.computeIfAbsent(key, k -> new Registry<>(key, null, null));
    }
}
