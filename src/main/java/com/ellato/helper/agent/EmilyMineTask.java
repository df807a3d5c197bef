/*
 * Runs a mining job one tick at a time. start() checks for a server level, checks for the Nether
 * when the target is debris, and checks for a pickaxe. Each tick() then enforces a timeout and bag
 * space, finishes any locked block through mineOre, and otherwise scans for exposed matches. When
 * branching is on and nothing is exposed, it digs a stair shaft toward a depth picked from the
 * target name, then a straight tunnel with three-block side branches. Tunnel and branch steps can
 * set currentOre, so the next tick switches to mining it. safeToDig guards every dig step, and
 * breakForTunnel clears each two-high cell.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Mines a resource. Finds exposed matches nearby; when none are in sight,
 * digs a one-wide, two-high tunnel with periodic side branches and torches,
 * and stops early if the bag fills or a blocked tunnel cuts the dig off.
 */
public class EmilyMineTask implements EmilyTask {
    /**
     * Lower-cased, trimmed name, or "any ore" when blank. chooseDepth and EmilyBlocks match it by
     * name.
     */
    private final String target;
    /**
     * Count that ends the task with DONE. It is clamped to at most 256; zero or less gives 32 for
     * stone or cobble targets and 16 otherwise. For example, "cobblestone" with 0 gives 32, and
     * 500 gives 256.
     */
    private final int desired;
    /**
     * When false, only exposed blocks are mined, and the first scan that finds nothing fails the
     * task.
     */
    private final boolean branch;

    /**
     * Raised only when mineOre finishes a block; blocks cleared for shafts and tunnels are not
     * counted.
     */
    private int mined;
    /**
     * Ticks since the task began; past 14400 (12 minutes at 20 ticks a second) the task fails.
     */
    private int elapsed;
    /**
     * In branch mode it counts down once a tick, so scans run every 10 ticks. A finished block
     * sets it to 0 so the next tick scans.
     */
    private int scanCooldown;
    private int targetY;
    private boolean failed;
    private boolean announcedDepth;

    /**
     * Block locked for mining. While set, tick hands off to mineOre before the desired-count
     * check.
     */
    private BlockPos currentOre;
    /**
     * Block whose break progress is being tracked; a different block restarts the count.
     */
    private BlockPos breakerPos;
    private ItemStack breakerTool = ItemStack.EMPTY;
    /**
     * Ticks spent on breakerPos. The block breaks when this reaches breakTotal, which comes from
     * EmilyBlocks.miningTicks.
     */
    private int breakTicks;
    private int breakTotal;

    // Tunnel state (only used when no exposed block is nearby).
    private Direction tunnelDir;
    /**
     * Main-tunnel steps dug. A multiple of 8 places a torch, a multiple of 4 rescans, and a
     * multiple of 6 may start a branch.
     */
    private int tunnelLength;
    /**
     * Set to 14 when a branch starts and lowered once per tunnel step. Starting from 0, branches
     * open at lengths 6, 24, 42 and so on.
     */
    private int branchCooldown;
    /**
     * While true, digTunnel hands each tick to digBranch, and tunnelLength does not advance.
     */
    private boolean branchPhase;
    private int branchDepth;
    /**
     * Tunnel cell she stood in before the step that opened the branch; she walks back here
     * afterwards.
     */
    private BlockPos branchOrigin;

    /**
     * Branching is on by default.
     */
    public EmilyMineTask(String target, int desired) {
        this(target, desired, true);
    }

    public EmilyMineTask(String target, int desired, boolean branch) {
        this.target = target == null || target.isBlank() ? "any ore" : target.trim().toLowerCase(Locale.ROOT);
        this.branch = branch;
        // The fallback is larger when the target name mentions stone or cobble.
        int fallback = this.target.contains("stone") || this.target.contains("cobble") ? 32 : 16;
        this.desired = desired <= 0 ? fallback : Math.min(256, desired);
    }

    @Override
    public String name() {
        return "mine";
    }

