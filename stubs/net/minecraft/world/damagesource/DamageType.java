// Stand-in for Minecraft's DamageType (the game cannot be had here).
package net.minecraft.world.damagesource;

/**
 * Lacks the game's scaling, effects and death-message fields.
 */
public record DamageType(String msgId, float exhaustion) {
}
