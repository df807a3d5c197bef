// Stand-in for Minecraft's HumanoidArm (the game cannot be had here).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
