/*
 * Turns a free-text request into crafted or smelted items using only what the helper carries.
 * resolveItem maps the text to a registry item, and craft searches the server's crafting recipes
 * through craftOne, recursing into sub-ingredients; curated handles a fixed set of basics when
 * recipe crafting produced nothing. Availability checks run on copied snapshots of the bag, so
 * counting never moves items, while real removal goes through EmilyBlocks.consumeBag and results
 * return through addToBagOrDrop. CraftTask and SmeltTask wrap this for the agent's task loop:
 * CraftTask waits a fixed number of ticks and then crafts once, while SmeltTask picks a recipe and
 * furnace in start and then tends that furnace on each tick.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;

/**
 * Autonomous crafting for Emily: the agent finds a shapeless/shaped recipe for the requested item,
 * satisfies the ingredients from her bag, recursively crafting sub-ingredients when she can, and
 * consumes the actual materials — never handing out free items. Falls back to a small curated table
 * (planks, sticks, tools, torches, …) for the most common basics.
 */
public final class EmilyCrafting {
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private EmilyCrafting() {}

    /**
     * Attempt to craft {@code count} of the resolved item. Ingredients are drawn from Emily's bag.
     * Returns the number of items actually crafted.
     */
    public static int craft(HelperEntity emily, String request, int count) {
        // Crafting needs the server's recipe manager, so on a client-side level nothing is made
        // and 0 is returned.
        if (!(emily.level() instanceof ServerLevel level)) return 0;
        Item target = resolveItem(request);
        // resolveItem gives null for blank or unmatched text, and AIR is rejected too, so an empty
        // item is never crafted.
        if (target == null || target == Items.AIR) return 0;
        // The request is clamped to 1..128: count 0 becomes 1 and count 500 becomes 128.
        int amount = Math.max(1, Math.min(128, count));
        int made = 0;
        int attempts = 0;
        // Each pass crafts one whole recipe batch, so made can pass amount; one pass of a
        // four-plank recipe for a request of 1 yields 4. The attempts cap allows amount*3+8
        // passes, e.g. 20 for amount 4.
        while (made < amount && attempts++ < amount * 3 + 8) {
            // A fresh visited set is passed on each pass because craftOne only tracks the current
            // recursion chain.
            int got = craftOne(emily, level, target, 0, new HashSet<>());
            if (got <= 0) break;
            made += got;
        }
        // A plank-type request should accept *any* available plank if the exact one had no materials.
        if (made == 0 && targetPath(target).endsWith("_planks")) {
            // Registry iteration order decides which plank kind is tried first, and only the first
            // kind that yields anything is crafted, for a single batch.
            for (Item planks : BuiltInRegistries.ITEM) {
                if (!targetPath(planks).endsWith("_planks")) continue;
                int got = craftOne(emily, level, planks, 0, new HashSet<>());
                if (got > 0) { made += got; break; }
            }
        }
        // The curated table is consulted only when recipe crafting produced nothing, and it
        // receives the clamped amount.
        if (made == 0) made = curated(emily, level, target, amount);
        return made;
    }