    @Override
    public String label() {
        return "mining " + target + " (" + mined + "/" + desired + ")";
    }

    @Override
    public void start(HelperEntity entity, EmilyAgent agent) {
        // Sets failed, so every later tick returns FAILED at once.
        if (!(entity.level() instanceof ServerLevel level)) {
            failed = true;
            return;
        }
        targetY = chooseDepth(entity, target);
        boolean ancient = target.equals("ancient debris") || target.equals("debris") || target.equals("netherite");
        // The check tests whether the dimension id path contains "nether".
        if (ancient && !level.dimension().location().getPath().contains("nether")) {
            agent.say("Ancient debris is in the Nether. We need a portal before I can mine it.", "worried");
            failed = true;
            return;
        }
        // This only checks that some pickaxe is held or bagged; mineOre picks the actual tool
        // through EmilyBlocks.equipTool.
        if (!hasAnyPickaxe(entity)) {
            agent.say("I don't have a pickaxe. I can't mine like this.", "worried");
            failed = true;
            return;
        }
        // The first tunnel and shaft heading is the way she faces when the task starts.
        tunnelDir = entity.getDirection();
        agent.say("Mining " + target + ". I'll call out if I find something good.", "calm");
    }

    /** The Y level to dig toward for the target; exposed scanning still wins first. */
    private static int chooseDepth(HelperEntity entity, String target) {
        // The first matching substring wins, so "ancient debris" stops here and "redstone" never
        // reaches later checks. For a generic target at Y 150, the fallback returns 120.
        if (target.contains("debris") || target.contains("netherite")) return 15;
        if (target.contains("diamond")) return -54;
        if (target.contains("redstone")) return -54;
        if (target.contains("lapis")) return 0;
        if (target.contains("emerald")) return 90;
        if (target.contains("gold")) return -16;
        if (target.contains("iron")) return 16;
        if (target.contains("copper")) return 48;
        if (target.contains("coal")) return 64;
        if (target.contains("obsidian")) return 24;
        // Generic mining target: work at the current height band.
        return Math.max(-60, Math.min(120, entity.blockPosition().getY()));
    }

