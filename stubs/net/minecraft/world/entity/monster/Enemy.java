// Stand-in for Minecraft's Enemy (the game cannot be had here).
package net.minecraft.world.entity.monster;

// Marks hostile mobs.
public interface Enemy {
}
