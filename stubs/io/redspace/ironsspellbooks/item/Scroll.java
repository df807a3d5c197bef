// Stand-in for Iron's Spells' Scroll (the mod cannot be had here).
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

// A one-use spell scroll; spells are inscribed from it into a spell book.
public class Scroll extends Item {
    public Scroll(Properties properties) {
        super(properties);
    }
}
