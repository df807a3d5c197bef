// Stand-in for NeoForge's ItemAbility (NeoForge cannot be had here).
package net.neoforged.neoforge.common;

// Something an item can do (block with a shield, ...), asked through ItemStack.canPerformAction.
public record ItemAbility(String name) {
}
