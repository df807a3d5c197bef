// Stand-in for Minecraft's ProjectileWeaponItem (the game cannot be had here).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.world.entity.projectile.AbstractArrow;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * The three arrow items are matched by name, while Minecraft tests the arrows item tag.
     */
    public static final Predicate<ItemStack> ARROW_ONLY =
            s -> s.is(Items.ARROW) || s.is(Items.SPECTRAL_ARROW) || s.is(Items.TIPPED_ARROW);

    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }

    // NeoForge's hook for weapons that change the arrow they fire; these fire it unchanged.
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectile, ItemStack weapon) { return arrow; }
}
