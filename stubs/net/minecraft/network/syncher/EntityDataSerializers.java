// Stand-in for Minecraft's EntityDataSerializers (the game cannot be had here).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * These only copy values; the game's serializers also carry the stream codec that sends each
 * value.
 */
public final class EntityDataSerializers {
    // These values are immutable, so the client may share them.
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<Integer> INT = value -> value;
    public static final EntityDataSerializer<Float> FLOAT = value -> value;
    public static final EntityDataSerializer<String> STRING = value -> value;
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = value -> value;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;

    private EntityDataSerializers() {
    }
}