    private static boolean hasAnyPickaxe(HelperEntity entity) {
        if (entity.getMainHandItem().getItem() instanceof PickaxeItem) return true;
        if (entity.getOffhandItem().getItem() instanceof PickaxeItem) return true;
        ItemStackHandler bag = entity.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            if (bag.getStackInSlot(i).getItem() instanceof PickaxeItem) return true;
        }
        return false;
    }

    @Override
    public Status tick(HelperEntity entity, EmilyAgent agent) {
        if (failed) return Status.FAILED;
        if (!(entity.level() instanceof ServerLevel level)) return Status.FAILED;
        elapsed++;
        if (elapsed > 20 * 60 * 12) return Status.FAILED; // safety timeout: 12 minutes.

        // Leave ~1 free slot.
        if (EmilyBlocks.freeBagSlots(entity) <= 1) {
            // A full bag counts as a normal finish, not a failure.
            agent.say("My bag is full. I'm heading back with " + mined + " blocks.", "calm");
            return Status.DONE;
        }

        // Runs before the count check, so a block already locked is finished before the task can
        // end.
        if (currentOre != null) return mineOre(entity, agent, level);

        // Once the count is reached, stop before a new match can be locked in.
        if (mined >= desired) return Status.DONE;
        // Scan for exposed matches every few ticks; without branching, every tick, since a miss ends the task.
        if (!branch || --scanCooldown <= 0) {
            // The reset happens whether or not the scan finds anything.
            scanCooldown = 10;
            BlockPos found = EmilyBlocks.findTarget(level, entity, entity.blockPosition(), target, 12, 8, true, agent.ownerId());
            if (found != null) {
                currentOre = found;
                return Status.RUNNING;
            }
        }
        // Reaching this line with branching off means the scan that just ran found nothing.
        if (!branch) {
            agent.say("I can't find any exposed " + target + " around here.", "worried");
            return Status.FAILED;
        }

        // Nothing exposed in range: dig toward the layer, then tunnel.
        if (Math.abs(entity.blockPosition().getY() - targetY) > 2) {
            // The message is sent only once, even though stair digging spans many ticks.
            if (!announcedDepth) {
                announcedDepth = true;
                agent.say("Nothing exposed nearby. I'm digging down to Y " + targetY + ".", "calm");
            }
            // A tolerance of 2 applies. With targetY -54, she tunnels at -52 but keeps digging
            // stairs at -51.
            return digStairs(entity, agent, level);
        }
        return digTunnel(entity, agent, level);
    }

    private Status mineOre(HelperEntity entity, EmilyAgent agent, ServerLevel level) {
        BlockPos pos = currentOre;
        if (pos == null) return Status.RUNNING;
        BlockState state = level.getBlockState(pos);
        // The block was already broken or changed into something that no longer matches, so it is
        // dropped without counting.
        if (state.isAir() || !EmilyBlocks.matches(target, state)) {
            currentOre = null;
            return Status.RUNNING;
        }
        // Protected blocks are skipped unless the target is obsidian.
        if (EmilyBlocks.isProtected(level, pos, agent.ownerId(), 10) && !target.equals("obsidian")) {
            currentOre = null;
            return Status.RUNNING;
        }

        // A squared distance of 20 means about 4.47 blocks from her eyes to the block center.
        if (entity.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 20) {
            // moveTo returns false until the entity is within 2.5 blocks. While navigation is stuck,
            // a safe horizontal step is also dug toward the block, for blocks behind walls.
            if (!EmilyNav.moveTo(entity, pos, 1.2, 2.5) && entity.getNavigation().isDone()) {
                digToward(entity, level, pos, agent.ownerId());
            }
            return Status.RUNNING;
        }
        // A missing tool ends the whole task, not just this block.
        if (!EmilyBlocks.equipTool(entity, state)) {
            agent.say("I don't have the right tool for " + state.getBlock().getName().getString() + ".", "worried");
            failed = true;
            return Status.FAILED;
        }
        EmilyNav.stop(entity);
        EmilyNav.lookAt(entity, pos);
        // Progress carries across ticks only while the same position stays locked.
        if (breakerPos == null || !breakerPos.equals(pos)) {
            breakerPos = pos;
            breakerTool = entity.getMainHandItem().copy();
            breakTicks = 0;
            breakTotal = EmilyBlocks.miningTicks(level, pos, state, entity.getMainHandItem());
            // A negative total marks the block as not breakable here, so it is dropped.
            if (breakTotal < 0) {
                currentOre = null;
                return Status.RUNNING;
            }
        }
        breakTicks++;
        entity.triggerSwingAnim();
        // Every fourth tick, particles and a hit sound are sent.
        if (breakTicks % 4 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.22, 0.22, 0.22, 0.03);
            entity.playSound(state.getSoundType().getHitSound(), 0.55f, 0.9f);
        }
        if (breakTicks >= breakTotal) {
            EmilyBlocks.breakBlock(entity, level, pos, entity.getMainHandItem());
            // currentOre and breakerPos are cleared together, so the next tick scans or digs
            // instead of re-entering mineOre.
            mined++;
            currentOre = null;
            breakerPos = null;
            breakTicks = 0;
            // Scan again at once, so the pause between scans isn't taken for nothing left in sight.
            scanCooldown = 0;
            // She calls out her progress at every multiple of 8.
            if (mined % 8 == 0) {
                agent.say("That's " + mined + " " + target + " so far.", "cheerful");
            }
        }
        return Status.RUNNING;
    }

    /** Digs one step horizontally toward a block that can't be walked to. */
    private void digToward(HelperEntity entity, ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        // She steps along the axis with the larger offset; a tie goes to x. For example, dx 3 and
        // dz -3 gives EAST.
        BlockPos origin = entity.blockPosition();
        int dx = pos.getX() - origin.getX();
        int dz = pos.getZ() - origin.getZ();
        Direction dir = Math.abs(dx) >= Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos next = origin.relative(dir);
        // An unsafe cell means no dig this tick; mineOre keeps retrying while navigation stays
        // idle.
        if (!safeToDig(level, next, owner)) return;
        breakForTunnel(entity, level, next);
        // Once dug, step into it: steered straight in, as moveTo's 1-block reach stops her short of it.
        if (!level.getBlockState(next).blocksMotion()) {
            entity.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, 1.0);
        }
    }

    /**
     * Makes one stair step per call. Going down, it clears the next cell at feet level and breaks
     * that cell's floor so she drops one block. Going up, it clears the two blocks above the next
     * cell, leaving that cell as the step.
     */
    private Status digStairs(HelperEntity entity, EmilyAgent agent, ServerLevel level) {
        // 1x1 stair shaft toward the target layer.
        BlockPos base = entity.blockPosition();
        boolean down = base.getY() > targetY;
        Direction dir = tunnelDir == null ? entity.getDirection() : tunnelDir;
        // When navigation is idle, she turns clockwise this tick with a chance of 1 in 40.
        if (entity.getNavigation().isDone() && entity.getRandom().nextInt(40) == 0) dir = dir.getClockWise();
        BlockPos next = base.relative(dir);
        BlockPos digPos = down ? next : next.above();
        // Only the heading changes here; the next tick tries the new direction.
        if (!safeToDig(level, digPos, agent.ownerId())) {
            tunnelDir = dir.getClockWise();
            return Status.RUNNING;
        }
        breakForTunnel(entity, level, digPos);
        if (down) {
            BlockPos below = next.below();
            // The floor block is broken with the held item and no tool swap. Blocks with hardness
            // above 30 are left in place.
            if (!level.getBlockState(below).isAir() && level.getBlockState(below).getDestroySpeed(level, below) <= 30f) {
                EmilyBlocks.breakBlock(entity, level, below, entity.getMainHandItem());
            }
        }
        entity.getLookControl().setLookAt(digPos.getX() + 0.5, digPos.getY() + 0.5, digPos.getZ() + 0.5, 40.0f, 40.0f);
        if (!EmilyNav.moveTo(entity, digPos, 1.0, 1.0)) {
            entity.getMoveControl().setWantedPosition(digPos.getX() + 0.5, digPos.getY(), digPos.getZ() + 0.5, 1.0);
            // A small downward push helps her fall into the lowered cell.
            if (down) entity.setDeltaMovement(entity.getDeltaMovement().x, -0.15, entity.getDeltaMovement().z);
        }
        // Torch timing follows the entity's tick counter, not shaft progress.
        if (entity.tickCount % 30 == 0 && entity.hasItem(Items.TORCH)) {
            EmilyBlocks.placeTorch(entity, level, entity.blockPosition());
        }
        return Status.RUNNING;
    }

    private Status digTunnel(HelperEntity entity, EmilyAgent agent, ServerLevel level) {
        if (tunnelDir == null) tunnelDir = entity.getDirection();
        if (branchPhase) return digBranch(entity, agent, level);

        BlockPos origin = entity.blockPosition();
        BlockPos next = origin.relative(tunnelDir);
        // A blocked first step only turns her. Once the tunnel has any length, a blocked step ends
        // the task.
        if (!safeToDig(level, next, agent.ownerId())) {
            // Dead end / danger: turn 90 degrees; a tunnel already under way ends the dig.
            tunnelDir = tunnelDir.getClockWise();
            if (tunnelLength == 0) return Status.RUNNING;
            return Status.FAILED;
        }
        breakForTunnel(entity, level, next);
        entity.getLookControl().setLookAt(next.getX() + 0.5, next.getY() + 0.5, next.getZ() + 0.5, 40.0f, 40.0f);
        if (!EmilyNav.moveTo(entity, next, 1.0, 1.0)) {
            entity.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, 1.0);
        }
        tunnelLength++;
        if (tunnelLength % 8 == 0 && entity.hasItem(Items.TORCH)) {
            EmilyBlocks.placeTorch(entity, level, entity.blockPosition());
        }
        if (branchCooldown > 0) branchCooldown--;
        if (branchCooldown <= 0 && tunnelLength % 6 == 0) {
            branchPhase = true;
            branchDepth = 0;
            // The origin is the position before this step, not the newly dug cell.
            branchOrigin = origin;
            branchCooldown = 14;
        }
        // Re-scan while tunneling: ore may be exposed by the corridor walls.
        if (tunnelLength % 4 == 0) {
            // A hit is mined on the next tick, and the tunnel resumes from wherever mining leaves
            // her.
            BlockPos found = EmilyBlocks.findTarget(level, entity, entity.blockPosition(), target, 8, 5, true, agent.ownerId());
            if (found != null) currentOre = found;
        }
        return Status.RUNNING;
    }

    private Status digBranch(HelperEntity entity, EmilyAgent agent, ServerLevel level) {
        // Without an origin there is nowhere to return to, so branch mode is dropped.
        if (branchOrigin == null) {
            branchPhase = false;
            return Status.RUNNING;
        }
        // Branches always open clockwise of the tunnel heading.
        Direction side = tunnelDir == null ? entity.getDirection() : tunnelDir.getClockWise();
        BlockPos next = entity.blockPosition().relative(side);
        // She digs up to three cells sideways and scans after each one.
        if (branchDepth < 3 && safeToDig(level, next, agent.ownerId())) {
            breakForTunnel(entity, level, next);
            if (!EmilyNav.moveTo(entity, next, 1.0, 1.0)) {
                entity.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, 1.0);
            }
            branchDepth++;
            BlockPos found = EmilyBlocks.findTarget(level, entity, entity.blockPosition(), target, 6, 4, true, agent.ownerId());
            if (found != null) currentOre = found;
            return Status.RUNNING;
        }
        // Branch complete: head back toward the main tunnel.
        branchPhase = false;
        // branchPhase is already false, so the next tick tunnels from her current spot, even if
        // she hasn't reached the origin yet.
        if (!EmilyNav.moveTo(entity, branchOrigin, 1.0, 2.0)) {
            entity.getNavigation().moveTo(branchOrigin.getX() + 0.5, branchOrigin.getY(), branchOrigin.getZ() + 0.5, 1.0);
        }
        return Status.RUNNING;
    }

    /**
     * Clears the head block first, then the feet block. Air is skipped, and blocks with hardness
     * above 60 are skipped unless the target is obsidian. A block breaks only if a suitable tool
     * can be equipped.
     */
    private void breakForTunnel(HelperEntity entity, ServerLevel level, BlockPos feet) {
        BlockPos head = feet.above();
        for (BlockPos p : new BlockPos[]{head, feet}) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            if (s.getDestroySpeed(level, p) > 60f && !target.contains("obsidian")) continue; // too hard to break.
            if (EmilyBlocks.equipTool(entity, s)) EmilyBlocks.breakBlock(entity, level, p, entity.getMainHandItem());
        }
    }

    /** Refuse to break into fluids, bedrock, very hard blocks, or owner-protected space. */
    private boolean safeToDig(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        // Protection is checked within a radius of 10 around the cell.
        if (EmilyBlocks.isProtected(level, pos, owner, 10)) return false;
        BlockState below = level.getBlockState(pos.below());
        BlockState here = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());
        if (!here.getFluidState().isEmpty() || !above.getFluidState().isEmpty()) return false;
        if (here.getBlock() == Blocks.LAVA || above.getBlock() == Blocks.LAVA) return false;
        if (here.getBlock() == Blocks.BEDROCK || above.getBlock() == Blocks.BEDROCK) return false;
        // An obsidian target lifts the hardness limit, so hard blocks can be dug through to reach
        // it.
        if (!target.contains("obsidian") && (here.getDestroySpeed(level, pos) > 60f
                || above.getDestroySpeed(level, pos.above()) > 60f)) return false;
        // The floor must be solid and dry, so she never steps into a drop or a fluid.
        return below.blocksMotion() && below.getFluidState().isEmpty();
    }
}
