// Stand-in for Minecraft's SmallFireball (the game cannot be had here).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

// Speeds up along its direction without falling; sets what it hits on fire for 5 damage.
public class SmallFireball extends Projectile {
    private Vec3 acceleration = Vec3.ZERO;

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 direction) {
        this(EntityType.SMALL_FIREBALL, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY(), owner.getZ());
        this.acceleration = direction.normalize().scale(0.1);
        setDeltaMovement(acceleration);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount > 200) {
            discard();
            return;
        }
        if (!flyAndHit()) setDeltaMovement(getDeltaMovement().add(acceleration).scale(0.95));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        if (!target.fireImmune()) target.igniteForSeconds(5.0F);
        target.hurt(damageSources().fireball(this, owner != null ? owner : this), 5.0F);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // Only vanishes, whereas the game's small fireball also lights fire beside the block it
        // hits when mob griefing allows.
        discard();
    }
}
