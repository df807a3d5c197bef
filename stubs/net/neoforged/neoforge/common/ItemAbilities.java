// Stand-in for NeoForge's ItemAbilities (NeoForge cannot be had here).
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility SHIELD_BLOCK = new ItemAbility("shield_block");
}
