/*
 * Runs a gather job one tick at a time: each tick either works the block it has locked onto or,
 * when none is set, counts down a scan cooldown and searches for a new one. Working a block means
 * walking within reach, checking the tool, swinging for a computed number of ticks, then breaking
 * it and counting it. Every 20 entity ticks, drops within 3 blocks go into the bag. The job ends
 * when enough blocks are broken, the bag has at most one free slot, the search keeps failing after
 * 80 ticks, a tool is lacking for a hard block, or 7200 ticks pass.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gathers the named block type, collecting nearby drops into Emily's bag.
 */
public class EmilyGatherTask implements EmilyTask {

    /**
     * Normalized target name, shared by the search, the state check and the spoken messages.
     */
    private final String target;
    private final int desired;
    private int gathered;
    private int elapsed;
    private int scanCooldown;
    private BlockPos current;
    private BlockPos breakerPos;
    private int breakTicks;
    /**
     * Swing ticks needed for the block at breakerPos, fixed when work on that block begins.
     */
    private int breakTotal;
    /**
     * Once set, every later tick returns FAILED without doing anything.
     */
    private boolean failed;

    public EmilyGatherTask(String target, int desired) {
        // Null or blank input means logs, and the name is trimmed and lowercased so the aliases
        // below match regardless of case.
        String resolved = target == null || target.isBlank()
                ? "logs"
                : target.trim().toLowerCase(Locale.ROOT);
        if (resolved.equals("wood") || resolved.equals("tree")
                || resolved.equals("trees") || resolved.equals("timber")) {
            resolved = "logs";
        }
        if (resolved.equals("food") || resolved.equals("farm") || resolved.equals("harvest")) {
            resolved = "mature crops";
        }
        this.target = resolved;
        // A count of zero or less means 32 for logs and 16 otherwise, and larger requests are
        // capped, so 500 becomes 256.
        this.desired = desired <= 0 ? (this.target.equals("logs") ? 32 : 16) : Math.min(256, desired);
    }

    @Override
    public String name() {
        return "gather";
    }

    @Override
    public String label() {
        // For example "gathering logs (3/32)".
        return "gathering " + target + " (" + gathered + "/" + desired + ")";
    }

    @Override
    public void start(HelperEntity emily, EmilyAgent agent) {
        agent.say(target.equals("logs")
                        ? "Getting some wood. I'll keep an eye out for anything interesting."
                        : "Harvesting " + target + " now.",
                "calm");
    }

