// Stand-in for Minecraft's HolderSet (the game cannot be had here).
package net.minecraft.core;

import java.util.List;

// A set of registry entries, here only a listed one.
public interface HolderSet<T> {
    boolean contains(Holder<T> holder);

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }
    }
}
