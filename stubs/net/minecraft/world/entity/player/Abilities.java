// Stand-in for Minecraft's Abilities (the game cannot be had here).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
}
