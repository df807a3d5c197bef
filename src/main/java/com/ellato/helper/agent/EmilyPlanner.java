/*
 * Picks one task per call for a helper entity by walking a fixed ladder of checks and returning
 * the first one that matches, or null to stay near the owner. choose reads the owner, the helper's
 * bag counts through EmilyBlocks and the owner's stage from HelperProgression, then builds task
 * objects from EmilyTasks, EmilyCrafting, EmilyMineTask and EmilyGatherTask. Earlier checks shadow
 * later ones, so inserting a check changes which tasks can be reached at all. The class keeps no
 * fields; each call works from the current world, bag and agent memory.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperProgression;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Chooses Emily's next task from world state, personal safety, and the owner's
 * progression stage. The order is important: survival and escorting come first,
 * then her own gear, then stage goals, then idle activities.
 */
public final class EmilyPlanner {
    private EmilyPlanner() {}

    /** Null = keep loitering near the owner. */
    @Nullable
    public static EmilyTask choose(HelperEntity e, EmilyAgent agent) {
        ServerPlayer o = e.getOwner();
        if (o == null || e.isDowned() || e.isRebellious()) return null;

        // 1. Survival.
        if (e.getTarget() != null && e.getTarget().isAlive()) return null; // already in combat
        LivingEntity hurt = o.getLastHurtByMob();
        // 256 is 16 squared, so a live mob that last hurt the owner within 16 blocks stops any
        // task from pulling her away.
        if (hurt != null && hurt.isAlive() && e.distanceToSqr(hurt) < 256.0) return null;

        // 2. Safety/proximity — can't help a player she can't reach.
        if (o.level() != e.level()) return new EmilyTasks.ReturnTask(o);
        if (agent.autonomy() == EmilyAgent.Autonomy.COMPANION && e.distanceToSqr(o) > 24.0 * 24.0) {
            return new EmilyTasks.ReturnTask(o);
        }
        // This check applies in every autonomy mode. For example, an owner at 8 of 20 health
        // (below 9) who is 40 blocks away triggers a return.
        if (o.getHealth() < o.getMaxHealth() * 0.45f && e.distanceToSqr(o) > 32.0 * 32.0) {
            return new EmilyTasks.ReturnTask(o);
        }
        // EmilyGear.eat runs for its effect. Only if it succeeds does she pause with IdleTask(60);
        // otherwise the ladder continues.
        if (e.getHealth() < e.getMaxHealth() * 0.45f && EmilyGear.eat(e)) {
            return new EmilyTasks.IdleTask(60);
        }

        // 3. Own inventory first.
        if (EmilyBlocks.freeBagSlots(e) <= 2) return new EmilyTasks.DepositTask(32);
        // With no pickaxe, logs are gathered until at least one is held, and then a wooden pickaxe
        // is crafted.
        if (!e.hasPickaxe()) {
            if (EmilyBlocks.countBag(e, s -> s.is(ItemTags.LOGS)) <= 0) return new EmilyGatherTask("logs", 24);
            return new EmilyCrafting.CraftTask("wooden_pickaxe", 1);
        }
        int iron = EmilyBlocks.countBag(e, s -> s.is(Items.IRON_INGOT));
        int diamonds = EmilyBlocks.countBag(e, s -> s.is(Items.DIAMOND));
        int obsidian = EmilyBlocks.countBag(e, s -> s.is(Items.OBSIDIAN));
        int fuel = EmilyBlocks.countBag(e, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL));
        int logs = EmilyBlocks.countBag(e, s -> s.is(ItemTags.LOGS));
        int rawIron = EmilyBlocks.countBag(e, s -> s.is(Items.RAW_IRON));
        int sticks = EmilyBlocks.countBag(e, s -> s.is(Items.STICK));
        // Smelting needs at least 3 raw iron and stops being chosen at 8 ingots. It first ensures
        // a furnace or 8 cobblestone, and mines coal only when no coal, charcoal, logs, sticks or
        // planks exist to burn. For example, 5 raw iron and 2 ingots gives SmeltTask for min(8, 5)
        // = 5.
        if (iron < 8 && rawIron >= 3) {
            int stone = EmilyBlocks.countBag(e, s -> s.is(Items.COBBLESTONE));
            if (!e.hasItem(Items.FURNACE) && stone < 8) return new EmilyMineTask("stone", 8);
            if (fuel <= 0 && logs <= 0 && sticks <= 0 && planks(e) <= 0) {
                return new EmilyMineTask("coal", 8);
            }
            return new EmilyCrafting.SmeltTask("iron ingot", Math.min(8, rawIron));
        }
        // Planks count as half a stick through integer division. For example, 1 stick and 3 planks
        // gives 1 + 1 = 2, which is enough.
        if (iron >= 3 && !e.hasItem(Items.IRON_PICKAXE) && !e.hasItem(Items.DIAMOND_PICKAXE)
                && sticks + planks(e) / 2 >= 2) {
            return new EmilyCrafting.CraftTask("iron_pickaxe", 1);
        }
        if (diamonds >= 3 && !e.hasItem(Items.DIAMOND_PICKAXE) && sticks + planks(e) / 2 >= 2) {
            return new EmilyCrafting.CraftTask("diamond_pickaxe", 1);
        }
        // Keeps at least 2 sticks or 4 planks on hand, crafting sticks from logs when any are held
        // and otherwise gathering 8 logs.
        if (sticks < 2 && planks(e) < 4) {
            return logs > 0 ? new EmilyCrafting.CraftTask("stick", 2) : new EmilyGatherTask("logs", 8);
        }

