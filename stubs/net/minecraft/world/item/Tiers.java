// Stand-in for Minecraft's Tiers, tool materials (the game cannot be had here).
package net.minecraft.world.item;

public enum Tiers {
    // mining level (0 wood/gold ... 4 netherite), durability, mining speed, attack damage bonus
    WOOD(0, 59, 2f, 0f),
    STONE(1, 131, 4f, 1f),
    IRON(2, 250, 6f, 2f),
    DIAMOND(3, 1561, 8f, 3f),
    GOLD(0, 32, 12f, 0f),
    NETHERITE(4, 2031, 9f, 4f);

    /**
     * Minecraft's Tiers hold a tag of blocks they cannot drop instead of this level.
     */
    final int level;
    private final int uses;
    private final float speed;
    private final float damage;

    Tiers(int level, int uses, float speed, float damage) {
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
    }

    public int getUses() { return uses; }
    public float getSpeed() { return speed; }
    public float getAttackDamageBonus() { return damage; }
}
