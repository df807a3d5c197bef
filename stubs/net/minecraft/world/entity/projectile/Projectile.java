// Stand-in for Minecraft's Projectile (the game cannot be had here).
package net.minecraft.world.entity.projectile;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

// A thrown or shot entity with an owner. Each tick it flies along its motion and, on the first
// entity or solid block on the way, posts ProjectileImpactEvent; unless that is cancelled, it hits.
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    // Aims along (x, y, z) at the given speed, spread by the inaccuracy.
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(dir);
        setYRot((float) Math.toDegrees(Math.atan2(dir.x, dir.z)));
        setXRot((float) Math.toDegrees(Math.atan2(dir.y, dir.horizontalDistance())));
    }

    // Moves along the motion; returns true when something was hit (and the hit not cancelled).
    protected boolean flyAndHit() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = findHit(from, to);
        if (hit != null && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            setPos(hit.getLocation());
            if (hit instanceof EntityHitResult entityHit) onHitEntity(entityHit);
            else onHitBlock((BlockHitResult) hit);
            return true;
        }
        setPos(to);
        return false;
    }

    private HitResult findHit(Vec3 from, Vec3 to) {
        Vec3 step = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(step.length() / 0.1));
        Vec3 blockHit = null;
        BlockPos blockPos = null;
        for (int i = 1; i <= steps && blockHit == null; i++) {
            Vec3 p = from.add(step.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            // Samples every 0.1 block and always reports the UP face, unlike the game's exact ray
            // clip, which gives the face struck.
            if (level().getBlockState(pos).blocksMotion()) {
                blockHit = p;
                blockPos = pos;
            }
        }
        Vec3 end = blockHit != null ? blockHit : to;
        Optional<EntityHitResult> entityHit = level().getEntitiesOfClass(Entity.class,
                getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0), this::canHitEntity).stream()
                .map(e -> e.getBoundingBox().inflate(0.3).clip(from, end).map(p -> new EntityHitResult(e, p)))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(h -> h.getLocation().distanceToSqr(from)));
        if (entityHit.isPresent()) return entityHit.get();
        return blockHit == null ? null : new BlockHitResult(blockHit, Direction.UP, blockPos, false);
    }

    // Not itself, not the dead, and not its owner during its first ticks out.
    protected boolean canHitEntity(Entity entity) {
        // Spares the owner for five ticks, where the game spares it until the projectile has left
        // the owner's box.
        return entity != this && entity.isAlive() && !(entity instanceof Projectile)
                && (entity != owner || tickCount > 5);
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Saves nothing, so the owner is lost on reload, whereas the game stores the owner's UUID.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
