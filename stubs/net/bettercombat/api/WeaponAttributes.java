// Stand-in for Better Combat's WeaponAttributes (the mod cannot be had here).
package net.bettercombat.api;

// How a weapon is swung: its category, reach in blocks, and whether it takes both hands.
public record WeaponAttributes(String category, double attackRange, boolean twoHanded) {
    public boolean isTwoHanded() { return twoHanded; }
}