    /** Try to craft one recipe-sized batch of {@code target}; returns items produced, 0 if impossible. */
    private static int craftOne(HelperEntity emily, ServerLevel level, Item target, int depth, Set<Item> visited) {
        // Depths beyond 4 are refused, so a chain holds at most five nested crafts (depths 0
        // through 4).
        if (depth > 4 || target == Items.AIR) return 0;
        // visited holds only items on the current chain; the finally block removes target again so
        // a sibling ingredient can still craft the same item.
        if (!visited.add(target)) return 0; // cycle guard

        try {
            // Find a crafting recipe that yields this item.
            RecipeHolder<CraftingRecipe> best = null;
            List<Ingredient> bestIngredients = null;
            int bestMissing = Integer.MAX_VALUE;
            for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                try {
                    CraftingRecipe recipe = holder.value();
                    if (recipe.isSpecial()) continue;
                    ItemStack result = recipe.getResultItem(level.registryAccess());
                    if (!result.is(target)) continue;
                    // Blank cells of shaped grids appear as empty ingredients; dropping them
                    // leaves one entry per unit the recipe consumes.
                    List<Ingredient> ingredients = new ArrayList<>();
                    for (Ingredient ing : recipe.getIngredients()) {
                        if (!ing.isEmpty() && !ing.hasNoItems()) ingredients.add(ing);
                    }
                    if (ingredients.isEmpty()) continue;
                    // Missing is counted per slot against the current bag, so a recipe already
                    // coverable scores 0.
                    int missing = countMissing(emily, ingredients);
                    if (missing < bestMissing) {
                        best = holder;
                        bestIngredients = ingredients;
                        bestMissing = missing;
                        // A recipe needing nothing more cannot be beaten, so the scan stops early.
                        if (missing == 0) break;
                    }
                } catch (Throwable ignored) {
                    // a single broken recipe must not abort the whole craft
                }
            }
            if (best == null || bestIngredients == null) return 0;

            // Ensure every ingredient has a backing item, recursively crafting if needed.
            int rounds = 0;
            // Each round crafts at most one sub-ingredient batch and then recounts, for up to 8
            // rounds; a round that crafts nothing ends the loop.
            while (countMissing(emily, bestIngredients) > 0 && rounds++ < 8) {
                boolean progressed = false;
                // The pool is rebuilt each round so reservations reflect the bag after the
                // previous sub-craft.
                List<ItemStack> pool = bagPool(emily);
                for (Ingredient ing : bestIngredients) {
                    // A satisfied slot reserves its unit in the pool, so a later slot of the same
                    // kind needs a further unit.
                    if (canSatisfyFromPool(pool, ing)) continue;
                    // Alternatives are tried in the order the ingredient lists them, skipping the
                    // target itself; recursion shares visited and goes one level deeper.
                    for (ItemStack sub : ing.getItems()) {
                        Item subItem = sub.getItem();
                        if (subItem != Items.AIR && subItem != target
                                && craftOne(emily, level, subItem, depth + 1, visited) > 0) {
                            progressed = true;
                            break;
                        }
                    }
                    if (progressed) break;
                }
                if (!progressed) break;
            }

            // Any slot still unfilled abandons the batch with 0; sub-ingredients crafted on the
            // way stay in the bag.
            if (countMissing(emily, bestIngredients) > 0) return 0;

            // Consume ingredients for real and produce the output.
            for (Ingredient ing : bestIngredients) {
                int used = EmilyBlocks.consumeBag(emily, ing::test, 1);
                if (used <= 0) return 0;
            }
            // The result is copied so the stack handed out is not the recipe's own stack.
            ItemStack output = best.value().getResultItem(level.registryAccess()).copy();
            emily.addToBagOrDrop(output);
            emily.triggerSwingAnim();
            level.playSound(null, emily.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.25f);
            // The recipe's output count is returned, not 1, so craft adds whole batches.
            return output.getCount();
        } catch (Throwable ignored) {
            return 0;
        } finally {
            visited.remove(target);
        }
    }

    /** How many ingredient slots have no backing item in the bag. */
    private static int countMissing(HelperEntity emily, List<Ingredient> ingredients) {
        // Example: with 2 iron ingots and 5 sticks, a pickaxe's ingredients (3 ingots, 2 sticks)
        // reserve both ingots, fail on the third and find sticks for both stick slots, so the
        // result is 1.
        List<ItemStack> pool = bagPool(emily);
        int missing = 0;
        for (Ingredient ing : ingredients) {
            if (!canSatisfyFromPool(pool, ing)) missing++;
        }
        return missing;
    }

    /**
     * Copies every non-empty slot, so reservations made by canSatisfyFromPool shrink the copies
     * and never the bag.
     */
    private static List<ItemStack> bagPool(HelperEntity emily) {
        List<ItemStack> pool = new ArrayList<>();
        var bag = emily.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!stack.isEmpty()) pool.add(stack.copy());
        }
        return pool;
    }

    /** Check + reserve one unit from the pool if the ingredient matches. */
    private static boolean canSatisfyFromPool(List<ItemStack> pool, Ingredient ingredient) {
        // Stacks are checked in slot order, so earlier slots give up their units first.
        for (ItemStack stack : pool) {
            if (!stack.isEmpty() && stack.getCount() > 0 && ingredient.test(stack)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** A tiny curated fallback for common basics Emily should always know how to make. */
    private static int curated(HelperEntity emily, ServerLevel level, Item target, int amount) {
        // The branch is chosen by the target's registry path; a path with no branch makes nothing
        // and returns 0.
        String path = targetPath(target);
        int made = 0;
        int rounds = 0;
        if (path.endsWith("_planks")) {
            // Stops at the first slot that turned into planks. For amount 10 and a slot of 5 oak
            // logs, min(10/4, 5) = 2 logs become 8 planks, of the kind matching the log, not the
            // requested kind.
            for (int i = 0; i < emily.bag().getSlots() && made == 0; i++) {
                ItemStack logStack = emily.bag().getStackInSlot(i);
                if (logStack.isEmpty()) continue;
                String logPath = targetPath(logStack.getItem());
                if (logPath.endsWith("_log") || logPath.endsWith("_stem") || logPath.endsWith("_wood")) {
                    Item planks = plankFor(logPath);
                    int logs = Math.min(amount / 4, logStack.getCount());
                    if (logs > 0) {
                        EmilyBlocks.consumeBag(emily, s -> s.is(logStack.getItem()), logs);
                        emily.addToBagOrDrop(new ItemStack(planks, logs * 4));
                        made += logs * 4;
                    }
                }
            }
            return made;
        } else if (path.equals("stick")) {
            // Each round turns 2 planks into 4 sticks; for amount 5 two rounds give 8. The rounds
            // counter ends the loop after 33 rounds.
            while (made < amount && EmilyBlocks.countBag(emily, s -> s.is(Items.OAK_PLANKS) || s.is(Items.BIRCH_PLANKS)
                    || s.is(Items.SPRUCE_PLANKS) || s.is(Items.JUNGLE_PLANKS) || s.is(Items.ACACIA_PLANKS)
                    || s.is(Items.DARK_OAK_PLANKS) || s.is(Items.CHERRY_PLANKS) || s.is(Items.MANGROVE_PLANKS)) >= 2) {
                consumeAnyPlanks(emily, 2);
                emily.addToBagOrDrop(new ItemStack(Items.STICK, 4));
                made += 4;
                if (++rounds > 32) break;
            }
        } else if (path.equals("crafting_table")) {
            // Any mix of plank kinds counts toward the four.
            if (consumeAnyPlanks(emily, 4)) {
                emily.addToBagOrDrop(new ItemStack(Items.CRAFTING_TABLE));
                made = 1;
            }
        } else if (path.equals("chest")) {
            if (consumeAnyPlanks(emily, 8)) {
                emily.addToBagOrDrop(new ItemStack(Items.CHEST));
                made = 1;
            }
        } else if (path.equals("furnace")) {
            if (EmilyBlocks.consumeBag(emily, s -> s.is(Items.COBBLESTONE), 8) == 8) {
                emily.addToBagOrDrop(new ItemStack(Items.FURNACE));
                made = 1;
            }
        } else if (path.equals("torch")) {
            // Both inputs are counted before either is removed, so a lacking one leaves the other
            // in the bag; the tool, shield and flint-and-steel branches follow the same pattern.
            if (hasBag(emily, s -> s.is(Items.STICK), 1) && hasBag(emily, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), 1)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.STICK), 1);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), 1);
                emily.addToBagOrDrop(new ItemStack(Items.TORCH, 4));
                made = 4;
            }
        } else if (path.equals("iron_pickaxe")) {
            if (hasBag(emily, s -> s.is(Items.IRON_INGOT), 3) && hasBag(emily, s -> s.is(Items.STICK), 2)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 3);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.STICK), 2);
                emily.addToBagOrDrop(new ItemStack(Items.IRON_PICKAXE));
                made = 1;
            }
        } else if (path.equals("iron_sword")) {
            if (hasBag(emily, s -> s.is(Items.IRON_INGOT), 2) && hasBag(emily, s -> s.is(Items.STICK), 1)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 2);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.STICK), 1);
                emily.addToBagOrDrop(new ItemStack(Items.IRON_SWORD));
                made = 1;
            }
        } else if (path.equals("iron_axe")) {
            if (hasBag(emily, s -> s.is(Items.IRON_INGOT), 3) && hasBag(emily, s -> s.is(Items.STICK), 2)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 3);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.STICK), 2);
                emily.addToBagOrDrop(new ItemStack(Items.IRON_AXE));
                made = 1;
            }
        } else if (path.equals("iron_shovel")) {
            if (hasBag(emily, s -> s.is(Items.IRON_INGOT), 1) && hasBag(emily, s -> s.is(Items.STICK), 2)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 1);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.STICK), 2);
                emily.addToBagOrDrop(new ItemStack(Items.IRON_SHOVEL));
                made = 1;
            }
        } else if (path.equals("shield")) {
            // The shield needs 1 iron ingot plus 6 planks of any kinds.
            if (hasBag(emily, s -> s.is(Items.IRON_INGOT), 1) && EmilyBlocks.countBag(emily, EmilyCrafting::isPlanks) >= 6) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 1);
                consumeAnyPlanks(emily, 6);
                emily.addToBagOrDrop(new ItemStack(Items.SHIELD));
                made = 1;
            }
        } else if (path.equals("bucket")) {
            if (EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 3) == 3) {
                emily.addToBagOrDrop(new ItemStack(Items.BUCKET));
                made = 1;
            }
        } else if (path.equals("flint_and_steel")) {
            if (hasBag(emily, s -> s.is(Items.IRON_INGOT), 1) && hasBag(emily, s -> s.is(Items.FLINT), 1)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.IRON_INGOT), 1);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.FLINT), 1);
                emily.addToBagOrDrop(new ItemStack(Items.FLINT_AND_STEEL));
                made = 1;
            }
        } else if (path.equals("arrow")) {
            // Each round takes one flint, stick and feather for 4 arrows, until amount is reached
            // or an input runs out.
            while (made < amount && hasBag(emily, s -> s.is(Items.FLINT), 1) && hasBag(emily, s -> s.is(Items.STICK), 1)
                    && hasBag(emily, s -> s.is(Items.FEATHER), 1)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.FLINT), 1);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.STICK), 1);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.FEATHER), 1);
                emily.addToBagOrDrop(new ItemStack(Items.ARROW, 4));
                made += 4;
                if (++rounds > 32) break;
            }
        } else if (path.equals("bread")) {
            // Each loaf takes 3 wheat, and the loop continues only while a full 3 are removed.
            while (made < amount && EmilyBlocks.consumeBag(emily, s -> s.is(Items.WHEAT), 3) == 3) {
                emily.addToBagOrDrop(new ItemStack(Items.BREAD));
                made += 1;
                if (++rounds > 32) break;
            }
        } else if (path.equals("blaze_powder")) {
            // One blaze rod gives 2 powder per round.
            while (made < amount && EmilyBlocks.consumeBag(emily, s -> s.is(Items.BLAZE_ROD), 1) == 1) {
                emily.addToBagOrDrop(new ItemStack(Items.BLAZE_POWDER, 2));
                made += 2;
                if (++rounds > 32) break;
            }
        } else if (path.equals("ender_eye")) {
            // One ender pearl and one blaze powder make each eye.
            while (made < amount && hasBag(emily, s -> s.is(Items.ENDER_PEARL), 1) && hasBag(emily, s -> s.is(Items.BLAZE_POWDER), 1)) {
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.ENDER_PEARL), 1);
                EmilyBlocks.consumeBag(emily, s -> s.is(Items.BLAZE_POWDER), 1);
                emily.addToBagOrDrop(new ItemStack(Items.ENDER_EYE));
                made += 1;
                if (++rounds > 32) break;
            }
        }
        // The swing and sound play only when something was made.
        if (made > 0) {
            emily.triggerSwingAnim();
            level.playSound(null, emily.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.25f);
        }
        return made;
    }

    private static boolean hasBag(HelperEntity emily, Predicate<ItemStack> pred, int n) {
        // True when the bag holds at least n items matching pred.
        return EmilyBlocks.countBag(emily, pred) >= n;
    }

    private static boolean consumeAnyPlanks(HelperEntity emily, int n) {
        // Counting first means a short supply removes nothing; the n planks may be of mixed kinds,
        // and true comes back only when exactly n were removed.
        if (EmilyBlocks.countBag(emily, EmilyCrafting::isPlanks) < n) return false;
        return EmilyBlocks.consumeBag(emily, EmilyCrafting::isPlanks, n) == n;
    }

    private static boolean isPlanks(ItemStack s) {
        // Matches by path suffix alone, so "_planks" items of any namespace qualify.
        return !s.isEmpty() && targetPath(s.getItem()).endsWith("_planks");
    }

    private static Item plankFor(String logPath) {
        // Examples: "stripped_oak_log" becomes "oak_planks", "crimson_stem" becomes
        // "crimson_planks", "birch_wood" becomes "birch_planks".
        String base = logPath
                .replace("stripped_", "")
                .replace("_log", "_planks")
                .replace("_stem", "_planks")
                .replace("_wood", "_planks")
                .replace("_hyphae", "_planks");
        Item planks = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(base));
        // A null lookup falls back to oak planks.
        return planks == null ? Items.OAK_PLANKS : planks;
    }

    private static String targetPath(Item item) {
        // Gives the path without its namespace, or an empty path when the item has no key, which
        // matches none of the name checks.
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? "" : key.getPath();
    }

    /** Maps a free-form request ("iron", "a pickaxe", "oak_log") to a registry item. */
    @Nullable
    public static Item resolveItem(String needed) {
        if (needed == null || needed.isBlank()) return null;
        // Example: "A Pickaxe" lowercases to "a pickaxe", loses one leading article to "pickaxe",
        // then maps to "iron_pickaxe"; "oak_log" becomes "oak log" and later turns back into
        // "oak_log".
        String q = needed.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("^(a|an|some|the) ", "").trim();
        if (q.isEmpty()) return null;
        // Generic tool and armour words map to their iron versions, and food words map to bread.
        String id = switch (q) {
            case "iron", "iron ingot" -> "iron_ingot";
            case "gold", "gold ingot" -> "gold_ingot";
            case "copper", "copper ingot" -> "copper_ingot";
            case "netherite" -> "netherite_ingot";
            case "scrap" -> "netherite_scrap";
            case "planks", "wood", "wooden planks" -> "oak_planks";
            case "pickaxe" -> "iron_pickaxe";
            case "sword" -> "iron_sword";
            case "axe" -> "iron_axe";
            case "shovel" -> "iron_shovel";
            case "helmet" -> "iron_helmet";
            case "chestplate" -> "iron_chestplate";
            case "leggings" -> "iron_leggings";
            case "boots" -> "iron_boots";
            case "eye", "ender eye", "eye of ender" -> "ender_eye";
            case "blaze powder" -> "blaze_powder";
            case "flint and steel" -> "flint_and_steel";
            case "crafting table", "workbench" -> "crafting_table";
            case "food", "cooked food", "meal" -> "bread";
            // Unlisted phrases become ids by turning spaces back into underscores.
            default -> q.replace(' ', '_');
        };
        // tryParse accepts a "namespace:path" id and gives null for text that is not a valid id,
        // which skips this lookup.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null) {
            Item direct = BuiltInRegistries.ITEM.get(rl);
            if (direct != Items.AIR) return direct;
        }
        Item defaultNamespace = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
        if (defaultNamespace != Items.AIR) return defaultNamespace;
        // Matches an exact path under any namespace, so an item outside the default namespace can
        // be found by its bare path.
        for (ResourceLocation key : BuiltInRegistries.ITEM.keySet()) {
            if (key.getPath().equals(id)) {
                Item item = BuiltInRegistries.ITEM.get(key);
                if (item != Items.AIR) return item;
            }
        }
        // Last resort: the first key whose path, with underscores read as spaces, contains the
        // phrase; registry order decides between several matches.
        String compact = id.replace('_', ' ');
        for (ResourceLocation key : BuiltInRegistries.ITEM.keySet()) {
            if (key.getPath().replace('_', ' ').contains(compact)) return BuiltInRegistries.ITEM.get(key);
        }
        return null;
    }

    /**
     * Agent task that splits an optional leading count from the request, speaks once in start,
     * counts down in tick and then runs craft a single time, reporting how many items were made or
     * that nothing could be made.
     */
    public static class CraftTask implements EmilyTask {
        private final String item;
        private final int count;
        /**
         * The countdown delays the craft until the 31st tick, past the speech cooldown of the
         * start line, so the result is heard.
         */
        private int ticks = 31;
        /**
         * Set once the craft has run, so later ticks return DONE without crafting again.
         */
        private boolean quietDoneAnnounced;
        private int crafted;

        public CraftTask(String request, int count) {
            String raw = request == null ? "" : request.trim();
            int parsedCount = Math.max(1, count);
            // Example: "3 bread" gives count 3 and item "bread"; a leading number overrides the
            // count argument, and text without one keeps the argument, raised to at least 1.
            Matcher m = Pattern.compile("^(\\d{1,3})\\s+(.+)$").matcher(raw);
            if (m.matches()) {
                // One to three digits always parse, so the catch is only a guard.
                try { parsedCount = Math.max(1, Integer.parseInt(m.group(1))); } catch (NumberFormatException ignored) {}
                raw = m.group(2).trim();
            }
            this.item = raw;
            this.count = parsedCount;
        }

        @Override public String name() { return "craft"; }
        @Override public String label() { return "crafting " + item; }
        @Override public boolean quietOnDone() { return true; }
        @Override public boolean roaming() { return false; }

        @Override
        public void start(HelperEntity emily, EmilyAgent agent) {
            agent.say("Let me see what I can make with what we have.", "calm");
        }

        @Override
        public EmilyTask.Status tick(HelperEntity emily, EmilyAgent agent) {
            if (quietDoneAnnounced) return EmilyTask.Status.DONE;
            // Each tick lowers the countdown, and the craft runs on the tick where it reaches 0.
            if (--ticks > 0) return EmilyTask.Status.RUNNING;
            // craft runs synchronously, so the whole result is known within this single tick.
            crafted = EmilyCrafting.craft(emily, item, count);
            quietDoneAnnounced = true;
            if (crafted > 0) {
                agent.say("Made " + crafted + " " + item + ".", "cheerful");
                return EmilyTask.Status.DONE;
            }
            agent.say("I don't have the materials or the recipe for " + item + ".", "worried");
            return EmilyTask.Status.FAILED;
        }
    }

    /** Smelts a requested item in a nearby (or freshly placed) furnace, tending input, fuel and output. */
    public static class SmeltTask implements EmilyTask {
        /**
         * plan and furnacePos are set in start; elapsed counts ticks, smelted counts collected
         * output, and failed records a start that could not proceed.
         */
        private final String itemRequest;
        private final int count;
        private Smelt plan;
        private BlockPos furnacePos;
        private int elapsed;
        private int smelted;
        private boolean failed;

        public SmeltTask(String request, int count) {
            String raw = request == null ? "" : request.trim();
            int parsedCount = Math.max(1, count);
            // Same count parsing as CraftTask: "5 raw iron" gives count 5 and request "raw iron".
            Matcher m = Pattern.compile("^(\\d{1,3})\\s+(.+)$").matcher(raw);
            if (m.matches()) {
                try { parsedCount = Math.max(1, Integer.parseInt(m.group(1))); } catch (NumberFormatException ignored) {}
                raw = m.group(2).trim();
            }
            this.itemRequest = raw;
            this.count = parsedCount;
        }

        @Override public String name() { return "smelt"; }
        /**
         * The label shows progress as smelted against the requested count.
         */
        @Override public String label() { return "smelting " + itemRequest + " (" + smelted + "/" + count + ")"; }
        @Override public boolean quietOnDone() { return true; }
        @Override public boolean roaming() { return false; }

        @Override
        public void start(HelperEntity emily, EmilyAgent agent) {
            if (!(emily.level() instanceof ServerLevel level)) { failed = true; return; }
            // The input item is chosen from what the bag holds at start time.
            plan = findSmelt(level, emily, itemRequest);
            if (plan == null) {
                agent.say("I can't figure out how to smelt " + itemRequest + ".", "worried");
                failed = true;
                return;
            }
            // An existing furnace within 16 blocks is preferred; otherwise placeFurnace tries to
            // craft and place one.
            furnacePos = findFurnace(level, emily.blockPosition(), 16);
            if (furnacePos == null && !placeFurnace(emily, level, agent)) {
                agent.say("I need a furnace. We don't have one nearby and I can't make one.", "worried");
                failed = true;
                return;
            }
            agent.say("Smelting " + itemRequest + ". I'll tend the furnace.", "calm");
        }

        @Override
        public EmilyTask.Status tick(HelperEntity emily, EmilyAgent agent) {
            if (failed) return EmilyTask.Status.FAILED;
            if (!(emily.level() instanceof ServerLevel level)) return EmilyTask.Status.FAILED;
            elapsed++;
            // At 20 ticks per second, 4800 ticks gives the task four minutes before it fails.
            if (elapsed > 4800) return EmilyTask.Status.FAILED;
            if (furnacePos == null) return EmilyTask.Status.FAILED;
            if (!(level.getBlockEntity(furnacePos) instanceof Container furnace)) {
                agent.say("The furnace is gone.", "worried");
                return EmilyTask.Status.FAILED;
            }
            // Walks until within 4.5 blocks; a failed moveTo only ends the task once more than 400
            // ticks have passed, so early path failures are retried.
            if (!EmilyNav.inReach(emily, furnacePos, 4.5)) {
                boolean moving = EmilyNav.moveTo(emily, furnacePos, 1.1, 3.0);
                if (!moving && elapsed > 400) return EmilyTask.Status.FAILED;
                return EmilyTask.Status.RUNNING;
            }

            EmilyNav.stop(emily);
            EmilyNav.lookAt(emily, furnacePos);

            // In a furnace container slot 0 is input, 1 fuel and 2 result; any result found counts
            // toward smelted, including items already there.
            ItemStack output = furnace.getItem(2);
            if (!output.isEmpty()) {
                smelted += output.getCount();
                emily.addToBagOrDrop(output.copy());
                furnace.setItem(2, ItemStack.EMPTY);
                furnace.setChanged();
                level.playSound(null, furnacePos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 1.0f);
                // The task finishes only after collecting output, so the last batch in the furnace
                // is waited for.
                if (smelted >= count) {
                    agent.say("Smelted " + smelted + " " + new ItemStack(plan.output()).getHoverName().getString() + ".", "cheerful");
                    return EmilyTask.Status.DONE;
                }
            }

            // An input slot holding some other item is emptied into the bag so the planned input
            // can go in.
            if (!furnace.getItem(0).isEmpty() && !furnace.getItem(0).is(plan.input())) {
                emily.addToBagOrDrop(furnace.getItem(0).copy());
                furnace.setItem(0, ItemStack.EMPTY);
                furnace.setChanged();
            }
            if (furnace.getItem(0).isEmpty()) {
                int need = EmilyBlocks.countBag(emily, s -> s.is(plan.input()));
                if (need <= 0) {
                    // Running out of input after some success ends the task as done rather than
                    // failed.
                    if (smelted > 0) return EmilyTask.Status.DONE;
                    agent.say("I'm out of " + new ItemStack(plan.input()).getHoverName().getString() + ".", "worried");
                    return EmilyTask.Status.FAILED;
                }
                // Loads at most 8 and at most two past what remains: count 3 with 0 smelted loads
                // 5; count 10 with 4 smelted loads 8.
                int maxLoad = Math.min(8, count - smelted + 2);
                int take = Math.min(need, maxLoad);
                int consumed = EmilyBlocks.consumeBag(emily, s -> s.is(plan.input()), take);
                if (consumed > 0) {
                    furnace.setItem(0, new ItemStack(plan.input(), take));
                    furnace.setChanged();
                }
            }

            // Fuel is refilled only into an empty fuel slot, with up to 8 of the chosen fuel.
            if (furnace.getItem(1).isEmpty()) {
                Item fuelItem = findFuel(emily);
                if (fuelItem != null) {
                    int available = EmilyBlocks.countBag(emily, s -> s.is(fuelItem));
                    int take = Math.min(8, available);
                    if (take > 0) {
                        int consumed = EmilyBlocks.consumeBag(emily, s -> s.is(fuelItem), take);
                        if (consumed > 0) {
                            furnace.setItem(1, new ItemStack(fuelItem, take));
                            furnace.setChanged();
                        }
                    }
                }
            }

            return EmilyTask.Status.RUNNING;
        }

        /**
         * Gets a furnace item, crafting one through craft when the bag has none, places it near a
         * point two blocks ahead of the helper or at that point when no safe spot is found, and
         * records furnacePos on success.
         */
        private boolean placeFurnace(HelperEntity emily, ServerLevel level, EmilyAgent agent) {
            if (!emily.hasItem(Items.FURNACE)) {
                if (craft(emily, "furnace", 1) <= 0) return false;
            }
            BlockPos spot = EmilyNav.findSafeSpot(level, emily, emily.blockPosition().relative(emily.getDirection(), 2), 4);
            if (spot == null) spot = emily.blockPosition().relative(emily.getDirection(), 2);
            if (!EmilyBlocks.place(emily, level, spot, Blocks.FURNACE.defaultBlockState(), Items.FURNACE)) return false;
            furnacePos = spot;
            return true;
        }

        @Nullable
        private static BlockPos findFurnace(ServerLevel level, BlockPos center, int radius) {
            // Scans 16 blocks horizontally and 6 vertically around the centre. It takes the first
            // plain furnace, skipping smokers and blast furnaces.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -6, -radius), center.offset(radius, 6, radius))) {
                if (level.getBlockState(pos).is(Blocks.FURNACE)) {
                    // The position is made immutable because betweenClosed yields one mutable
                    // position that changes as iteration goes on.
                    return pos.immutable();
                }
            }
            return null;
        }

        @Nullable
        private static Item findFuel(HelperEntity emily) {
            // Fuel preference runs coal, charcoal, blaze rod, stick, then the first plank, log,
            // wood or stem found by slot order.
            if (EmilyBlocks.countBag(emily, s -> s.is(Items.COAL)) > 0) return Items.COAL;
            if (EmilyBlocks.countBag(emily, s -> s.is(Items.CHARCOAL)) > 0) return Items.CHARCOAL;
            if (EmilyBlocks.countBag(emily, s -> s.is(Items.BLAZE_ROD)) > 0) return Items.BLAZE_ROD;
            if (EmilyBlocks.countBag(emily, s -> s.is(Items.STICK)) > 0) return Items.STICK;
            for (int i = 0; i < emily.bag().getSlots(); i++) {
                ItemStack s = emily.bag().getStackInSlot(i);
                if (s.isEmpty()) continue;
                String id = targetPath(s.getItem());
                if (id.endsWith("_planks") || id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem")) {
                    return s.getItem();
                }
            }
            return null;
        }
    }

    /**
     * Pairs the bag item to load with the item the recipe produces; only findSmelt builds it.
     */
    public record Smelt(Item input, Item output) {}

    @Nullable
    public static Smelt findSmelt(ServerLevel level, HelperEntity entity, String item) {
        // A null want means the request named no item, and then only food results are accepted.
        Item want = resolveItem(item);
        // Food words are matched in the raw request text, allowing any food result alongside an
        // exact match.
        boolean wantsFood = item != null && (item.contains("food") || item.contains("meat") || item.contains("cook"));
        for (RecipeHolder<SmeltingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.SMELTING)) {
            try {
                ItemStack result = holder.value().getResultItem(level.registryAccess());
                if (result.isEmpty()) continue;
                // With a resolved item the result must be that item, or any food when wantsFood is
                // set.
                if (want != null) {
                    if (!result.is(want) && !(wantsFood && result.has(DataComponents.FOOD))) continue;
                } else if (!result.has(DataComponents.FOOD)) {
                    continue;
                }
                net.minecraft.core.NonNullList<Ingredient> ingredients = holder.value().getIngredients();
                if (ingredients.isEmpty()) continue;
                // Every item each ingredient lists is a possible input.
                List<ItemStack> candidates = new ArrayList<>();
                for (Ingredient ing : ingredients) {
                    if (ing == null || ing.isEmpty()) continue;
                    for (ItemStack stack : ing.getItems()) {
                        if (!stack.isEmpty()) candidates.add(stack);
                    }
                }
                // The first listed input the bag holds wins, so the plan is the first recipe, in
                // recipe manager order, whose input is on hand; for "iron" that is whichever iron
                // ingot recipe takes an input she carries.
                for (ItemStack candidate : candidates) {
                    Item inItem = candidate.getItem();
                    if (EmilyBlocks.countBag(entity, s -> s.is(inItem)) > 0) {
                        return new Smelt(inItem, result.getItem());
                    }
                }
            } catch (Throwable ignored) {
                // skip malformed smelting recipes so planning can continue
            }
        }
        // Null when no recipe matched or none of their inputs are in the bag.
        return null;
    }
}
