// Stand-in for Minecraft's NBT Tag (the game cannot be had here).
package net.minecraft.nbt;

// A node of saved data. Compounds and lists are Tags; the numbers and strings inside a compound
// are kept as plain Java values, with these type ids.
public interface Tag {
    /**
     * The ids match the game's; its short, byte-array and long-array ids have no counterpart here.
     */
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();
}
