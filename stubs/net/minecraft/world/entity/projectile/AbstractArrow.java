// Stand-in for Minecraft's AbstractArrow (the game cannot be had here).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

// Falls as it flies; damage is speed times base damage. Stuck in a block it can be picked up
// (when allowed) and disappears after a minute.
public abstract class AbstractArrow extends Projectile {
    /**
     * Picks up from any live player within a block on each tick and ignores CREATIVE_ONLY, whereas
     * the game picks up only when a player touches the arrow, in playerTouch.
     */
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean inGround;
    private int inGroundTime;
    private ItemStack pickupItem = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        this.pickupItem = pickupItem.copy();
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public ItemStack getPickupItem() {
        return pickupItem.copy();
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (!level().isClientSide && ++inGroundTime >= 1200) discard();
            else if (!level().isClientSide && pickup == Pickup.ALLOWED) tryPickup();
            return;
        }
        if (!flyAndHit()) setDeltaMovement(getDeltaMovement().scale(0.99).add(0.0, -0.05, 0.0));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        // Unlike the game, there is no critical-arrow bonus, piercing or knockback.
        int damage = (int) Math.ceil(Math.max(0.0, getDeltaMovement().length() * baseDamage));
        Entity owner = getOwner();
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurt(damageSources().arrow(this, owner != null ? owner : this), damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        inGround = true;
        setDeltaMovement(0.0, 0.0, 0.0);
    }

    private void tryPickup() {
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0), Player::isAlive)) {
            if (player.getInventory().add(getPickupItem())) {
                discard();
                return;
            }
        }
    }
}
