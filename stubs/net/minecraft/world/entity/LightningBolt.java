// Stand-in for Minecraft's LightningBolt (the game cannot be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

// Strikes on its first tick (unless visual only): 5 damage and fire to entities within 3
// blocks; gone after a few ticks.
public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 3;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount == 1) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 10000.0F, 0.8F);
            if (!visualOnly) {
                for (Entity entity : level().getEntitiesOfClass(Entity.class, getBoundingBox().inflate(3.0, 6.0, 3.0),
                        e -> e != this && e.isAlive())) {
                    // Ignites and hurts directly, skipping each entity's thunderHit (creeper
                    // charging, pig conversion), and places no fire, unlike Minecraft.
                    entity.igniteForSeconds(8.0F);
                    entity.hurt(damageSources().lightningBolt(), 5.0F);
                }
            }
        }
        if (--life < 0) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
