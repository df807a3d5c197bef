/*
 * Matches block states against loose text names, scans boxes around a centre for matching blocks,
 * containers or dropped items, and manages a helper entity's hands and bag inventory. `matches`
 * feeds the block searches, and `isProtected` drops positions near an owner's "home" or "base"
 * waypoints. `bestTool` returns a slot code that `equipTool` reads: -2 keeps the held item, -1
 * means no suitable tool, and otherwise it is a bag index. `consume` and `findStack` check the
 * offhand first, then each bag slot in order, then the main hand, while `count` sums all three
 * places.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.ItemStackHandler;

/** World-facing block and inventory helpers. */
public final class EmilyBlocks {
    private EmilyBlocks() {}

    /**
     * Classifies by registry path alone, so any block whose id ends in "_ore" counts, plus ancient
     * debris.
     */
    public static boolean isOre(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_ore") || path.equals("ancient_debris") || path.equals("nether_quartz_ore");
    }

    /**
     * The input is trimmed, lowercased and has underscores turned into spaces, so "Deepslate_Iron"
     * becomes "deepslate iron"; null or blank input never matches.
     */
    public static boolean matches(String wanted, BlockState state) {
        String needle = wanted == null ? "" : wanted.trim().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        if (needle.isEmpty()) return false;
        Block block = state.getBlock();
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        switch (needle) {
            case "any ore", "ores", "ore", "any_ore" -> { return isOre(state); }
            case "wood", "wooden", "log", "logs", "tree", "trees", "timber" -> { return state.is(BlockTags.LOGS); }
            case "crop", "crops", "food", "farm" -> { return state.is(BlockTags.CROPS); }
            // Only blocks in the crops tag that are also a CropBlock at maximum age count, so
            // other crop-tagged blocks never match this case.
            case "mature crop", "mature crops", "harvest" -> {
                return state.is(BlockTags.CROPS) && block instanceof CropBlock crop && crop.isMaxAge(state);
            }
            case "stone", "cobblestone", "cobble" -> { return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.DEEPSLATE); }
            case "obsidian" -> { return state.is(Blocks.OBSIDIAN) || state.is(Blocks.CRYING_OBSIDIAN); }
            case "ancient debris", "debris", "netherite" -> { return state.is(Blocks.ANCIENT_DEBRIS); }
            case "sand" -> { return state.is(BlockTags.SAND); }
            case "gravel" -> { return state.is(Blocks.GRAVEL); }
            case "clay" -> { return state.is(Blocks.CLAY); }
            case "dirt" -> { return state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK); }
            case "leaves" -> { return state.is(BlockTags.LEAVES); }
            case "chest", "barrel", "container" -> { return path.equals("chest") || path.equals("trapped_chest") || path.equals("barrel") || path.equals("shulker_box") || path.endsWith("_shulker_box"); }
            case "iron" -> { return path.equals("iron_ore") || path.equals("deepslate_iron_ore"); }
            case "gold" -> { return path.equals("gold_ore") || path.equals("deepslate_gold_ore") || path.equals("nether_gold_ore"); }
            case "diamond" -> { return path.equals("diamond_ore") || path.equals("deepslate_diamond_ore"); }
            case "coal" -> { return path.equals("coal_ore") || path.equals("deepslate_coal_ore"); }
            case "copper" -> { return path.equals("copper_ore") || path.equals("deepslate_copper_ore"); }
            case "redstone" -> { return path.equals("redstone_ore") || path.equals("deepslate_redstone_ore"); }
            case "lapis" -> { return path.equals("lapis_ore") || path.equals("deepslate_lapis_ore"); }
            case "emerald" -> { return path.equals("emerald_ore") || path.equals("deepslate_emerald_ore"); }
            case "quartz" -> { return path.equals("nether_quartz_ore"); }
            // Unknown words match the registry path exactly, then as a substring, then the
            // lowercased block name; "deepslate iron" becomes "deepslate_iron" and matches
            // "deepslate_iron_ore" through the substring test.
            default -> {
                if (path.equals(needle.replace(' ', '_'))) return true;
                if (path.contains(needle.replace(' ', '_'))) return true;
                return block.getName().getString().toLowerCase(java.util.Locale.ROOT).contains(needle);
            }
        }
    }

    /**
     * A block counts as exposed when any of its six neighbours is air, holds fluid, or does not
     * render as a full solid block.
     */
    public static boolean isExposed(Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            BlockState nb = level.getBlockState(neighbour);
            FluidState fluid = nb.getFluidState();
            if (nb.isAir() || !fluid.isEmpty()) return true;
            if (!nb.isSolidRender(level, neighbour)) return true;
        }
        return false;
    }

    /**
     * Checks only the six face neighbours, so fluid that touches the block diagonally is not
     * counted.
     */
    public static boolean isFluidNear(Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (!level.getBlockState(pos.relative(direction)).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Scans a box of (2·xz+1)×(2·y+1)×(2·xz+1) positions, so xz=8 and y=4 gives 17·9·17 = 2601
     * blocks. Hits are sorted nearest first, and only the first 12 are tested for being within 24
     * of the helper or reachable by path. If none pass, the nearest hit is returned anyway.
     */
    @Nullable public static BlockPos findTarget(ServerLevel level, HelperEntity self, BlockPos center,
            String wanted, int xz, int y, boolean visibleOnly, UUID skipOwner) {
        List<BlockPos> hits = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-xz, -y, -xz), center.offset(xz, y, xz))) {
            BlockState state = level.getBlockState(pos);
            if (!matches(wanted, state) || state.isAir()) continue;
            if (visibleOnly && !isExposed(level, pos)) continue;
            // Blocks within 10 of the owner's waypoints are excluded.
            if (isProtected(level, pos, skipOwner, 10)) continue;
            // Blocks next to fluid are skipped.
            if (isFluidNear(level, pos)) continue;
            // The iterator reuses one mutable position, so each kept position must be copied
            // before it is stored.
            hits.add(pos.immutable());
        }
        if (hits.isEmpty()) return null;
        hits.sort(Comparator.comparingDouble(pos -> pos.distSqr(center)));
        for (int i = 0; i < Math.min(hits.size(), 12); i++) {
            BlockPos pos = hits.get(i);
            if (EmilyNav.isNear(self, pos, 24.0) || EmilyNav.canPathTo(self, pos)) return pos;
        }
        return hits.get(0);
    }

    /**
     * Returns the first match in iteration order, not the nearest. It applies none of the air,
     * exposure, protection or fluid filters.
     */
    @Nullable public static BlockPos findAny(ServerLevel level, BlockPos center, String wanted, int xz, int y) {
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-xz, -y, -xz), center.offset(xz, y, xz))) {
            if (matches(wanted, level.getBlockState(pos))) return pos.immutable();
        }
        return null;
    }

    /**
     * The vertical reach is fixed at ±4, whatever the radius. Any block entity that implements
     * Container counts. When distances are equal, the first position found is kept.
     */
    @Nullable public static BlockPos findContainer(ServerLevel level, BlockPos center, int radius,
            boolean ignoreProtection, UUID skipOwner) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -4, -radius), center.offset(radius, 4, radius))) {
            if (!(level.getBlockEntity(pos) instanceof Container)) continue;
            // Containers within 28 of the owner's waypoints are left alone unless
            // `ignoreProtection` is set.
            if (!ignoreProtection && isProtected(level, pos, skipOwner, 28)) continue;
            double distance = pos.distSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Searches a box grown by `radius` around the centre block and returns the living, non-empty
     * item closest to that block's centre, or null.
     */
    @Nullable public static ItemEntity findItem(ServerLevel level, BlockPos center, int radius) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(radius),
                        item -> item.isAlive() && !item.getItem().isEmpty())
                .stream()
                .min(Comparator.comparingDouble(item -> item.distanceToSqr(center.getX() + .5,
                        center.getY() + .5, center.getZ() + .5)))
                .orElse(null);
    }

    /**
     * A null owner means nothing is protected. The distance test compares squares, so radius 10
     * protects any position whose distSqr to a waypoint is at most 100.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos, @Nullable UUID owner, int radius) {
        if (owner == null) return false;
        EmilyMemory memory = EmilyMemory.get(level);
        String dimension = level.dimension().location().toString();
        for (String kind : new String[]{"home", "base"}) {
            EmilyMemory.Waypoint waypoint = memory.nearest(owner, dimension, pos, kind);
            if (waypoint != null && waypoint.pos().distSqr(pos) <= (double) radius * radius) return true;
        }
        return false;
    }

    /**
     * The held item is a candidate only if it can harvest the block. If its speed is above 1 it
     * starts as the -2 result. A bag slot replaces it only when strictly faster: with a held tool
     * at speed 6 and a bag tool at speed 8, the result is that bag slot's index.
     */
    public static int bestTool(HelperEntity self, BlockState state) {
        ItemStack held = self.getMainHandItem();
        float bestSpeed = canHarvest(held, state) ? held.getDestroySpeed(state) : -1f;
        int bestSlot = bestSpeed > 1f ? -2 : -1;
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (stack.isEmpty() || !canHarvest(stack, state)) continue;
            float speed = stack.getDestroySpeed(state);
            if (speed > bestSpeed) { bestSpeed = speed; bestSlot = i; }
        }
        return bestSlot;
    }

    /**
     * Either the stack is the right tool for drops, or the block needs no special tool and the
     * stack mines it faster than the base speed of 1.
     */
    public static boolean canHarvest(ItemStack stack, BlockState state) {
        return !stack.isEmpty() && (stack.isCorrectToolForDrops(state)
                || !state.requiresCorrectToolForDrops() && stack.getDestroySpeed(state) > 1f);
    }

    /**
     * With no usable tool, the result is true only for breakable blocks of hardness 0 to 1.5,
     * which may be mined by hand. Otherwise one item is taken from the chosen slot into the main
     * hand. The old main-hand item goes back into the bag, and any part that does not fit is
     * dropped in the world.
     */
    public static boolean equipTool(HelperEntity self, BlockState state) {
        int slot = bestTool(self, state);
        if (slot == -2) return true;
        if (slot < 0) {
            float hardness = state.getDestroySpeed(self.level(), self.blockPosition());
            return hardness >= 0f && hardness <= 1.5f;
        }
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        ItemStack tool = bag.extractItem(slot, 1, false);
        if (tool.isEmpty()) return false;
        ItemStack held = self.getMainHandItem();
        self.setItemSlot(EquipmentSlot.MAINHAND, tool);
        if (!held.isEmpty()) {
            ItemStack remainder = held.copy();
            // insertItem returns what did not fit, so the loop stops once the remainder is empty.
            for (int i = 0; i < bag.getSlots() && !remainder.isEmpty(); i++) remainder = bag.insertItem(i, remainder, false);
            if (!remainder.isEmpty()) self.spawnAtLocation(remainder);
        }
        return true;
    }

    /**
     * The result is -1 for unbreakable blocks and 1 for blocks that break instantly. Otherwise
     * ticks = hardness·divisor/speed, clamped to the range 2 to 240. For hardness 3 with a correct
     * tool of speed 6, that is 3·30/6 = 15 ticks. For hardness 3 by hand, 3·100/1 = 300, which is
     * clamped to 240.
     */
    public static int miningTicks(Level level, BlockPos pos, BlockState state, ItemStack tool) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0f) return -1;
        if (hardness == 0f) return 1;
        float speed = Math.max(1f, tool.getDestroySpeed(state));
        // Any enchantment at all speeds mining by a factor of 1.35.
        if (tool.isEnchanted()) speed *= 1.35f;
        float divisor = tool.isCorrectToolForDrops(state) ? 30f : 100f;
        return Math.max(2, Math.min(240, Math.round(hardness * divisor / speed)));
    }

    /**
     * Drops are computed before the block is destroyed, while its block entity still exists.
     * destroyBlock is told to spawn no drops, so the drops reach the helper only through
     * addToBagOrDrop. The method returns true even for blocks that were already air.
     */
    public static boolean breakBlock(HelperEntity self, ServerLevel level, BlockPos pos, ItemStack tool) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        var drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), self, tool);
        level.destroyBlock(pos, false, self);
        for (ItemStack drop : drops) self.addToBagOrDrop(drop);
        // Damage goes to the offhand slot only when `tool` is the very offhand stack object;
        // otherwise it goes to the main hand.
        if (tool.isDamageableItem()) tool.hurtAndBreak(1, self,
                tool == self.getOffhandItem() ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
        level.playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                .85f, .9f + self.getRandom().nextFloat() * .2f);
        return true;
    }

    public static boolean has(HelperEntity self, Item item) {
        return self.hasItem(item);
    }

    /**
     * Sums the main hand, offhand and every bag slot.
     */
    public static int count(HelperEntity self, Predicate<ItemStack> matcher) {
        int total = 0;
        if (matcher.test(self.getMainHandItem())) total += self.getMainHandItem().getCount();
        if (matcher.test(self.getOffhandItem())) total += self.getOffhandItem().getCount();
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (matcher.test(stack)) total += stack.getCount();
        }
        return total;
    }

    public static int count(HelperEntity self, Item item) {
        return count(self, stack -> stack.is(item));
    }

    /**
     * Takes items from the offhand, then the bag, then the main hand, and stops once `amount` is
     * reached. Partial success is allowed: needing 10 with 4 in the offhand and 3 in the bag, and
     * none in the main hand, returns 7. An amount of zero or less returns 0.
     */
    public static int consume(HelperEntity self, Predicate<ItemStack> matcher, int amount) {
        int remaining = amount;
        ItemStack offhand = self.getOffhandItem();
        if (remaining > 0 && matcher.test(offhand)) {
            int used = Math.min(remaining, offhand.getCount());
            offhand.shrink(used);
            remaining -= used;
            // Clears the offhand slot once its stack is used up.
            if (offhand.isEmpty()) self.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots() && remaining > 0; i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!matcher.test(stack)) continue;
            int used = Math.min(remaining, stack.getCount());
            bag.extractItem(i, used, false);
            remaining -= used;
        }
        if (remaining > 0 && matcher.test(self.getMainHandItem())) {
            int used = Math.min(remaining, self.getMainHandItem().getCount());
            self.getMainHandItem().shrink(used);
            remaining -= used;
        }
        return amount - remaining;
    }

    public static int consume(HelperEntity self, Item item, int amount) {
        return consume(self, stack -> stack.is(item), amount);
    }

    public static int countBag(HelperEntity self, Predicate<ItemStack> matcher) {
        int total = 0;
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (matcher.test(stack)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Works on an all-or-nothing basis and never touches the hands: if the bag holds fewer than
     * `amount` matching items it takes nothing and returns 0.
     */
    public static int consumeBag(HelperEntity self, Predicate<ItemStack> matcher, int amount) {
        if (countBag(self, matcher) < amount) return 0;
        int remaining = amount;
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots() && remaining > 0; i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!matcher.test(stack)) continue;
            int used = Math.min(remaining, stack.getCount());
            bag.extractItem(i, used, false);
            remaining -= used;
        }
        return amount - remaining;
    }

    /**
     * Searches in the same order as `consume` and returns ItemStack.EMPTY when nothing matches.
     */
    public static ItemStack findStack(HelperEntity self, Predicate<ItemStack> matcher) {
        if (matcher.test(self.getOffhandItem())) return self.getOffhandItem();
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots(); i++) if (matcher.test(bag.getStackInSlot(i))) return bag.getStackInSlot(i);
        if (matcher.test(self.getMainHandItem())) return self.getMainHandItem();
        return ItemStack.EMPTY;
    }

    /**
     * A slot counts as free when it is empty or not yet full, so a slot holding 63 of a 64-size
     * stack counts.
     */
    public static int freeBagSlots(HelperEntity self) {
        int free = 0;
        net.neoforged.neoforge.items.ItemStackHandler bag = self.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) free++;
        }
        return free;
    }

    /**
     * Fails without using up anything if the target cannot be replaced or the state cannot survive
     * there. The item is taken through `consume`, so it may come from the offhand, the bag or the
     * main hand. The block is set only after the item has been taken.
     */
    public static boolean place(HelperEntity self, ServerLevel level, BlockPos pos, BlockState state, Item item) {
        if (!level.getBlockState(pos).canBeReplaced()) return false;
        if (!state.canSurvive(level, pos)) return false;
        if (consume(self, item, 1) <= 0) return false;
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        level.playSound(null, pos, state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, .9f, 1f);
        self.triggerSwingAnim();
        return true;
    }

    public static boolean placeTorch(HelperEntity self, ServerLevel level, BlockPos pos) {
        BlockPos spot = torchSpot(level, pos);
        return spot != null && place(self, level, spot, Blocks.TORCH.defaultBlockState(), Blocks.TORCH.asItem());
    }

    /**
     * Accepts only the given position itself, and only when it is replaceable.
     */
    @Nullable public static BlockPos torchSpot(ServerLevel level, BlockPos floor) {
        if (level.getBlockState(floor).canBeReplaced()) return floor.immutable();
        return null;
    }
}