        // 4. Goal progression: the owner's stage can justify a proactive plan.
        int stage = stageOf(HelperProgression.analyze(o).stageName());
        // Only stages 3 and below can fall through to idle behaviour once their goals are met.
        // Stage 4 and every later branch always return a task.
        if (stage <= 1) {
            if (logs < 16) return new EmilyGatherTask("logs", 24);
            if (iron < 8) return new EmilyMineTask("iron", 12);
            if (fuel < 8) return new EmilyMineTask("coal", 12);
            if (!hasFood(e)) return new EmilyGatherTask("mature crops", 16);
        } else if (stage == 2) {
            if (diamonds < 3) return new EmilyMineTask("diamond", 6);
            if (iron < 16) return new EmilyMineTask("iron", 16);
            if (obsidian < 10) return new EmilyMineTask("obsidian", 10);
        } else if (stage == 3) {
            if (obsidian < 10) return new EmilyMineTask("obsidian", 10);
            if (!e.hasItem(Items.FLINT_AND_STEEL)) {
                if (EmilyBlocks.countBag(e, s -> s.is(Items.FLINT)) < 1) return new EmilyMineTask("gravel", 12);
                return new EmilyCrafting.CraftTask("flint_and_steel", 1);
            }
            if (!hasNearbyPortal(e)) return new EmilyTasks.PortalTask();
        } else if (stage == 4) {
            // Any dimension whose path contains "nether" counts as the nether here.
            if (e.level().dimension().location().getPath().contains("nether")) {
                return new EmilyTasks.StructureTask("fortress");
            }
            // A remembered nether_portal waypoint for the owner wins over building a new portal.
            // With no owner id, memory is not consulted.
            EmilyMemory.Waypoint portal = agent.ownerId() == null ? null : agent.memory().find(agent.ownerId(), "nether_portal");
            if (portal != null) return new EmilyTasks.TravelTask(
                portal.pos(), dimensionKey(portal.dimension()), "the nether portal", true);
            if (obsidian >= 10) return new EmilyTasks.PortalTask();
            return new EmilyMineTask("obsidian", 10);
        } else if (stage == 5) {
            return new EmilyTasks.StructureTask("stronghold");
        } else if (stage == 6) {
            return new EmilyTasks.StructureTask("stronghold");
        } else if (e.level().dimension().location().getPath().equals("the_end")) {
            return new EmilyTasks.StructureTask("end_city");
        } else {
            return new EmilyTasks.StructureTask("stronghold");
        }

        // 5. Idle proactivity, weighted by chance, daylight and weather.
        int roll = e.getRandom().nextInt(100);
        if (roll < 30) return null; // loiter near owner
        if (e.level().isNight() || e.level().isThundering()) return new EmilyTasks.GuardTask(20 * 60);
        if (roll < 55 && EmilyBlocks.findContainer((ServerLevel) e.level(), e.blockPosition(), 20, false,
            agent.ownerId()) != null) return new EmilyTasks.LootTask(20, false);
        if (roll < 75) return new EmilyTasks.ExploreTask("", 96);
        return null;
    }

    private static int planks(HelperEntity e) { return EmilyBlocks.countBag(e, s -> s.is(ItemTags.PLANKS)); }

    /**
     * Any bag stack that carries the FOOD data component counts as food.
     */
    private static boolean hasFood(HelperEntity e) {
        return EmilyBlocks.countBag(e, s -> s.has(DataComponents.FOOD)) > 0;
    }

    /**
     * Scans an inclusive 33×17×33 box (18,513 positions) around her and stops at the first portal
     * block. On a non-server level it reports no portal.
     */
    private static boolean hasNearbyPortal(HelperEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return false;
        for (BlockPos p : BlockPos.betweenClosed(
            e.blockPosition().offset(-16, -8, -16), e.blockPosition().offset(16, 8, 16))) {
            if (level.getBlockState(p).is(Blocks.NETHER_PORTAL)) return true;
        }
        return false;
    }

    /**
     * Only the first digit character is read, so "Stage 12" yields 1. A null name, or one with no
     * digit, also defaults to stage 1.
     */
    private static int stageOf(String stage) {
        if (stage == null) return 1;
        for (int i = 0; i < stage.length(); i++) {
            char c = stage.charAt(i);
            if (Character.isDigit(c)) {
                try { return Integer.parseInt(String.valueOf(c)); } catch (NumberFormatException ignored) { return 1; }
            }
        }
        return 1;
    }

    /**
     * An id that fails to parse falls back to the overworld key.
     */
    private static ResourceKey<Level> dimensionKey(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, rl);
    }
}
