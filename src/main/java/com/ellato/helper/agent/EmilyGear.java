package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Emily's gear handling:
 * <ul>
 *   <li>score every item by {@code tier + enchantments + attributes + kind bonus},</li>
 *   <li>equip/swap only when something in her bag is clearly better,</li>
 *   <li>put the replaced item back in her bag, or drop it if the bag is full.</li>
 * </ul>
 * Tools (shovel, axe, pickaxe, hoe) are never considered as weapons.
 */
public final class EmilyGear {

    private EmilyGear() {
    }

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    // --------------------------------------------------------- one entry point

    /**
     * The auto-equip routine: pull the best weapon, better armor and a shield
     * from her bag. Each step does nothing unless there is a strictly better item
     * in her bag.
     */
    public static void autoEquip(HelperEntity emily) {
        equipBestWeapon(emily);
        equipBestArmor(emily);
        equipShield(emily);
    }

    // ------------------------------------------------------------ scoring math

    /** A weapon's value: material tier, main-hand attributes, enchants and a kind bonus. */
    public static double weaponScore(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // The score is the tier plus four times the main-hand modifier total plus the enchantment
        // score. For example, a diamond item with modifiers totalling 6 scores 11 + 24 = 35 before
        // enchantments.
        double score = tierBonus(stack);
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods != null) {
            score += mods.compute(0, EquipmentSlot.MAINHAND) * 4.0;
        }
        score += enchantScore(stack);
        if (stack.is(Items.MACE)) score += 10;
        if (stack.is(Items.TRIDENT)) score += 8;
        return score;
    }

    /** Armor by its slot attributes, enchants and a scaled tier bonus. */
    public static double armorScore(ItemStack stack, EquipmentSlot slot) {
        if (stack.isEmpty()) return 0;
        // Armor weights the tier at 0.7 and enchantments at 0.6, so slot attributes dominate. Each
        // modifier point is worth 3.
        double score = tierBonus(stack) * 0.7 + enchantScore(stack) * 0.6;
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods != null) {
            score += mods.compute(0, slot) * 3.0;
        }
        if (hasCurioProtection(stack)) {
            score += 2.0;
        }
        return score;
    }

    /** Material tier read from the registry path. */
    private static double tierBonus(ItemStack stack) {
        // The first matching substring wins, so the order of the checks decides the tier. Paths
        // with no tier keyword score 1.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.contains("netherite")) return 14;
        if (path.contains("diamond")) return 11;
        if (path.contains("iron")) return 8;
        if (path.contains("golden") || path.contains("gold")) return 4;
        if (path.contains("stone")) return 3;
        if (path.contains("wooden") || path.contains("wood")) return 2;
        if (path.contains("copper")) return 3;
        if (path.contains("emerald")) return 10;
        return 1;
    }

    /** Sum of all enchantment levels, scaled. */
    private static double enchantScore(ItemStack stack) {
        try {
            double sum = 0;
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
                // Each enchantment level is worth 0.9, so a level V enchantment adds 4.5.
                sum += entry.getIntValue() * 0.9;
            }
            return sum;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Shields and totems, recognized by registry path. */
    private static boolean hasCurioProtection(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.contains("shield") || path.contains("totem");
    }

    // --------------------------------------------------------- equip reflexes

    /** Swap in her best real weapon if a bag weapon beats what she holds. */
    public static boolean equipBestWeapon(HelperEntity emily) {
        ItemStack hand = emily.getMainHandItem();
        double handScore = weaponScore(hand);
        int bestSlot = -1;
        double bestScore = handScore;
        ItemStack best = ItemStack.EMPTY;
        ItemStackHandler bag = emily.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (stack.isEmpty() || !isWeaponCandidate(stack)) continue;
            double score = weaponScore(stack);
            // A bag item must beat the current best by more than 0.5. This stops swaps between
            // near-equal items.
            if (score > bestScore + 0.5) {
                bestScore = score;
                bestSlot = i;
                best = stack;
            }
        }
        if (bestSlot < 0) return false;
        // One item is extracted first. The slot it frees can then take back the item being
        // replaced.
        ItemStack equipped = bag.extractItem(bestSlot, 1, false);
        if (equipped.isEmpty()) return false;
        if (!hand.isEmpty()) {
            ItemStack leftover = hand.copy();
            for (int i = 0; i < bag.getSlots() && !leftover.isEmpty(); i++) {
                leftover = bag.insertItem(i, leftover, false);
            }
            // Whatever the bag cannot hold is dropped at her position.
            if (!leftover.isEmpty()) emily.spawnAtLocation(leftover);
        }
        emily.setItemSlot(EquipmentSlot.MAINHAND, equipped);
        emily.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 0.7f, 1.1f);
        return true;
    }

    /** Real melee or ranged weapons. Shields, totems, arrows and tools are never candidates. */
    private static boolean isWeaponCandidate(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(Items.SHIELD)
                || stack.is(Items.TOTEM_OF_UNDYING) || stack.is(Items.ARROW)
                || stack.is(Items.SPECTRAL_ARROW) || stack.is(Items.TIPPED_ARROW)) {
            return false;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // "axe" also matches "pickaxe". Any path containing these words is excluded, however high
        // it scores.
        if (path.contains("pickaxe") || path.contains("axe") || path.contains("shovel")
                || path.contains("hoe") || path.contains("shears") || path.contains("flint_and_steel")) {
            return false;
        }
        // A score above the tier alone means main-hand modifiers or enchantments. Otherwise only the
        // weapon-name keywords qualify.
        if (weaponScore(stack) - tierBonus(stack) > 0.0) return true;
        return path.contains("sword") || path.contains("dagger") || path.contains("spear")
                || path.contains("staff") || path.contains("bow") || path.contains("crossbow")
                || path.contains("mace");
    }

    /** Per-slot upgrades: wear the best armor she actually owns. */
    public static boolean equipBestArmor(HelperEntity emily) {
        boolean any = false;
        ItemStackHandler bag = emily.bag();
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack worn = emily.getItemBySlot(slot);
            double wornScore = armorScore(worn, slot);
            int bestSlot = -1;
            double bestScore = wornScore;
            for (int i = 0; i < bag.getSlots(); i++) {
                ItemStack stack = bag.getStackInSlot(i);
                // Only items that the entity maps to this exact armor slot are compared.
                if (stack.isEmpty() || emily.getEquipmentSlotForItem(stack) != slot) continue;
                double score = armorScore(stack, slot);
                if (score > bestScore + 0.5) {
                    bestScore = score;
                    bestSlot = i;
                }
            }
            if (bestSlot < 0) continue;
            ItemStack equipped = bag.extractItem(bestSlot, 1, false);
            if (equipped.isEmpty()) continue;
            emily.setItemSlot(slot, equipped);
            if (!worn.isEmpty()) {
                ItemStack leftover = worn.copy();
                for (int i = 0; i < bag.getSlots() && !leftover.isEmpty(); i++) {
                    leftover = bag.insertItem(i, leftover, false);
                }
                if (!leftover.isEmpty()) emily.spawnAtLocation(leftover);
            }
            any = true;
        }
        if (any) emily.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 0.8f, 1.0f);
        return any;
    }

    /** A shield goes in the offhand whenever one is in the bag and no shield or totem is held there. */
    public static boolean equipShield(HelperEntity emily) {
        ItemStack offhand = emily.getOffhandItem();
        // A held totem is never replaced by a shield.
        if (offhand.is(Items.SHIELD) || offhand.is(Items.TOTEM_OF_UNDYING)) return false;
        ItemStackHandler bag = emily.bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            // The first shield in bag order is used, without scoring.
            if (stack.is(Items.SHIELD)) {
                ItemStack equipped = bag.extractItem(i, 1, false);
                if (equipped.isEmpty()) return false;
                emily.setItemSlot(EquipmentSlot.OFFHAND, equipped);
                if (!offhand.isEmpty()) {
                    ItemStack leftover = offhand.copy();
                    for (int j = 0; j < bag.getSlots() && !leftover.isEmpty(); j++) {
                        leftover = bag.insertItem(j, leftover, false);
                    }
                    if (!leftover.isEmpty()) emily.spawnAtLocation(leftover);
                }
                emily.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 0.7f, 1.05f);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------- potions / consumables

    /**
     * Drink the first potion she is carrying that is worth drinking right now:
     * healing when hurt, a buff matched to the current surroundings. Effects are
     * recognized by their registry path.
     */
    public static boolean drinkPotion(HelperEntity emily, boolean combatMode) {
        ItemStackHandler bag = emily.bag();
        // Drinks at most one potion per call: the first one in bag order that qualifies.
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents == null) continue;
            List<MobEffectInstance> effects = new ArrayList<>();
            // The effects are copied into a list so the same set is both checked and applied.
            for (MobEffectInstance effect : contents.getAllEffects()) effects.add(effect);
            if (effects.isEmpty()) continue;
            if (!worthDrinking(emily, effects, combatMode)) continue;
            ItemStack sipped = bag.extractItem(i, 1, false);
            if (sipped.isEmpty()) continue;
            for (MobEffectInstance effect : effects) {
                // Each effect is rebuilt with the same duration, amplifier and visibility flags.
                emily.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(),
                        effect.getAmplifier(), effect.isAmbient(), effect.isVisible(),
                        effect.showIcon()));
            }
            emily.playSound(SoundEvents.GENERIC_DRINK, 0.9f, 0.95f);
            return true;
        }
        return false;
    }

    private static boolean worthDrinking(HelperEntity emily, List<MobEffectInstance> effects, boolean combatMode) {
        for (MobEffectInstance effect : effects) {
            String path = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).getPath();
            // Healing counts only below 70% of max health. At 20 max health, that means below 14.
            if ((path.contains("heal") || path.contains("regeneration") || path.contains("absorption"))
                    && emily.getHealth() < emily.getMaxHealth() * 0.7f) {
                return true;
            } else if (path.contains("fire_resistance") && emily.level().dimension().location().getPath().contains("nether")) {
                return true;
            } else if (path.contains("water_breathing") && emily.isUnderWater()) {
                return true;
            } else if (combatMode && (path.contains("strength") || path.contains("speed")
                    || path.contains("resistance") || path.contains("invisibility")
                    || path.contains("night_vision"))) {
                return true;
            }
        }
        return false;
    }

    /** Eats one food item (offhand, bag, then curios) and heals by its nutrition. */
    public static boolean eat(HelperEntity emily) {
        if (!emily.hasFood()) return false;
        FoodProperties food = emily.consumeFood().get(DataComponents.FOOD);
        emily.heal(food == null ? 1.0f : food.nutrition());
        emily.playSound(SoundEvents.GENERIC_EAT, 0.8f, 1.0f);
        return true;
    }
}
