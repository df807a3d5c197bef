package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperManager;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Movement and distance helpers built on the existing navigation system.
 * Emily does not pathfind herself; she asks the mob navigator to walk to a
 * goal and retries until she is close enough.
 */
public final class EmilyNav {
    private EmilyNav() {}

    public static double distSqr(HelperEntity entity, BlockPos pos) {
        return entity.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static double distSqr(HelperEntity entity, double x, double y, double z) {
        return entity.distanceToSqr(x, y, z);
    }

    public static boolean isNear(HelperEntity entity, BlockPos pos, double range) {
        // Squared distances are compared to avoid a square root. For example, a range of 2.5 means
        // 6.25.
        return distSqr(entity, pos) <= range * range;
    }

    public static boolean isNear(HelperEntity entity, Entity other, double range) {
        return entity.distanceToSqr(other) <= range * range;
    }

    /** True when the block's center is within reach of Emily's eyes. */
    public static boolean inReach(HelperEntity entity, BlockPos pos, double reach) {
        return entity.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach;
    }

    /**
     * Walk toward a position. Returns true once within {@code range}.
     * Re-issues the path periodically so short stalls recover on their own.
     */
    public static boolean moveTo(HelperEntity entity, BlockPos pos, double speed, double range) {
        // Arrival stops navigation, so the caller may take over movement.
        if (isNear(entity, pos, range)) {
            entity.getNavigation().stop();
            return true;
        }
        // Callers invoke this every tick. The path is reissued when navigation goes idle or once
        // per 20 ticks, so a stalled path gets replaced.
        if (entity.getNavigation().isDone() || entity.tickCount % 20 == 0) {
            entity.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, speed);
        }
        return false;
    }

    public static boolean moveTo(HelperEntity entity, Entity other, double speed, double range) {
        if (entity.distanceToSqr(other) <= range * range) {
            entity.getNavigation().stop();
            return true;
        }
        if (entity.getNavigation().isDone() || entity.tickCount % 20 == 0) {
            entity.getNavigation().moveTo(other, speed);
        }
        return false;
    }

    /** True when a path to the position exists. */
    public static boolean canPathTo(HelperEntity entity, BlockPos pos) {
        return entity.getNavigation().createPath(pos, 1) != null;
    }

    public static void lookAt(HelperEntity entity, BlockPos pos) {
        entity.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 40.0f, 40.0f);
    }

    public static void lookAt(HelperEntity entity, Entity other) {
        entity.getLookControl().setLookAt(other, 40.0f, 40.0f);
    }

    public static void stop(HelperEntity entity) {
        entity.getNavigation().stop();
        entity.setDeltaMovement(0.0, entity.getDeltaMovement().y, 0.0);
    }

    // --- Teleportation / safe spots ------------------------------------

    /** Nearest spot around a position where a body can stand, searching outward shell by shell. */
    public static @Nullable BlockPos findSafeSpot(Level level, Entity body, BlockPos around, int radius) {
        // The search goes shell by shell outward, and within a shell, from 3 above down to 5
        // below. Nearer shells always win, and higher spots win within a shell. r = 0 checks only
        // the column at the center, and radius 8 visits 17 × 17 × 9 = 2601 positions.
        for (int r = 0; r <= radius; r++) {
            for (int dy = 3; dy >= -5; dy--) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // This keeps only the ring where dx or dz is at the edge. At r = 2 that is
                        // 16 columns per layer.
                        if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue; // shell only
                        BlockPos candidate = around.offset(dx, dy, dz);
                        if (isSafeStand(level, body, candidate)) return candidate;
                    }
                }
            }
        }
        return null;
    }

    /** Solid ground, two passable blocks, no fluid — somewhere a body can stand. */
    public static boolean isSafeStand(Level level, Entity body, BlockPos feetPos) {
        BlockPos below = feetPos.below();
        BlockPos head = feetPos.above();
        if (!level.getBlockState(below).blocksMotion()) return false;
        if (!level.getBlockState(feetPos).getFluidState().isEmpty()) return false;
        if (level.getBlockState(feetPos).blocksMotion() || level.getBlockState(head).blocksMotion()) return false;
        if (!level.getBlockState(head).getFluidState().isEmpty() || !level.getBlockState(feetPos).getFluidState().isEmpty()) return false;
        // With no body, the block checks alone decide.
        if (body == null) return true;
        // The offsets move the bounding box so its bottom center sits at the center of the feet
        // block.
        double ox = feetPos.getX() + 0.5 - body.getX();
        double oy = feetPos.getY() - body.getY();
        double oz = feetPos.getZ() + 0.5 - body.getZ();
        return level.noCollision(body, body.getBoundingBox().move(ox, oy, oz));
    }

    /** Instantly places Emily next to a target position. Same-level only. */
    public static boolean teleportNear(HelperEntity entity, BlockPos target, int radius) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        BlockPos dest = findSafeSpot(level, entity, target, radius);
        // With no standing spot, the raw target is used as is.
        if (dest == null) dest = target;
        entity.teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
        entity.getNavigation().stop();
        entity.setDeltaMovement(0.0, 0.0, 0.0);
        // Resetting fall distance keeps a fall in progress from dealing damage on arrival.
        entity.fallDistance = 0.0f;
        level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY(0.6), entity.getZ(), 28, 0.35, 0.6, 0.35, 0.12);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.15f);
        return true;
    }

    /** Moves Emily's entity to a position in the given level, which may be another one. */
    public static boolean teleportTo(HelperEntity entity, ServerLevel level, BlockPos target) {
        // The search runs in the destination level.
        BlockPos dest = findSafeSpot(level, entity, target, 8);
        if (dest == null) dest = target;
        // In the same level, a second, smaller search runs around the spot already found.
        if (entity.level() == level) return teleportNear(entity, dest, 3);
        ((ServerLevel) entity.level()).sendParticles(ParticleTypes.REVERSE_PORTAL,
                entity.getX(), entity.getY(0.6), entity.getZ(), 30, 0.3, 0.6, 0.3, 0.1);
        boolean ok = HelperManager.teleportTo(entity, level, dest);
        // Arrival effects play only on success, while the departure particles above play either
        // way.
        if (ok) {
            level.sendParticles(ParticleTypes.PORTAL, dest.getX() + 0.5, dest.getY() + 0.5, dest.getZ() + 0.5,
                    30, 0.3, 0.6, 0.3, 0.1);
            level.playSound(null, dest.getX(), dest.getY(), dest.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.0f);
        }
        return ok;
    }
}
