// Stand-in for Minecraft's DataComponentType (the game cannot be had here).
package net.minecraft.core.component;

// The key of one kind of data an item stack can carry; T is the value's type.
public final class DataComponentType<T> {
}
