// Stand-in for NeoForge's ItemCapability (NeoForge cannot be had here).
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// Something an item stack can expose (an item handler, ...): a provider per item, asked by ItemStack.getCapability.
public final class ItemCapability<T, C> {
    private final Map<Item, Function<ItemStack, T>> providers = new HashMap<>();

    public void register(Item item, Function<ItemStack, T> provider) {
        // Replaces an earlier provider; NeoForge keeps all, asking each until one gives non-null.
        providers.put(item, provider);
    }

    // null when the stack's item has no provider.
    public T getCapability(ItemStack stack) {
        Function<ItemStack, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.apply(stack);
    }
}