    @Override
    public Status tick(HelperEntity emily, EmilyAgent agent) {
        if (failed) return Status.FAILED;
        if (!(emily.level() instanceof ServerLevel level)) return Status.FAILED;

        elapsed++;
        // The cap counts only ticks that get past the two checks above.
        if (elapsed > 7200) return Status.FAILED;

        // This ends as DONE even when nothing was gathered.
        if (EmilyBlocks.freeBagSlots(emily) <= 1) {
            agent.say("My bag is full. I'm done gathering for now.", "calm");
            return Status.DONE;
        }

        if (emily.tickCount % 20 == 0) collectItems(emily, level);

        if (current != null) {
            BlockState state = level.getBlockState(current);
            // The block was broken or changed by something else, so the target is dropped and a
            // new search runs once the cooldown reaches zero.
            if (state.isAir() || !matchesState(state)) {
                current = null;
                breakerPos = null;
                return Status.RUNNING;
            }

            // The limit is a squared distance of 20, about 4.5 blocks from the eyes to the block
            // centre.
            if (emily.getEyePosition().distanceToSqr(Vec3.atCenterOf(current)) > 20.0) {
                // The 200-tick test uses the whole task's elapsed count, so after the first 200
                // ticks any failed path request drops the target at once.
                if (!EmilyNav.moveTo(emily, current, 1.2, 2.0) && elapsed > 200) current = null;
                return Status.RUNNING;
            }

            // Without a suitable tool, soft blocks are still broken, but a destroy speed above 2.0
            // fails the task for good.
            if (!EmilyBlocks.equipTool(emily, state)
                    && state.getDestroySpeed(level, current) > 2.0f) {
                agent.say("I need a better tool for this.", "worried");
                failed = true;
                return Status.FAILED;
            }
            EmilyNav.stop(emily);
            EmilyNav.lookAt(emily, current);
            // A fresh target restarts the swing timer, so progress never carries over from one
            // block to another.
            if (breakerPos == null || !breakerPos.equals(current)) {
                breakerPos = current;
                breakTicks = 0;
                // With at least 3 ticks, even instantly breakable blocks show a short swing.
                breakTotal = Math.max(3, EmilyBlocks.miningTicks(level, current, state, emily.getMainHandItem()));
            }
            breakTicks++;
            emily.triggerSwingAnim();
            // Particles and the hit sound play on every fourth swing tick.
            if (breakTicks % 4 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        current.getX() + 0.5, current.getY() + 0.5, current.getZ() + 0.5,
                        4, 0.2, 0.2, 0.2, 0.03);
                emily.playSound(state.getSoundType().getHitSound(), 0.5f, 0.9f);
            }
            // With breakTotal 10, the block breaks on the tenth swing tick.
            if (breakTicks >= breakTotal) {
                EmilyBlocks.breakBlock(emily, level, current, emily.getMainHandItem());
                gathered++;
                current = null;
                breakerPos = null;
                breakTicks = 0;
                if (gathered >= desired) {
                    agent.say("Got " + gathered + " " + target + ". Taking them home.",
                            "cheerful");
                    return Status.DONE;
                }
            }
            return Status.RUNNING;
        }

        // The cooldown starts at 0, so the first idle tick scans at once, and after that it scans
        // every 10 ticks.
        if (--scanCooldown <= 0) {
            scanCooldown = 10;
            current = find(level, emily, agent);
            if (current == null) {
                if (gathered >= desired) return Status.DONE;
                // Before 80 ticks it keeps scanning; after that it gives up, ending as DONE if
                // anything was gathered and FAILED otherwise.
                if (elapsed > 80) {
                    agent.say("I can't find any more " + target + " nearby.", "worried");
                    return gathered > 0 ? Status.DONE : Status.FAILED;
                }
            }
        }
        return Status.RUNNING;
    }

    private BlockPos find(ServerLevel level, HelperEntity emily, EmilyAgent agent) {
        BlockPos from = emily.blockPosition();
        // Logs get a wide, tall search box, while other targets stay within 3 blocks vertically.
        int horizontal = target.equals("logs") ? 24 : 16;
        int vertical = target.equals("logs") ? 16 : 3;
        BlockPos found = EmilyBlocks.findTarget(level, emily, from, target,
                horizontal, vertical, false, agent.ownerId());
        if (found != null) return found;
        // Fall back to any matching block in the same range around Emily.
        return EmilyBlocks.findAny(level, from, target, horizontal, vertical);
    }

    private boolean matchesState(BlockState state) {
        if (target.equals("mature crops")) {
            // Mature crops must carry the crops tag, be a CropBlock and be at maximum age.
            return state.is(BlockTags.CROPS) && state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
        }
        return EmilyBlocks.matches(target, state);
    }

    private void collectItems(HelperEntity emily, ServerLevel level) {
        // The 8-block box is only a coarse query; the loop keeps items within a squared distance
        // of 9, which is 3 blocks.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(emily.blockPosition()).inflate(8.0),
                item -> item.isAlive() && !item.getItem().isEmpty());
        for (ItemEntity item : items) {
            if (emily.distanceToSqr(item) > 9.0) continue;
            // A copy goes into the bag, and then the world entity is removed so it cannot be
            // picked up twice.
            emily.addToBagOrDrop(item.getItem().copy());
            item.discard();
        }
    }

    @Override
    public boolean roaming() {
        return true;
    }

    @Override
    public boolean quietOnDone() {
        return true;
    }
}
