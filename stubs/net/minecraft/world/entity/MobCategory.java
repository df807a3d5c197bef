// Stand-in for Minecraft's MobCategory (the game cannot be had here).
package net.minecraft.world.entity;

/**
 * Fewer categories than Minecraft, which also has water ones.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    MISC;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
