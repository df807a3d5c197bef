/*
 * Applies the Curios accessories and relic items worn by a HelperEntity companion on the server.
 * It reads the helper's curio slots and matches each stack by its registry id string. Matches
 * become healing, status effects, attribute modifiers, damage changes, on-hit and on-hurt
 * reactions, and revives. Static helpers answer lookups: worn curios, the spell book, a relic's
 * effective level and first-aid values. An instance holds one helper's mutable state: ready-at
 * ticks for cooldowns, rage and feral streaks, the shieldweave charge, and the modifiers copied
 * from curios. serverTick drives passive effects and calls syncCuriosAttributes every tenth tick,
 * while save and load persist the cooldowns and charge.
 */
package com.ellato.helper;

import com.ellato.helper.client.SpellSchool;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotAttribute;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Instance fields hold per-helper state, so one instance serves one helper; the static methods
 * keep no state of their own.
 */
public final class HelperCurioCompat {

    /**
     * Fixed ids for the modifiers that serverTick and updateFeralModifier add by hand. A fixed id
     * lets hasModifier and removeModifier find the same modifier on later ticks. The modifiers are
     * transient, so they are not written with the entity's attributes, and serverTick re-creates
     * them from what is worn.
     */
    private static final ResourceLocation FERAL_CLAWS_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "feral_claws_streak");
    private static final ResourceLocation CRYSTAL_HEART_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "crystal_heart_health");
    private static final ResourceLocation SPEED_RELIC_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "speed_relic_bonus");
    private static final ResourceLocation STEADFAST_SPIKES_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "steadfast_spikes_kb");
    private static final ResourceLocation ROOTED_BOOTS_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "rooted_boots_kb");
    private static final ResourceLocation DIGGING_CLAWS_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "digging_claws_haste");

    private static final ResourceLocation LEATHER_BELT_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("blighted_helper", "leather_belt_armor");

    /**
     * Each cooldown holds the helper tickCount at which the effect is ready again, not a
     * countdown. Zero means ready at once. A trigger sets it to tickCount plus the delay: a guts
     * orb firing at tick 5000 sets 6800.
     */
    private int catBurgerCooldown = 0;
    private int madeInHeavenCooldown = 0;
    private int gutsOrbCooldown = 0;
    private int chorusTotemCooldown = 0;
    private int ejectButtonCooldown = 0;
    private int scarabTalismanCooldown = 0;

    /**
     * Consecutive rage_glove hits. onAttack adds one for each hit landed within 80 ticks of
     * lastRageAttackTick, up to 10. serverTick drops the count to 0 after 80 idle ticks.
     */
    private int rageStacks = 0;
    private int lastRageAttackTick = 0;

    /**
     * Damage pool for the shieldweave cape, starting full at the base cap of 8.
     * modifyIncomingDamage drains it. serverTick refills it once more than 60 ticks have passed
     * since lastDamageTakenTick, which onDamageTaken sets.
     */
    private float shieldweaveCharge = 8f;
    private int lastDamageTakenTick = 0;

    /**
     * The feral claws streak is tied to one target entity by UUID. Hitting another entity, or
     * pausing more than 60 ticks, restarts it. Each change is pushed to the attack-speed modifier
     * through updateFeralModifier.
     */
    private UUID feralTarget = null;
    private int feralStreak = 0;
    private int lastFeralAttackTick = 0;

    /**
     * Maps each modifier id that syncCuriosAttributes has put on the helper to the attribute
     * holding it. It is the only record used to take those modifiers off again, in the next sync
     * or in clearCuriosAttributes.
     */
    private final Map<ResourceLocation, Holder<Attribute>> appliedCurioModifiers = new HashMap<>();
    /**
     * Pairs an attribute with a modifier already re-keyed to this class's own id, so the wanted
     * set can be compared by id with what is applied.
     */
    private record CurioAttrEntry(Holder<Attribute> attr, AttributeModifier modifier) {}

    /**
     * Flattens every curio slot into a list of occupied stacks. An empty list comes back when
     * curios is not loaded, on the client, or when the helper has no curios inventory, so callers
     * can loop without null checks.
     */
    public static List<ItemStack> getAllEquippedCurios(HelperEntity helper) {
        if (!ModList.get().isLoaded("curios")) return List.of();
        if (helper.level().isClientSide) return List.of();
        return CuriosApi.getCuriosInventory(helper).map(inv -> {
            List<ItemStack> stacks = new ArrayList<>();
            IItemHandlerModifiable equipped = inv.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                ItemStack stack = equipped.getStackInSlot(i);
                if (!stack.isEmpty()) stacks.add(stack);
            }
            return stacks;
        }).orElse(List.of());
    }

    /**
     * Matches on the full namespace:path registry id string. Unlike the other lookups it runs on
     * either side, since it has no client-side check.
     */
    public static boolean hasCurio(HelperEntity helper, String itemId) {
        if (!ModList.get().isLoaded("curios")) return false;
        return CuriosApi.getCuriosInventory(helper).map(inv ->
                inv.isEquipped(stack ->
                        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)
                )
        ).orElse(false);
    }

    /**
     * Returns the first occupied slot whose registry id equals itemId, in the order
     * getEquippedCurios lists the slots. When several copies are worn only the first is found.
     * EMPTY stands for none, so callers test isEmpty rather than null.
     */
    public static ItemStack getEquippedCurio(HelperEntity helper, String itemId) {
        if (!ModList.get().isLoaded("curios") || helper.level().isClientSide) return ItemStack.EMPTY;
        return CuriosApi.getCuriosInventory(helper).map(inv -> {
            IItemHandlerModifiable equipped = inv.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                ItemStack stack = equipped.getStackInSlot(i);
                if (stack.isEmpty()) continue;
                if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                    return stack;
                }
            }
            return ItemStack.EMPTY;
        }).orElse(ItemStack.EMPTY);
    }

    /**
     * Searches the curio slots first, then the offhand, then the main hand. The first stack that
     * Iron's Spellbooks recognises as a spell container wins, so a book in a curio slot hides one
     * held in hand.
     */
    public static ItemStack getEquippedSpellBook(HelperEntity helper) {
        if (helper == null) return ItemStack.EMPTY;
        if (ModList.get().isLoaded("curios")) {
            ItemStack curio = CuriosApi.getCuriosInventory(helper)
                    .flatMap(inv -> inv.findFirstCurio(stack ->
                            !stack.isEmpty() && ISpellContainer.isSpellContainer(stack)
                    )).map(SlotResult::stack).orElse(ItemStack.EMPTY);
            // The hands are checked when curios is missing or no curio slot holds a book.
            if (!curio.isEmpty()) return curio;
        }
        ItemStack offhand = helper.getOffhandItem();
        if (!offhand.isEmpty() && ISpellContainer.isSpellContainer(offhand)) return offhand;
        ItemStack main = helper.getMainHandItem();
        if (!main.isEmpty() && ISpellContainer.isSpellContainer(main)) return main;
        return ItemStack.EMPTY;
    }

    /**
     * A book counts only if its container holds at least one active spell. An empty book, or a
     * stack whose container lookup gives null, gives false.
     */
    public static boolean hasEquippedSpellBook(HelperEntity helper) {
        ItemStack book = getEquippedSpellBook(helper);
        if (book.isEmpty()) return false;
        ISpellContainer container = ISpellContainer.get(book);
        return container != null && !container.getActiveSpells().isEmpty();
    }

    /**
     * Gives the level used by every scaled effect: the larger of the level stored on the helper's
     * own stack and the highest level of the same item in the owner's curio slots. Example: a
     * helper stack at level 2 with the owner wearing the same relic at level 6 gives 6. Non-relic
     * items give 0. With no owner, or without curios, only the stack's own level counts. No
     * distance check is made here, unlike shareRelicExperience.
     */
    public static int getEffectiveRelicLevel(HelperEntity helper, ItemStack stack) {
        if (!(stack.getItem() instanceof IRelicItem relicItem)) return 0;
        int nbtLevel = relicItem.getRelicLevel(stack);
        ServerPlayer owner = helper.getOwner();
        if (owner == null) return nbtLevel;
        if (!ModList.get().isLoaded("curios")) return nbtLevel;
        int playerLevel = CuriosApi.getCuriosInventory(owner).map(inv -> {
            int max = 0;
            IItemHandlerModifiable equipped = inv.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                ItemStack s = equipped.getStackInSlot(i);
                // Compares Item identity, not stack data, so any copy of the same relic item in
                // the owner's slots counts.
                if (!s.isEmpty() && s.getItem() == stack.getItem() && s.getItem() instanceof IRelicItem r) {
                    max = Math.max(max, r.getRelicLevel(s));
                }
            }
            return max;
        }).orElse(0);
        return Math.max(nbtLevel, playerLevel);
    }

    /**
     * Multiplier rising 15% per level: level 0 gives 1.0, level 4 gives 1.6 and level 10 gives
     * 2.5. Non-relics have level 0, so callers can multiply by it for any item and get base
     * values.
     */
    public static float getRelicScale(HelperEntity helper, ItemStack stack) {
        int level = getEffectiveRelicLevel(helper, stack);
        return 1f + level * 0.15f;
    }

    /**
     * Gives xp to the helper's own relic stack, then to every matching relic in the owner's curio
     * slots. The owner's relics gain only when the owner is within 32 blocks (squared distance
     * 1024). Non-relic stacks return at once, so callers may pass every curio.
     */
    public static void shareRelicExperience(HelperEntity helper, ItemStack relicStack, int xp) {
        if (!(relicStack.getItem() instanceof IRelicItem relicItem)) return;
        relicItem.spreadRelicExperience(helper, relicStack, xp);
        ServerPlayer owner = helper.getOwner();
        if (owner != null && helper.distanceToSqr(owner) <= 1024) {
            if (ModList.get().isLoaded("curios")) {
                CuriosApi.getCuriosInventory(owner).ifPresent(inv -> {
                    IItemHandlerModifiable equipped = inv.getEquippedCurios();
                    for (int i = 0; i < equipped.getSlots(); i++) {
                        ItemStack s = equipped.getStackInSlot(i);
                        if (!s.isEmpty() && s.getItem() == relicStack.getItem()
                                && s.getItem() instanceof IRelicItem r) {
                            r.spreadRelicExperience(owner, s, xp);
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks inside container curios, meaning any worn stack exposing an item-handler capability,
     * and tests each stored stack. The curio stacks themselves are never tested. The search stops
     * at the first match.
     */
    public static boolean hasMatchingItem(HelperEntity helper, Predicate<ItemStack> predicate) {
        if (!ModList.get().isLoaded("curios")) return false;
        if (helper.level().isClientSide) return false;
        List<ItemStack> curios = getAllEquippedCurios(helper);
        for (ItemStack stack : curios) {
            IItemHandler itemHandler = stack.getCapability(Capabilities.ItemHandler.ITEM);
            if (itemHandler == null) continue;
            for (int i = 0; i < itemHandler.getSlots(); i++) {
                ItemStack inner = itemHandler.getStackInSlot(i);
                if (!inner.isEmpty() && predicate.test(inner)) return true;
            }
        }
        return false;
    }

    /**
     * Runs the same search as hasMatchingItem, but really removes the items (simulate is false).
     * It takes up to count items from the first matching inner slot and returns what came out,
     * which may be fewer than count. Later slots are not visited even if the first could not
     * supply the full count.
     */
    public static ItemStack extractMatchingItem(HelperEntity helper, Predicate<ItemStack> predicate, int count) {
        if (!ModList.get().isLoaded("curios")) return ItemStack.EMPTY;
        if (helper.level().isClientSide) return ItemStack.EMPTY;
        List<ItemStack> curios = getAllEquippedCurios(helper);
        for (ItemStack stack : curios) {
            IItemHandler itemHandler = stack.getCapability(Capabilities.ItemHandler.ITEM);
            if (itemHandler == null) continue;
            for (int i = 0; i < itemHandler.getSlots(); i++) {
                ItemStack inner = itemHandler.getStackInSlot(i);
                if (!inner.isEmpty() && predicate.test(inner)) {
                    return itemHandler.extractItem(i, count, false);
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Runs the per-tick passive effects. Attribute sync runs only every 10 ticks. The flag-based
     * modifiers further down are rechecked every tick, so they appear or vanish as soon as a
     * curio's condition changes.
     */
    public void serverTick(HelperEntity helper) {
        if (!ModList.get().isLoaded("curios")) return;
        if (helper.level().isClientSide) return;

        if (helper.tickCount % 10 == 0) {
            syncCuriosAttributes(helper);
        }

        List<ItemStack> curios = getAllEquippedCurios(helper);

        // True when the helper is hurt and not downed, i.e. passive healing applies
        boolean healthy = helper.getHealth() < helper.getMaxHealth() && !helper.isDowned();

        // The cap and the refill rate both scale with the cape's relic level, so a refill from
        // empty always takes 16 ticks. With cap 8 it refills at 0.5 per tick; at cape level 2 the
        // cap is 10.4 and it refills at 0.65. Without the cape the charge still recovers toward
        // the base cap of 8.
        float maxShieldCharge = 8f;
        ItemStack cape = getEquippedCurio(helper, "morerelics:shieldweave_cape");
        if (!cape.isEmpty()) maxShieldCharge = 8f * getRelicScale(helper, cape);

        // A charge above the current cap is not lowered; it only stops growing. This happens when
        // the cape's level drops or the cape is taken off.
        if (helper.tickCount - lastDamageTakenTick > 60 && shieldweaveCharge < maxShieldCharge) {
            shieldweaveCharge = Math.min(maxShieldCharge, shieldweaveCharge + 0.5f * (maxShieldCharge / 8f));
        }

        // Feral must also reset its attack-speed modifier when its 60-tick window lapses. Rage
        // only clears its counter after 80 ticks.
        if (feralStreak > 0 && helper.tickCount - lastFeralAttackTick > 60) {
            feralStreak = 0;
            feralTarget = null;
            updateFeralModifier(helper);
        }
        if (rageStacks > 0 && helper.tickCount - lastRageAttackTick > 80) rageStacks = 0;

        // These flags collect curios whose effect is an attribute modifier or an area effect
        // applied after the loop. Several items sharing one effect therefore add it once rather
        // than once per item.
        boolean hasCrystal = false;
        boolean hasSpeed = false;
        boolean hasSpikes = false;
        boolean hasBoots = false;
        boolean hasClaws = false;
        boolean hasSlippers = false;
        boolean hasAttractor = false;
        boolean hasSlowFall = false;
        boolean hasBelt = false;
        // Default belt armor. It is overwritten with the level-scaled value when the belt is
        // found: level 2 gives 2.0 × 1.3 = 2.6.
        double beltBonus = 2.0;

        // Matching uses the exact registry id string. Ids not listed fall through the switch with
        // no effect.
        for (ItemStack stack : curios) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            switch (id) {
                // Heals a flat 2 every 100 ticks while healthy is true. The ServerLevel cast only
                // guards the particle call.
                case "catburger:cat_burger": {
                    if (healthy && helper.tickCount % 100 == 0) {
                        helper.heal(2f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.HEART,
                                    helper.getX(), helper.getY(0.7), helper.getZ(), 2, 0.2, 0.2, 0.2, 0.02);
                        }
                        helper.playSound(SoundEvents.GENERIC_EAT, 0.4f, 1.2f);
                    }
                    break;
                }
                // Heals 1 × relic scale every 80 ticks, which is 1.6 at level 4.
                case "relics:holy_locket": {
                    if (healthy && helper.tickCount % 80 == 0) {
                        helper.heal(1.0f * getRelicScale(helper, stack));
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.ENCHANTED_HIT,
                                    helper.getX(), helper.getY(0.7), helper.getZ(), 2, 0.2, 0.2, 0.2, 0.05);
                        }
                    }
                    break;
                }
                // Three foods share one 60-tick heal. The beef and steak ids heal a flat 1, while
                // infinity_ham heals 1 × relic scale.
                case "relics:infinity_ham", "artifacts:everlasting_beef", "artifacts:eternal_steak": {
                    if (healthy && helper.tickCount % 60 == 0) {
                        helper.heal(id.contains("beef") || id.contains("steak") ? 1f : 1f * getRelicScale(helper, stack));
                    }
                    break;
                }
                // Also needs daytime and open sky at the helper's block position.
                case "relics:leafy_ring": {
                    if (healthy && helper.level().isDay() && helper.level().canSeeSky(helper.blockPosition())
                            && helper.tickCount % 60 == 0) {
                        helper.heal(1f * getRelicScale(helper, stack));
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                                    helper.getX(), helper.getY(0.7), helper.getZ(), 2, 0.2, 0.2, 0.2, 0.02);
                        }
                    }
                    break;
                }
                // Heals only while the block under the helper's feet is in the dirt tag.
                case "relics:fragrant_flower": {
                    if (healthy && helper.level().getBlockState(helper.blockPosition().below())
                            .is(BlockTags.DIRT) && helper.tickCount % 60 == 0) {
                        helper.heal(1f * getRelicScale(helper, stack));
                    }
                    break;
                }
                // Triggers in water or at half health or less, such as 10 of 20, and heals 2 ×
                // scale. The healthy flag still needs the helper hurt and not downed.
                case "morerelics:axolotl_cream": {
                    if (healthy && (helper.isInWater() || helper.getHealth() <= helper.getMaxHealth() * 0.5f)
                            && helper.tickCount % 60 == 0) {
                        helper.heal(2f * getRelicScale(helper, stack));
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.HEART,
                                    helper.getX(), helper.getY(0.7), helper.getZ(), 2, 0.2, 0.2, 0.2, 0.02);
                        }
                    }
                    break;
                }
                case "morerelics:moodworm": {
                    if (healthy && helper.tickCount % 80 == 0) {
                        helper.heal(1f * getRelicScale(helper, stack));
                    }
                    break;
                }
                case "morerelics:epoch_apple": {
                    if (healthy && helper.tickCount % 40 == 0) {
                        helper.heal(2f * getRelicScale(helper, stack));
                    }
                    break;
                }
                // Heals only while the helper has no target.
                case "morerelics:slumbering_amulet": {
                    if (healthy && helper.getTarget() == null && helper.tickCount % 40 == 0) {
                        helper.heal(2f * getRelicScale(helper, stack));
                    }
                    break;
                }
                // Fire is put out every tick, so burning never lasts while the flask is worn.
                // onAttack gives the same flask an igniting hit.
                case "relics:blazing_flask": {
                    if (helper.isOnFire()) helper.clearFire();
                    break;
                }
                // These effects are stripped every tick, so a new poison or slowness is gone by
                // the next tick.
                case "artifacts:antidote_vessel": {
                    helper.removeEffect(MobEffects.POISON);
                    helper.removeEffect(MobEffects.WITHER);
                    helper.removeEffect(MobEffects.WEAKNESS);
                    helper.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    break;
                }
                case "artifacts:withered_bracelet": {
                    helper.removeEffect(MobEffects.WITHER);
                    break;
                }
                case "relics:spider_necklace": {
                    helper.removeEffect(MobEffects.POISON);
                    break;
                }
                // These 40-tick effects are re-applied every tick while the condition holds, so
                // they fade about two seconds after it ends. All four ids give dolphin's grace;
                // only amphibian_boot and aqua_walker also give conduit power.
                case "artifacts:aqua_dashers", "relics:amphibian_boot", "relics:aqua_walker", "artifacts:flippers": {
                    if (helper.isInWater()) {
                        if (id.contains("amphibian") || id.contains("aqua_walker")) {
                            helper.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 40, 0, false, false));
                        }
                        helper.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 40, 0, false, false));
                    }
                    break;
                }
                // Air is refilled to the maximum whenever the eyes are in water, so the air supply
                // never runs down.
                case "artifacts:snorkel": {
                    if (helper.isEyeInFluid(FluidTags.WATER)) {
                        helper.setAirSupply(helper.getMaxAirSupply());
                        helper.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 40, 0, false, false));
                    }
                    break;
                }
                // Refreshed every tick at 260 ticks, so the remaining time stays near 260 while
                // the item is worn.
                case "artifacts:night_vision_goggles", "morerelics:bionic_eye":
                    helper.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, false, false));
                    break;
                case "artifacts:lucky_scarf", "relics:lucky_horseshoe":
                    helper.addEffect(new MobEffectInstance(MobEffects.LUCK, 60, 0, false, false));
                    break;
                case "relics:magma_walker": {
                    if (helper.isInLava() || helper.isOnFire()) {
                        helper.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false));
                    }
                    break;
                }
                // Lava or a magma block underfoot gives fire resistance and Speed I.
                case "artifacts:strider_shoes": {
                    if (helper.isInLava() || helper.level().getBlockState(helper.blockPosition().below())
                            .is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)) {
                        helper.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false));
                        helper.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, false, false));
                    }
                    break;
                }
                // Freeze ticks are zeroed every tick, which cancels powder-snow freezing.
                case "artifacts:snowshoes":
                    helper.setTicksFrozen(0);
                    break;
                // Applies when healthy is false, that is at full health or while downed, and only
                // when there is no target.
                case "artifacts:scarf_of_invisibility":
                    if (!healthy && helper.getTarget() == null) {
                        helper.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false));
                    }
                    break;
                // Only sets a flag; slow falling is decided after the loop from the helper's
                // motion.
                case "artifacts:umbrella", "artifacts:helium_flamingo", "relics:phantom_boot":
                    hasSlowFall = true;
                    break;
                // Both the knockback flag and the regeneration pulse need dirt-tagged ground
                // underfoot. The 80-tick regeneration is re-applied every 60 ticks while hurt, so
                // the pulses overlap.
                case "artifacts:rooted_boots": {
                    if (helper.level().getBlockState(helper.blockPosition().below())
                            .is(BlockTags.DIRT)) {
                        hasBoots = true;
                        if (healthy && helper.tickCount % 60 == 0) {
                            helper.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, false, false));
                        }
                    }
                    break;
                }
                // Both ids share one full knockback-resistance modifier.
                case "artifacts:steadfast_spikes", "morerelics:vertebrax":
                    hasSpikes = true;
                    break;
                case "artifacts:digging_claws":
                    hasClaws = true;
                    break;
                case "artifacts:kitty_slippers":
                    hasSlippers = true;
                    break;
                case "artifacts:universal_attractor":
                    hasAttractor = true;
                    break;
                case "artifacts:crystal_heart":
                    hasCrystal = true;
                    break;
                case "relics:leather_belt": {
                    hasBelt = true;
                    beltBonus = 2.0 * getRelicScale(helper, stack);
                    break;
                }
                // Ice skates join the speed flag only on ice-tagged blocks; the other movement
                // items set it whenever worn. Any number of them still gives a single +0.05.
                case "relics:ice_skates": {
                    if (helper.level().getBlockState(helper.blockPosition().below())
                            .is(BlockTags.ICE)) hasSpeed = true;
                    break;
                }
                case "artifacts:running_shoes", "artifacts:bunny_hoppers", "relics:roller_skates", "artifacts:cowboy_hat":
                    hasSpeed = true;
                    break;
                // Counts toward the speed flag. Jump boost uses amplifier 1 (level II) below relic
                // level 5 and amplifier 2 (level III) from level 5 up.
                case "morerelics:biojoint": {
                    hasSpeed = true;
                    int lvl = getEffectiveRelicLevel(helper, stack);
                    int jumpLvl = lvl >= 5 ? 2 : 1;
                    helper.addEffect(new MobEffectInstance(MobEffects.JUMP, 40, jumpLvl, false, false));
                    break;
                }
            }
        }

        // Applies only while dropping faster than 0.15 blocks per tick, off the ground, and
        // outside water, rain and bubble columns. The 20-tick duration means it wears off about a
        // second after the condition ends.
        if (hasSlowFall && helper.getDeltaMovement().y < -0.15
                && !helper.onGround() && !helper.isInWaterRainOrBubble()) {
            helper.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20, 0, false, false));
        }

        // Each block below follows one pattern. The fixed-id modifier is added when the flag is
        // set and the attribute lacks it, removed when the flag is clear and it is present, and
        // otherwise left alone. Checking hasModifier first keeps the add from meeting an id
        // already present.
        net.minecraft.world.entity.ai.attributes.AttributeInstance maxHp =
                helper.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) {
            boolean had = maxHp.hasModifier(CRYSTAL_HEART_MODIFIER);
            // Adds a flat +20 max health.
            if (hasCrystal && !had) {
                maxHp.addTransientModifier(new AttributeModifier(CRYSTAL_HEART_MODIFIER, 20.0,
                        AttributeModifier.Operation.ADD_VALUE));
            } else if (!hasCrystal && had) {
                maxHp.removeModifier(CRYSTAL_HEART_MODIFIER);
            }
        }

        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                helper.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            boolean had = speed.hasModifier(SPEED_RELIC_MODIFIER);
            // A flat +0.05 to movement speed.
            if (hasSpeed && !had) {
                speed.addTransientModifier(new AttributeModifier(SPEED_RELIC_MODIFIER, 0.05,
                        AttributeModifier.Operation.ADD_VALUE));
            } else if (!hasSpeed && had) {
                speed.removeModifier(SPEED_RELIC_MODIFIER);
            }
        }

        net.minecraft.world.entity.ai.attributes.AttributeInstance kb =
                helper.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) {
            // Spikes and rooted boots use separate ids, so together they add 1.5, though vanilla
            // caps knockback resistance at 1.
            boolean hasSp = kb.hasModifier(STEADFAST_SPIKES_MODIFIER);
            if (hasSpikes && !hasSp) {
                kb.addTransientModifier(new AttributeModifier(STEADFAST_SPIKES_MODIFIER, 1.0,
                        AttributeModifier.Operation.ADD_VALUE));
            } else if (!hasSpikes && hasSp) {
                kb.removeModifier(STEADFAST_SPIKES_MODIFIER);
            }
            boolean hadBo = kb.hasModifier(ROOTED_BOOTS_MODIFIER);
            if (hasBoots && !hadBo) {
                kb.addTransientModifier(new AttributeModifier(ROOTED_BOOTS_MODIFIER, 0.5,
                        AttributeModifier.Operation.ADD_VALUE));
            } else if (!hasBoots && hadBo) {
                kb.removeModifier(ROOTED_BOOTS_MODIFIER);
            }
        }

        net.minecraft.world.entity.ai.attributes.AttributeInstance atkSpeed =
                helper.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed != null) {
            boolean had = atkSpeed.hasModifier(DIGGING_CLAWS_MODIFIER);
            // A flat +0.6 attack speed. It sits beside the feral modifier, which uses its own id
            // on the same attribute.
            if (hasClaws && !had) {
                atkSpeed.addTransientModifier(new AttributeModifier(DIGGING_CLAWS_MODIFIER, 0.6,
                        AttributeModifier.Operation.ADD_VALUE));
            } else if (!hasClaws && had) {
                atkSpeed.removeModifier(DIGGING_CLAWS_MODIFIER);
            }
        }

        net.minecraft.world.entity.ai.attributes.AttributeInstance armor =
                helper.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            // The belt amount is read only when the modifier is added. While the modifier stays
            // present its amount is left unchanged.
            boolean had = armor.hasModifier(LEATHER_BELT_MODIFIER);
            if (hasBelt && !had) {
                armor.addTransientModifier(new AttributeModifier(LEATHER_BELT_MODIFIER, beltBonus,
                        AttributeModifier.Operation.ADD_VALUE));
            } else if (!hasBelt && had) {
                armor.removeModifier(LEATHER_BELT_MODIFIER);
            }
        }

        // Creepers within 10 blocks that target the helper lose that target. Other creepers are
        // untouched.
        if (hasSlippers) {
            for (net.minecraft.world.entity.monster.Creeper c : helper.level().getEntitiesOfClass(
                    net.minecraft.world.entity.monster.Creeper.class,
                    helper.getBoundingBox().inflate(10.0))) {
                if (c.getTarget() == helper) c.setTarget(null);
            }
        }

        // Pulls live item entities within 6 blocks toward a point half a block above the helper's
        // feet. Existing motion is damped to 80%, then 0.15 is added along the unit direction.
        // Items within about 0.32 blocks (squared length 0.1) are skipped, which also keeps
        // normalize away from a near-zero vector.
        if (hasAttractor) {
            for (ItemEntity item : helper.level().getEntitiesOfClass(ItemEntity.class,
                    helper.getBoundingBox().inflate(6.0), Entity::isAlive)) {
                Vec3 pull = helper.position().add(0, 0.5, 0).subtract(item.position());
                if (pull.lengthSqr() > 0.1) {
                    item.setDeltaMovement(item.getDeltaMovement().scale(0.8)
                            .add(pull.normalize().scale(0.15)));
                }
            }
        }
    }

    /**
     * Returns the damage after every worn curio has had its turn. Reductions multiply in curio
     * slot order: made_in_heaven at level 0 (×0.75) plus obsidian skull against fire (×0.6) turn
     * 10 into 4.5. A case that returns 0 ends the loop at once, so curios later in the list,
     * including the shieldweave cape, do not act on that hit.
     */
    public float modifyIncomingDamage(HelperEntity helper, DamageSource source, float amount) {
        if (!ModList.get().isLoaded("curios")) return amount;
        if (helper.level().isClientSide) return amount;
        List<ItemStack> curios = getAllEquippedCurios(helper);
        if (curios.isEmpty()) return amount;

        for (ItemStack stack : curios) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            switch (id) {
                // Factor of 0.75 minus 0.02 per level, floored at 0.5. Level 5 gives 0.65, and the
                // floor is reached at level 13.
                case "morerelics:made_in_heaven":
                    amount *= Math.max(0.5f, 0.75f - getEffectiveRelicLevel(helper, stack) * 0.02f);
                    break;
                // The factor is 0.7 minus 0.02 per level, floored at 0.5, giving 0.6 at level 5.
                // Every hit also grants 100 ticks of absorption, with amplifier 1 from relic level
                // 5.
                case "relics:bastion_ring": {
                    amount *= Math.max(0.5f, 0.7f - getEffectiveRelicLevel(helper, stack) * 0.02f);
                    int amp = getEffectiveRelicLevel(helper, stack) >= 5 ? 1 : 0;
                    helper.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, amp));
                    break;
                }
                // Dodge chance of 15% plus 1.5% per level, capped at 30% from level 10. A dodge
                // returns 0 before any later curio acts.
                case "relics:ghost_skin_talisman", "morerelics:whispering_amulet": {
                    float chance = Math.min(0.3f, 0.15f + getEffectiveRelicLevel(helper, stack) * 0.015f);
                    if (helper.getRandom().nextFloat() < chance) {
                        helper.playSound(SoundEvents.PHANTOM_SWOOP, 0.8f, 1.6f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.POOF,
                                    helper.getX(), helper.getY(0.5), helper.getZ(),
                                    8, 0.2, 0.2, 0.2, 0.02);
                        }
                        return 0f;
                    }
                    break;
                }
                // Against fire, armor-bypassing or magic damage the factor is 0.6 minus 0.02 per
                // level, reaching its 0.4 floor at level 10.
                case "morerelics:opal_necklace": {
                    if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.BYPASSES_ARMOR)
                            || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
                        amount *= Math.max(0.4f, 0.6f - getEffectiveRelicLevel(helper, stack) * 0.02f);
                    }
                    break;
                }
                // Against magic or armor-bypassing damage the factor is 0.5 minus 0.02 per level,
                // with a 0.3 floor at level 10. Worn with an opal necklace both apply: at level 0,
                // magic damage is cut to 0.6 × 0.5 = 0.3.
                case "morerelics:runic_plate":
                    if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                            || source.is(DamageTypeTags.BYPASSES_ARMOR)) {
                        amount *= Math.max(0.3f, 0.5f - getEffectiveRelicLevel(helper, stack) * 0.02f);
                    }
                    break;
                // The base factor is 0.6 when the raw light level at the helper's block is below
                // 7, otherwise 0.75. It then drops 0.02 per level down to a floor of 0.4, so level
                // 5 in darkness gives 0.5.
                case "relics:midnight_robe":
                    amount *= Math.max(0.4f,
                            (helper.level().getMaxLocalRawBrightness(helper.blockPosition()) < 7 ? 0.6f : 0.75f)
                            - getEffectiveRelicLevel(helper, stack) * 0.02f);
                    break;
                // Only while wet from water, rain or a bubble column: 0.65 minus 0.02 per level,
                // with a floor of 0.45.
                case "relics:drowned_belt":
                    if (helper.isInWaterRainOrBubble()) {
                        amount *= Math.max(0.45f, 0.65f - getEffectiveRelicLevel(helper, stack) * 0.02f);
                    }
                    break;
                // Soaks at most 70% of the hit, and never more than the current charge. 10 damage
                // with 8 charge soaks 7, leaving 3 damage and 1 charge. 10 damage with 2 charge
                // soaks 2, leaving 8. Its place in the slot order decides whether it sees the hit
                // before or after other curios' multipliers.
                case "morerelics:shieldweave_cape": {
                    if (shieldweaveCharge > 0f) {
                        float soak = Math.min(shieldweaveCharge, amount * 0.7f);
                        shieldweaveCharge -= soak;
                        amount -= soak;
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                    helper.getX(), helper.getY(0.5), helper.getZ(),
                                    8, 0.3, 0.3, 0.3, 0.05);
                        }
                    }
                    break;
                }
                // Fire and explosion damage is cancelled outright, and any burning is put out.
                case "morerelics:thermoseismic_heart": {
                    if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION)) {
                        if (helper.isOnFire()) helper.clearFire();
                        return 0f;
                    }
                    break;
                }
                // Dodge chance of 20% plus 1.5% per level, capped at 35% from level 10.
                case "morerelics:king_crimson": {
                    float chance = Math.min(0.35f, 0.2f + getEffectiveRelicLevel(helper, stack) * 0.015f);
                    if (helper.getRandom().nextFloat() < chance) {
                        helper.playSound(SoundEvents.ENDERMAN_TELEPORT, 1f, 1.5f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.PORTAL,
                                    helper.getX(), helper.getY(0.5), helper.getZ(),
                                    16, 0.4, 0.4, 0.4, 0.1);
                        }
                        return 0f;
                    }
                    break;
                }
                // Any of these ids cancels fall damage. relics:slime_heart and relics:springy_boot
                // each play their own sound first.
                case "artifacts:bunny_hoppers", "artifacts:cloud_in_a_bottle", "artifacts:umbrella",
                     "artifacts:helium_flamingo", "relics:lucky_horseshoe", "relics:slime_heart", "relics:springy_boot",
                     "morerelics:gravitum_strider", "relics:phantom_boot":
                    if (source.is(DamageTypeTags.IS_FALL)) {
                        if (id.equals("relics:slime_heart")) {
                            helper.playSound(SoundEvents.SLIME_BLOCK_FALL, 0.8f, 1.2f);
                        } else if (id.equals("relics:springy_boot")) {
                            helper.playSound(SoundEvents.SLIME_SQUISH, 0.8f, 1.4f);
                        }
                        return 0f;
                    }
                    break;
                // A flat 40% cut to fire damage. onDamageTaken adds fire resistance for the same
                // item.
                case "artifacts:obsidian_skull":
                    if (source.is(DamageTypeTags.IS_FIRE)) amount *= 0.6f;
                    break;
            }
        }
        return amount;
    }

    /**
     * Reacts after a hit, with amount as the caller passes it. The tick is recorded before the
     * empty-curio check, so even a helper with no curios restarts the 60-tick shieldweave wait.
     */
    public void onDamageTaken(HelperEntity helper, DamageSource source, float amount) {
        if (!ModList.get().isLoaded("curios")) return;
        if (helper.level().isClientSide) return;
        lastDamageTakenTick = helper.tickCount;
        List<ItemStack> curios = getAllEquippedCurios(helper);
        if (curios.isEmpty()) return;
        // The entity credited with the damage. For a projectile this is the shooter, and it is
        // null for environmental damage, which the retaliation cases test for.
        Entity attacker = source.getEntity();

        for (ItemStack stack : curios) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Every worn relic gains 1 xp per hit taken, whether or not its case below fires.
            shareRelicExperience(helper, stack, 1);

            switch (id) {
                case "artifacts:flame_pendant": {
                    // Ignites any attacking entity for 6 seconds, living or not.
                    if (attacker != null) attacker.igniteForSeconds(6);
                    break;
                }
                case "artifacts:thorn_pendant": {
                    if (attacker instanceof LivingEntity living && living.isAlive()) {
                        // Deals a flat 4 thorns damage back to a living attacker.
                        living.hurt(helper.damageSources().thorns(helper), 4.0f);
                    }
                    break;
                }
                // The bolt is visual only, so it deals no damage or fire itself. The 5 damage
                // comes from the separate hurt call.
                case "artifacts:shock_pendant": {
                    if (attacker instanceof LivingEntity living && living.isAlive()
                            && helper.level() instanceof ServerLevel sl) {
                        net.minecraft.world.entity.LightningBolt bolt =
                                net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(sl);
                        if (bolt != null) {
                            bolt.moveTo(living.position());
                            bolt.setVisualOnly(true);
                            sl.addFreshEntity(bolt);
                        }
                        living.hurt(helper.damageSources().lightningBolt(), 5.0f);
                    }
                    break;
                }
                case "artifacts:panic_necklace": {
                    // Speed II for 160 ticks on every hit.
                    helper.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 1));
                    break;
                }
                // Sets the invulnerability window to 35 ticks after this hit and adds Resistance
                // II for 40 ticks.
                case "artifacts:cross_necklace": {
                    helper.invulnerableTime = 35;
                    helper.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 1));
                    break;
                }
                // Deals 8 × relic scale magic damage and 3 seconds of fire plus 0.5 per level.
                // Level 4 gives 12.8 damage and 5 seconds.
                case "morerelics:wonder_of_u": {
                    if (attacker instanceof LivingEntity living && living.isAlive()) {
                        living.hurt(helper.damageSources().magic(), 8.0f * getRelicScale(helper, stack));
                        living.igniteForSeconds(3f + getEffectiveRelicLevel(helper, stack) * 0.5f);
                        helper.playSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f, 1.5f);
                    }
                    break;
                }
                case "artifacts:obsidian_skull": {
                    if (source.is(DamageTypeTags.IS_FIRE)) {
                        helper.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 300, 0));
                    }
                    break;
                }
                case "artifacts:whoopee_cushion":
                    helper.playSound(SoundEvent.createVariableRangeEvent(
                                    ResourceLocation.fromNamespaceAndPath("artifacts", "item.whoopee_cushion.fart")),
                            1f, 0.9f + helper.getRandom().nextFloat() * 0.2f);
                    break;
                // Needs the helper wet, and deals 4 × scale magic damage.
                case "relics:jellyfish_necklace": {
                    if (helper.isInWaterRainOrBubble() && attacker instanceof LivingEntity living && living.isAlive()) {
                        living.hurt(helper.damageSources().magic(), 4.0f * getRelicScale(helper, stack));
                        helper.playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.6f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, living.getX(), living.getY(0.5), living.getZ(),
                                    10, 0.3, 0.3, 0.3, 0.1);
                        }
                    }
                    break;
                }
                // Returns a share of the hit as thorns damage: 50% plus 3.5% per level, capped at
                // 85% from level 10. 10 damage at level 4 reflects 10 × 0.64 = 6.4.
                case "relics:reflection_necklace": {
                    if (attacker instanceof LivingEntity living && living.isAlive()) {
                        float reflectPct = Math.min(0.85f, 0.5f + getEffectiveRelicLevel(helper, stack) * 0.035f);
                        living.hurt(helper.damageSources().thorns(helper), amount * reflectPct);
                        helper.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.ENCHANTED_HIT, living.getX(), living.getY(0.5), living.getZ(),
                                    10, 0.3, 0.3, 0.3, 0.1);
                        }
                    }
                    break;
                }
                // Fires at or below 35% of max health once the cooldown has passed. The cooldown
                // moves 800 ticks ahead before the effects apply. Resistance and regeneration last
                // 200 ticks, with amplifier 1, or 2 from relic level 5.
                case "relics:scarab_talisman": {
                    if (helper.getHealth() <= helper.getMaxHealth() * 0.35f && helper.tickCount >= scarabTalismanCooldown) {
                        scarabTalismanCooldown = helper.tickCount + 800;
                        int lvl = getEffectiveRelicLevel(helper, stack);
                        int amp = lvl >= 5 ? 2 : 1;
                        helper.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, amp));
                        helper.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, amp));
                        helper.playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 1f, 1.2f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                                    helper.getX(), helper.getY(0.7), helper.getZ(),
                                    12, 0.4, 0.4, 0.4, 0.05);
                        }
                    }
                    break;
                }
                // Fires at 25% health or less, once per 1200 ticks. It tries a random teleport up
                // to 8 blocks away on each horizontal axis at the same height. Speed and
                // absorption are granted whether or not the teleport found a spot, and the
                // particles are sent from the helper's position after the attempt.
                case "morerelics:eject_button": {
                    if (helper.getHealth() <= helper.getMaxHealth() * 0.25f && helper.tickCount >= ejectButtonCooldown) {
                        ejectButtonCooldown = helper.tickCount + 1200;
                        helper.randomTeleport(
                                helper.getX() + (helper.getRandom().nextDouble() - 0.5) * 16,
                                helper.getY(),
                                helper.getZ() + (helper.getRandom().nextDouble() - 0.5) * 16,
                                true);
                        int lvl = getEffectiveRelicLevel(helper, stack);
                        int amp = lvl >= 5 ? 2 : 1;
                        helper.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, amp));
                        helper.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, amp));
                        helper.playSound(SoundEvents.CHORUS_FRUIT_TELEPORT, 1f, 1.2f);
                        if (helper.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.POOF,
                                    helper.getX(), helper.getY(0.5), helper.getZ(),
                                    20, 0.5, 0.5, 0.5, 0.05);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reacts to one attack on target. It needs a ServerLevel for particles, so it returns on the
     * client. Each case adds its effect through its own hurt call, so several worn items each add
     * a separate hit.
     */
    public void onAttack(HelperEntity helper, Entity target) {
        if (!ModList.get().isLoaded("curios")) return;
        if (!(helper.level() instanceof ServerLevel sl)) return;
        List<ItemStack> curios = getAllEquippedCurios(helper);
        if (curios.isEmpty()) return;

        // The undead check reads the entity's inverted heal-and-harm flag, which vanilla sets on
        // undead mobs.
        boolean isUndead = target instanceof LivingEntity le && le.isInvertedHealAndHarm();
        LivingEntity livingTarget = (target instanceof LivingEntity le) ? le : null;

        for (ItemStack stack : curios) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Every worn relic gains 1 xp per attack.
            shareRelicExperience(helper, stack, 1);

            // Scale is computed for every item. Non-relics give 1.0, so their cases that multiply
            // by it deal base amounts.
            float scale = getRelicScale(helper, stack);
            switch (id) {
                // Heals 2 × scale on every hit. Against undead it adds 6 × scale magic damage.
                case "relics:holy_locket": {
                    helper.heal(2f * scale);
                    if (isUndead && livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().magic(), 6f * scale);
                        sl.sendParticles(ParticleTypes.ENCHANTED_HIT,
                                target.getX(), target.getY(0.6), target.getZ(), 14, 0.3, 0.3, 0.3, 0.1);
                        helper.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 1.4f);
                    }
                    break;
                }
                // Stacks build while hits land within 80 ticks of the previous one, capped at 10;
                // a longer gap restarts at 1. Bonus damage needs at least two stacks: 3 stacks at
                // scale 1.3 add 3 × 1.5 × 1.3 = 5.85. The crit sound's pitch rises 0.05 per stack.
                case "relics:rage_glove": {
                    if (helper.tickCount - lastRageAttackTick <= 80) {
                        rageStacks = Math.min(10, rageStacks + 1);
                    } else {
                        rageStacks = 1;
                    }
                    lastRageAttackTick = helper.tickCount;
                    if (livingTarget != null && rageStacks > 1) {
                        float bonus = rageStacks * 1.5f * scale;
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), bonus);
                        sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(),
                                8, 0.2, 0.2, 0.2, 0.2);
                        helper.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.0f + (rageStacks * 0.05f));
                    }
                    break;
                }
                // Deals 5 × scale magic damage to any living target.
                case "relics:shadow_glaive": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().magic(), 5f * scale);
                        sl.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.5), target.getZ(),
                                1, 0, 0, 0, 0);
                        sl.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY(0.5), target.getZ(),
                                6, 0.2, 0.2, 0.2, 0.05);
                    }
                    break;
                }
                // Extra 4 × scale damage only against entities implementing Enemy.
                case "relics:hunter_belt": {
                    if (target instanceof Enemy && livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), 4f * scale);
                        sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(),
                                4, 0.2, 0.2, 0.2, 0.1);
                    }
                    break;
                }
                // Burns for 5 seconds plus half a second per level, and deals 3 × scale fire
                // damage to living targets. Non-living targets are only ignited.
                case "relics:blazing_flask": {
                    target.igniteForSeconds(5 + getEffectiveRelicLevel(helper, stack) * 0.5f);
                    if (livingTarget != null) livingTarget.hurt(helper.damageSources().inFire(), 3f * scale);
                    break;
                }
                // Same shape as the flask, with unscaled numbers.
                case "artifacts:fire_gauntlet": {
                    target.igniteForSeconds(5);
                    if (livingTarget != null) livingTarget.hurt(helper.damageSources().inFire(), 3f);
                    break;
                }
                // Poison for 80 ticks, with amplifier 1 or 2 from relic level 5.
                case "relics:spore_sack": {
                    if (livingTarget != null) {
                        int lvl = getEffectiveRelicLevel(helper, stack);
                        livingTarget.addEffect(new MobEffectInstance(MobEffects.POISON, 80, lvl >= 5 ? 2 : 1));
                        sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, target.getX(), target.getY(0.5), target.getZ(),
                                16, 0.4, 0.4, 0.4, 0.1);
                    }
                    break;
                }
                // Adds 60 freeze ticks, capped at the target's freeze threshold plus 100. Repeated
                // hits keep it frozen while the counter stays bounded. Living targets also get
                // Slowness II and 4 × scale freeze damage.
                case "relics:ice_breaker", "relics:wool_mitten": {
                    target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 100, target.getTicksFrozen() + 60));
                    if (livingTarget != null) {
                        livingTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
                        livingTarget.hurt(helper.damageSources().freeze(), 4f * scale);
                        sl.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY(0.5), target.getZ(),
                                10, 0.3, 0.3, 0.3, 0.05);
                    }
                    break;
                }
                // Matches Endermen and any entity whose type's short name contains "ender".
                case "relics:chorus_inhibitor": {
                    if (livingTarget != null && (target.getType().toShortString().contains("ender")
                            || target instanceof EnderMan)) {
                        livingTarget.hurt(helper.damageSources().magic(), 6f * scale);
                        sl.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY(0.5), target.getZ(),
                                12, 0.3, 0.3, 0.3, 0.1);
                    }
                    break;
                }
                // Ignites and deals 4 × scale magic damage. The particles and sound play even for
                // non-living targets.
                case "morerelics:made_in_heaven": {
                    target.igniteForSeconds(4);
                    if (livingTarget != null) livingTarget.hurt(helper.damageSources().magic(), 4f * scale);
                    sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY(0.6), target.getZ(),
                            10, 0.3, 0.3, 0.3, 0.05);
                    sl.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), target.getY(0.7), target.getZ(),
                            8, 0.2, 0.2, 0.2, 0.1);
                    helper.playSound(SoundEvents.BLAZE_SHOOT, 0.8f, 1.4f);
                    break;
                }
                case "morerelics:twin_fangs": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().generic(), 3f * scale);
                        livingTarget.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
                    }
                    break;
                }
                case "morerelics:sentient_rust": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().generic(), 4f * scale);
                        livingTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1));
                    }
                    break;
                }
                // Heals 2.5 × scale on every hit. The bonus magic damage hits only targets at or
                // below half health, checked before that damage lands.
                case "morerelics:tyrant_mask": {
                    helper.heal(2.5f * scale);
                    if (livingTarget != null && livingTarget.getHealth() <= livingTarget.getMaxHealth() * 0.5f) {
                        livingTarget.hurt(helper.damageSources().magic(), 5f * scale);
                        sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY(0.5), target.getZ(),
                                5, 0.2, 0.2, 0.2, 0.1);
                    }
                    break;
                }
                // The horizontal offset from helper to target is negated because knockback moves
                // an entity opposite to the vector it is given, so the target is pushed away from
                // the helper. The 0.1 floor on the distance avoids 0/0 when both stand at the same
                // spot.
                case "morerelics:mass_gauntlet": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), 4f * scale);
                        double kx = target.getX() - helper.getX();
                        double kz = target.getZ() - helper.getZ();
                        double dist = Math.max(0.1, Math.sqrt(kx * kx + kz * kz));
                        livingTarget.knockback(0.8, -kx / dist, -kz / dist);
                        sl.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY(0.5), target.getZ(),
                                1, 0, 0, 0, 0);
                    }
                    break;
                }
                case "morerelics:swiftedge": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), 3f * scale);
                        sl.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.5), target.getZ(),
                                1, 0, 0, 0, 0);
                    }
                    break;
                }
                // Adds 0.4 downward to the target's current motion.
                case "morerelics:gravitum_glove": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().magic(), 4f * scale);
                        livingTarget.setDeltaMovement(livingTarget.getDeltaMovement().add(0, -0.4, 0));
                    }
                    break;
                }
                // Counts hits on one target. Another target, or a gap over 60 ticks, restarts the
                // count at 1 and remembers the new UUID. Attack speed then rises 0.25 per hit: 4
                // hits give +1.0, and the cap of 10 gives +2.5.
                case "artifacts:feral_claws": {
                    if (target.getUUID().equals(feralTarget) && helper.tickCount - lastFeralAttackTick <= 60) {
                        feralStreak = Math.min(10, feralStreak + 1);
                    } else {
                        feralStreak = 1;
                        feralTarget = target.getUUID();
                    }
                    lastFeralAttackTick = helper.tickCount;
                    updateFeralModifier(helper);
                    if (feralStreak >= 3) {
                        sl.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.5), target.getZ(),
                                1, 0, 0, 0, 0);
                    }
                    break;
                }
                // Flat 2 damage and 0.5 knockback away from the helper, aimed as for
                // mass_gauntlet.
                case "artifacts:power_glove": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), 2.0f);
                        double dx = target.getX() - helper.getX();
                        double dz = target.getZ() - helper.getZ();
                        double mag = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
                        livingTarget.knockback(0.5, -dx / mag, -dz / mag);
                    }
                    break;
                }
                // Heals a flat 2 on every hit, whether or not the target is living.
                case "artifacts:vampiric_glove": {
                    helper.heal(2f);
                    sl.sendParticles(ParticleTypes.HEART, helper.getX(), helper.getY(0.7), helper.getZ(),
                            1, 0.2, 0.2, 0.2, 0.05);
                    break;
                }
                // Knockback only, 0.8 away from the helper.
                case "artifacts:pocket_piston":
                    if (livingTarget != null) {
                        double dx = target.getX() - helper.getX();
                        double dz = target.getZ() - helper.getZ();
                        double mag = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
                        livingTarget.knockback(0.8, -dx / mag, -dz / mag);
                    }
                    break;
                // 35% chance per hit of a flat 5 magic damage.
                case "artifacts:superstitious_hat": {
                    if (livingTarget != null && helper.getRandom().nextFloat() < 0.35f) {
                        livingTarget.hurt(helper.damageSources().magic(), 5f);
                        sl.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), target.getY(0.6), target.getZ(),
                                12, 0.3, 0.3, 0.3, 0.1);
                        helper.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 1.4f);
                    }
                    break;
                }
                // Deals a flat 4 damage to targets at or below half health, checked before the
                // hit.
                case "artifacts:golden_hook": {
                    if (livingTarget != null && livingTarget.getHealth() <= livingTarget.getMaxHealth() * 0.5f) {
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), 4f);
                        sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(), 8, 0.2, 0.2, 0.2, 0.15);
                        helper.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.2f);
                    }
                    break;
                }
                case "relics:arrow_quiver": {
                    if (livingTarget != null) livingTarget.hurt(helper.damageSources().mobAttack(helper), 3f * scale);
                    break;
                }
                // Heals 1.5 × scale and deals 2 × scale wither damage.
                case "relics:soul_devourer": {
                    helper.heal(1.5f * scale);
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().wither(), 2f * scale);
                        sl.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY(0.5), target.getZ(), 6, 0.2, 0.2, 0.2, 0.05);
                    }
                    break;
                }
                case "morerelics:crown_of_the_legend": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().mobAttack(helper), 3f * scale);
                        sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(),
                                6, 0.2, 0.2, 0.2, 0.1);
                    }
                    break;
                }
                // Slowness for 80 ticks, with amplifier 1 or 2 from relic level 5.
                case "morerelics:weavers_spool": {
                    if (livingTarget != null) {
                        int lvl = getEffectiveRelicLevel(helper, stack);
                        livingTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, lvl >= 5 ? 2 : 1));
                        sl.sendParticles(ParticleTypes.WHITE_SMOKE, target.getX(), target.getY(0.5), target.getZ(),
                                8, 0.2, 0.2, 0.2, 0.05);
                    }
                    break;
                }
                case "relics:stellar_catalyst": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().magic(), 3f * scale);
                        sl.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY(0.6), target.getZ(),
                                10, 0.3, 0.3, 0.3, 0.1);
                    }
                    break;
                }
                case "relics:space_dissector": {
                    if (livingTarget != null) {
                        livingTarget.hurt(helper.damageSources().magic(), 4f * scale);
                        sl.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY(0.5), target.getZ(),
                                10, 0.3, 0.3, 0.3, 0.1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Removes the modifier and then adds it with the new amount, because the streak value changes
     * between calls. With a streak of 0 it stays removed. It returns quietly if the helper has no
     * attack-speed attribute.
     */
    private void updateFeralModifier(HelperEntity helper) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                helper.getAttribute(Attributes.ATTACK_SPEED);
        if (attr == null) return;
        attr.removeModifier(FERAL_CLAWS_MODIFIER);
        if (feralStreak > 0) {
            attr.addTransientModifier(new AttributeModifier(FERAL_CLAWS_MODIFIER,
                    feralStreak * 0.25, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Tries one revive from the worn curios and returns true if it fired, false if none was ready.
     * For each stack, in slot order, the four ids are tested. The first one off cooldown applies
     * its effect, sets its cooldown and returns, so at most one revive happens per call.
     */
    public boolean checkFatalSave(HelperEntity helper) {
        if (!ModList.get().isLoaded("curios")) return false;
        if (!(helper.level() instanceof ServerLevel sl)) return false;
        List<ItemStack> curios = getAllEquippedCurios(helper);
        if (curios.isEmpty()) return false;

        for (ItemStack stack : curios) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

            // Full heal with a 2400-tick cooldown. Every living Enemy within 6 blocks takes 15
            // magic damage, 5 seconds of fire and 1.5 knockback away from the helper.
            if ("morerelics:made_in_heaven".equals(id) && helper.tickCount >= madeInHeavenCooldown) {
                madeInHeavenCooldown = helper.tickCount + 2400;
                helper.setHealth(helper.getMaxHealth());
                helper.playSound(SoundEvents.BEACON_ACTIVATE, 1.5f, 1.2f);
                helper.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1f, 1f);
                sl.sendParticles(ParticleTypes.FLASH, helper.getX(), helper.getY(0.7), helper.getZ(), 1, 0, 0, 0, 0);
                sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, helper.getX(), helper.getY(0.5), helper.getZ(), 1, 0, 0, 0, 0);
                sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, helper.getX(), helper.getY(0.5), helper.getZ(),
                        40, 1.5, 0.8, 1.5, 0.1);
                List<LivingEntity> enemies = sl.getEntitiesOfClass(LivingEntity.class, helper.getBoundingBox().inflate(6.0),
                        e -> e instanceof Enemy && e.isAlive());
                for (LivingEntity enemy : enemies) {
                    enemy.hurt(helper.damageSources().magic(), 15f);
                    enemy.igniteForSeconds(5);
                    double kx = enemy.getX() - helper.getX();
                    double kz = enemy.getZ() - helper.getZ();
                    double mag = Math.max(0.1, Math.sqrt(kx * kx + kz * kz));
                    enemy.knockback(1.5, -kx / mag, -kz / mag);
                }
                ServerPlayer owner = helper.getOwner();
                if (owner != null) {
                    owner.displayClientMessage(Component.translatable(
                            "message.blighted_helper.helper_zenith_revive", helper.getDisplayName()), true);
                }
                return true;
            }

            // Leaves the helper at 1 health with a 1800-tick cooldown. It adds Resistance V for
            // 100 ticks, which in vanilla blocks all damage that resistance covers, plus Strength
            // II.
            if ("morerelics:guts_orb".equals(id) && helper.tickCount >= gutsOrbCooldown) {
                gutsOrbCooldown = helper.tickCount + 1800;
                helper.setHealth(1f);
                helper.playSound(SoundEvents.RAVAGER_ROAR, 1f, 1.2f);
                helper.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
                helper.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 1));
                sl.sendParticles(ParticleTypes.FLAME, helper.getX(), helper.getY(0.7), helper.getZ(), 25, 0.4, 0.4, 0.4, 0.08);
                ServerPlayer owner = helper.getOwner();
                if (owner != null) {
                    owner.displayClientMessage(Component.literal("§c" + helper.getDisplayName().getString()
                            + " refuses to fall through sheer determination! (Guts Orb)"), true);
                }
                return true;
            }

            // Half health, plus Regeneration II and Absorption II for 200 ticks. This is the
            // longest cooldown, at 6000 ticks.
            if ("catburger:cat_burger".equals(id) && helper.tickCount >= catBurgerCooldown) {
                catBurgerCooldown = helper.tickCount + 6000;
                helper.setHealth(helper.getMaxHealth() * 0.5f);
                helper.playSound(SoundEvents.TOTEM_USE, 1f, 1f);
                sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, helper.getX(), helper.getY(0.7), helper.getZ(), 30, 0.5, 0.5, 0.5, 0.1);
                helper.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
                helper.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
                ServerPlayer owner = helper.getOwner();
                if (owner != null) {
                    owner.displayClientMessage(Component.translatable(
                            "message.blighted_helper.helper_burger_saved", helper.getDisplayName()), true);
                }
                return true;
            }

            // Half health, then a random teleport up to 6 blocks on each horizontal axis, plus 100
            // ticks of slow falling, with a 1800-tick cooldown.
            if ("artifacts:chorus_totem".equals(id) && helper.tickCount >= chorusTotemCooldown) {
                chorusTotemCooldown = helper.tickCount + 1800;
                helper.setHealth(helper.getMaxHealth() * 0.5f);
                helper.playSound(SoundEvents.CHORUS_FRUIT_TELEPORT, 1f, 1f);
                helper.randomTeleport(
                        helper.getX() + (helper.getRandom().nextDouble() - 0.5) * 12,
                        helper.getY(),
                        helper.getZ() + (helper.getRandom().nextDouble() - 0.5) * 12,
                        true);
                sl.sendParticles(ParticleTypes.PORTAL, helper.getX(), helper.getY(0.5), helper.getZ(), 30, 0.5, 0.5, 0.5, 0.1);
                helper.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0));
                ServerPlayer owner = helper.getOwner();
                if (owner != null) {
                    owner.displayClientMessage(Component.literal("§d" + helper.getDisplayName().getString()
                            + " was warped to safety by the Chorus Totem!"), true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An item counts as first aid if it comes from the marbledsfirstaid namespace or carries that
     * namespace's firstaiditems tag. Items from other namespaces therefore count when they carry
     * the tag.
     */
    public static boolean isFirstAidItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String ns = BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
        if ("marbledsfirstaid".equals(ns)) return true;
        return stack.is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("marbledsfirstaid", "firstaiditems")));
    }

    /**
     * Gives the player cooldown in ticks after using the item. The first choice is an int field
     * named itemCooldown declared on the item's own class; getDeclaredField does not search
     * superclasses. A missing field, an access failure, or a value of 0 or less falls back to the
     * table keyed by the item's registry path.
     */
    public static int getFirstAidCooldown(ItemStack stack, String itemName) {
        // Prefer the value the item class itself declares, if any
        try {
            var field = stack.getItem().getClass().getDeclaredField("itemCooldown");
            field.setAccessible(true);
            int cd = field.getInt(stack.getItem());
            if (cd > 0) return cd;
        } catch (Throwable ignored) {}
        // Unknown paths get 100. A medkit with no usable field gives 400 ticks.
        return switch (itemName) {
            case "bandaid" -> 60;
            case "bandaid_box" -> 80;
            case "pain_pills", "curative_pills", "panacea_pills" -> 60;
            case "bandages" -> 100;
            case "stimpack", "tonic", "adrenaline_syringe" -> 80;
            case "morphine", "morphine_syringe" -> 120;
            case "elixir" -> 140;
            case "medkit" -> 400;
            case "first_aid_kit", "medical_bag" -> 400;
            default -> 100;
        };
    }

    /**
     * Finds the heal amount the same way as the cooldown: a positive int field named healAmount on
     * the item's class, else the table, else 12. A bandaid without such a field heals 4.
     */
    public static float getFirstAidHealAmount(ItemStack stack, String itemName) {
        // Prefer the value the item class itself declares, if any
        try {
            var field = stack.getItem().getClass().getDeclaredField("healAmount");
            field.setAccessible(true);
            int amt = field.getInt(stack.getItem());
            if (amt > 0) return amt;
        } catch (Throwable ignored) {}
        return switch (itemName) {
            case "bandaid" -> 4f;
            case "bandaid_box", "pain_pills", "curative_pills" -> 8f;
            case "bandages", "stimpack", "tonic", "adrenaline_syringe" -> 12f;
            case "morphine", "morphine_syringe", "panacea_pills" -> 16f;
            case "elixir" -> 20f;
            case "medkit" -> 20f;
            case "first_aid_kit", "medical_bag" -> 30f;
            default -> 12f;
        };
    }

    /**
     * Returns false with no side effects when the stack is not first aid, the player's cooldown
     * for that item is running, or the helper is neither downed nor hurt. Otherwise it returns
     * true on both sides, but only the server heals, consumes the item and sets the cooldown.
     */
    public static boolean applyFirstAid(HelperEntity helper, Player player, ItemStack stack, InteractionHand hand) {
        if (!isFirstAidItem(stack)) return false;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return false;

        boolean isDowned = helper.isDowned();
        boolean needsHeal = helper.getHealth() < helper.getMaxHealth();
        if (!isDowned && !needsHeal) return false;

        // The lookups use only the registry path, so a path of medkit picks the medkit row
        // whatever the namespace.
        String fullName = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        float healAmount = getFirstAidHealAmount(stack, fullName);
        int cooldownTicks = getFirstAidCooldown(stack, fullName);

        if (!helper.level().isClientSide) {
            // Downed helpers are stood up before the heal. The two branches differ in their
            // message and in the arguments passed to triggerCastAnim.
            if (isDowned) {
                helper.standUp();
                helper.heal(healAmount);
                player.displayClientMessage(Component.translatable(
                        "message.blighted_helper.helper_revived", helper.getDisplayName()), true);
                helper.triggerCastAnim(3, 36, 0, SpellSchool.HOLY.id);
            } else {
                helper.heal(healAmount);
                player.displayClientMessage(Component.translatable(
                        "message.blighted_helper.helper_healed", helper.getDisplayName(), (int) healAmount), true);
                helper.triggerCastAnim(3, 26, 2, SpellSchool.HOLY.id);
            }

            // Cleansing matches substrings of the path. Any name containing pills, kit, antidote
            // or panacea strips poison, wither, weakness and slowness; medkit is already covered
            // by kit.
            if (fullName.contains("pills") || fullName.contains("medkit") || fullName.contains("kit")
                    || fullName.contains("antidote") || fullName.contains("panacea")) {
                helper.removeEffect(MobEffects.POISON);
                helper.removeEffect(MobEffects.WITHER);
                helper.removeEffect(MobEffects.WEAKNESS);
                helper.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            // At most one buff applies. Morphine wins over adrenaline or stimpack, which win over
            // elixir.
            if (fullName.contains("morphine")) {
                helper.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1));
            } else if (fullName.contains("adrenaline") || fullName.contains("stimpack")) {
                helper.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 1));
                helper.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 0));
            } else if (fullName.contains("elixir")) {
                helper.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 300, 1));
            }

            // Players with instabuild, as in creative mode, keep the item.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            player.getCooldowns().addCooldown(stack.getItem(), cooldownTicks);
            player.swing(hand, true);
            helper.playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.9f, 1.1f);
            helper.playSound(SoundEvents.PLAYER_LEVELUP, 0.6f, 1.4f);
            if (helper.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.HEART,
                        helper.getX(), helper.getY(0.7), helper.getZ(), 8, 0.3, 0.3, 0.3, 0.05);
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        helper.getX(), helper.getY(0.5), helper.getZ(), 10, 0.4, 0.4, 0.4, 0.05);
            }
        }
        return true;
    }

    /**
     * Mirrors the attribute modifiers of worn curios, and of an Iron's Spellbooks book in the
     * offhand, onto the helper. It builds the wanted set from scratch, removes tracked modifiers
     * no longer wanted, then adds or replaces the rest, so repeated calls are harmless. An item in
     * ring slot 1 that yields two modifiers gets the ids curio_ring_1_0 and curio_ring_1_1.
     */
    public void syncCuriosAttributes(HelperEntity helper) {
        if (helper == null || helper.level().isClientSide) return;
        Map<ResourceLocation, CurioAttrEntry> desired = new HashMap<>();

        if (ModList.get().isLoaded("curios")) {
            CuriosApi.getCuriosInventory(helper).ifPresent(curio -> {
                // Slot name and index together identify one slot and key its modifier ids. The ids
                // stay the same between calls as long as the same item sits in the slot and
                // reports its modifiers in the same order.
                for (var entry : curio.getCurios().entrySet()) {
                    String slotName = entry.getKey();
                    ICurioStacksHandler handler = entry.getValue();
                    IDynamicStackHandler stacks = handler.getStacks();
                    for (int i = 0; i < handler.getSlots(); i++) {
                        ItemStack stack = stacks.getStackInSlot(i);
                        if (stack.isEmpty()) continue;
                        try {
                            // Asks the Curios API which modifiers the item grants in this slot.
                            // The id passed in is only the base for this query, since every result
                            // is re-keyed below.
                            var mods = CuriosApi.getAttributeModifiers(
                                    new SlotContext(slotName, helper, i, false, true),
                                    ResourceLocation.fromNamespaceAndPath("blighted_helper",
                                            "curio_" + slotName + "_" + i),
                                    stack);
                            if (mods != null && !mods.isEmpty()) {
                                int counter = 0;
                                for (var e : mods.entries()) {
                                    var attr = e.getKey();
                                    var mod = e.getValue();
                                    if (attr == null || mod == null) continue;
                                    // SlotAttribute entries change Curios slot counts rather than
                                    // real attributes, so they are not applied to the helper.
                                    if (attr.value() instanceof SlotAttribute) continue;
                                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                            "blighted_helper", "curio_" + slotName + "_" + i + "_" + (counter++));
                                    // The copy keeps the amount and operation but takes the new
                                    // id, so these modifiers can be found again by this class
                                    // alone.
                                    desired.put(id, new CurioAttrEntry(attr, new AttributeModifier(id,
                                            mod.amount(), mod.operation())));
                                }
                            }
                        } catch (Throwable ignored) {}
                        // Also copies the item's own attribute-modifier component, under a
                        // separate curio_item_ prefix so its ids never collide with the Curios
                        // results. Each source has its own try, so a failure in one still lets the
                        // other source and the remaining slots run.
                        try {
                            var item = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
                            if (item != null && !item.modifiers().isEmpty()) {
                                int counter = 0;
                                for (var e : item.modifiers()) {
                                    var attr = e.attribute();
                                    var mod = e.modifier();
                                    if (attr == null || mod == null) continue;
                                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                            "blighted_helper", "curio_item_" + slotName + "_" + i + "_" + (counter++));
                                    desired.put(id, new CurioAttrEntry(attr, new AttributeModifier(id,
                                            mod.amount(), mod.operation())));
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            });
        }

        // The offhand book is queried as if it sat in a spellbook curio slot at index 0. Its ids
        // use the offhand_sb_ prefix.
        ItemStack offhand = helper.getOffhandItem();
        if (!offhand.isEmpty() && ModList.get().isLoaded("irons_spellbooks")) {
            try {
                if (ISpellContainer.isSpellContainer(offhand)) {
                    var bookMods = CuriosApi.getAttributeModifiers(
                            new SlotContext("spellbook", helper, 0, false, true),
                            ResourceLocation.fromNamespaceAndPath("blighted_helper", "offhand_spellbook"),
                            offhand);
                    if (bookMods != null && !bookMods.isEmpty()) {
                        int counter = 0;
                        for (var e : bookMods.entries()) {
                            var attr = e.getKey();
                            var mod = e.getValue();
                            if (attr == null || mod == null) continue;
                            if (attr.value() instanceof SlotAttribute) continue;
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                    "blighted_helper", "offhand_sb_" + (counter++));
                            desired.put(id, new CurioAttrEntry(attr, new AttributeModifier(id,
                                    mod.amount(), mod.operation())));
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // In the removal pass, a tracked id comes off when it is no longer wanted or is now wanted
        // on a different attribute, and it leaves the tracking map either way. A ring taken out of
        // slot 1 drops all its curio_ring_1_ ids here.
        var it = appliedCurioModifiers.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (!desired.containsKey(e.getKey()) || !desired.get(e.getKey()).attr().equals(e.getValue())) {
                var attr = helper.getAttribute(e.getValue());
                if (attr != null && attr.hasModifier(e.getKey())) {
                    attr.removeModifier(e.getKey());
                }
                it.remove();
            }
        }
        // In the add pass, new ids are added and ids kept on the same attribute are left as they
        // are unless the modifier differs. An attribute the helper lacks yields null, so that
        // modifier is skipped and stays untracked until a later sync.
        for (var e : desired.entrySet()) {
            ResourceLocation id = e.getKey();
            var attr = e.getValue().attr();
            var mod = e.getValue().modifier();
            var instance = helper.getAttribute(attr);
            // An id that is already present with a different value is removed first, because
            // adding a modifier id that is already on an attribute instance throws.
            if (instance != null && instance.hasModifier(id) && !mod.equals(instance.getModifier(id))) {
                instance.removeModifier(id);
            }
            if (instance != null && !instance.hasModifier(id)) {
                instance.addTransientModifier(mod);
                // Only modifiers actually added are recorded. Ones already present stay recorded
                // from the sync that added them.
                appliedCurioModifiers.put(id, attr);
            }
        }
    }

    /**
     * Removes every modifier this instance has tracked, then empties the map. Modifiers that
     * serverTick and updateFeralModifier add under the fixed ids are not touched here.
     */
    public void clearCuriosAttributes(HelperEntity helper) {
        if (helper == null) return;
        for (var e : appliedCurioModifiers.entrySet()) {
            var attr = helper.getAttribute(e.getValue());
            if (attr != null && attr.hasModifier(e.getKey())) {
                attr.removeModifier(e.getKey());
            }
        }
        appliedCurioModifiers.clear();
    }

    /**
     * Cooldowns are saved as the tick at which they expire, together with the shield charge and
     * the helper's tick at which they were saved.
     */
    public void save(CompoundTag tag, int tickCount) {
        // The current tickCount is stored so that load can turn the absolute ready-at ticks into
        // offsets.
        tag.putInt("HelperSaveTick", tickCount);
        tag.putInt("HelperCatBurgerCd", catBurgerCooldown);
        tag.putInt("HelperHeavenCd", madeInHeavenCooldown);
        tag.putInt("HelperGutsCd", gutsOrbCooldown);
        tag.putInt("HelperChorusCd", chorusTotemCooldown);
        tag.putInt("HelperEjectCd", ejectButtonCooldown);
        tag.putInt("HelperScarabCd", scarabTalismanCooldown);
        tag.putFloat("HelperShieldCharge", shieldweaveCharge);
    }

    /**
     * Each cooldown becomes its ready-at tick minus the save tick, the ticks left when saved.
     * Saved at 5000 with the chorus totem ready at 6200, it loads as 1200 and is ready once
     * helper.tickCount reaches 1200; an expired cooldown loads negative and counts as ready. The
     * first four keys read 0 when missing, while eject, scarab and charge are read only when
     * present. Streaks and applied modifiers are not saved.
     */
    public void load(CompoundTag tag) {
        int savedTick = tag.getInt("HelperSaveTick");
        catBurgerCooldown = tag.getInt("HelperCatBurgerCd") - savedTick;
        madeInHeavenCooldown = tag.getInt("HelperHeavenCd") - savedTick;
        gutsOrbCooldown = tag.getInt("HelperGutsCd") - savedTick;
        chorusTotemCooldown = tag.getInt("HelperChorusCd") - savedTick;
        if (tag.contains("HelperEjectCd")) ejectButtonCooldown = tag.getInt("HelperEjectCd") - savedTick;
        if (tag.contains("HelperScarabCd")) scarabTalismanCooldown = tag.getInt("HelperScarabCd") - savedTick;
        if (tag.contains("HelperShieldCharge")) shieldweaveCharge = tag.getFloat("HelperShieldCharge");
    }
}
