// Stand-in for Minecraft's Enchantment (the game cannot be had here).
package net.minecraft.world.item.enchantment;

// No enchantment is defined here; the type exists for ItemEnchantments' holders.
public class Enchantment {
}
