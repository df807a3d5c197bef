// Stand-in for Minecraft's ProjectileUtil (the game cannot be had here).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    // The arrow a mob shoots: base damage from the bow's power, as for skeletons.
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float velocity, ItemStack weapon) {
        // Always a plain Arrow, whereas in the game the ammo's arrow item chooses.
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.copyWithCount(1));
        arrow.setBaseDamage(velocity * 2.0F + shooter.getRandom().nextGaussian() * 0.25);
        return arrow;
    }
}
