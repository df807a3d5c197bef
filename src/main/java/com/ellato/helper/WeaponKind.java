/*
 * Maps an item stack to a WeaponKind constant carrying a display color, a swing length in ticks
 * and a two-handed flag. of(ItemStack) answers empty stacks directly, then looks up a per-item
 * cache that is cleared about every ten seconds, and otherwise runs classify, whose ordered checks
 * pick the first match. A null from classify is not cached and falls back to a main-hand
 * attack-damage test. The two-argument of promotes pairs of one-handed melee weapons to DUAL.
 * KIND_CACHE and cacheStampMs are static state shared by all callers.
 */
package com.ellato.helper;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Combat classification of a held weapon: a display color, the swing length in ticks and whether
 * the weapon is held two-handed.
 *
 * Bow and crossbow item classes are checked first, then the registry path, staff hints from the
 * item class and tags, Better Combat's weapon attributes when that mod is loaded, vanilla trident
 * and mace classes, keyword matching on the registry path, and finally vanilla axe and sword
 * classes.
 */
public enum WeaponKind {
    FIST(16774376, 6, false),
    SWORD(16773570, 10, false),
    DAGGER(8191922, 7, false),
    AXE(16751164, 13, false),
    HEAVY(12881151, 16, true),
    SPEAR(8382719, 11, true),
    STAFF(11902207, 12, true),
    /**
     * Bows and crossbows have a swing length of zero.
     */
    BOW(16777215, 0, true),
    CROSSBOW(16777215, 0, true),
    DUAL(16766720, 9, false);

    public final int color;
    public final int swingTicks;
    public final boolean twoHanded;

    WeaponKind(int color, int swingTicks, boolean twoHanded) {
        this.color = color;
        this.swingTicks = swingTicks;
        this.twoHanded = twoHanded;
    }

    /**
     * STAFF is neither ranged here nor melee in isMelee.
     */
    public boolean ranged() {
        return this == BOW || this == CROSSBOW;
    }

    /**
     * FIST counts as melee here, so isMeleeWeapon has to exclude it separately.
     */
    public boolean isMelee() {
        return this != BOW && this != CROSSBOW && this != STAFF;
    }

    /**
     * Returns null when nothing matches, which leaves the fallback to the caller and keeps that
     * result out of the cache.
     */
    private static WeaponKind classify(ItemStack stack) {
        if (stack.getItem() instanceof CrossbowItem) {
            return CROSSBOW;
        }
        if (stack.getItem() instanceof BowItem) {
            return BOW;
        }
        // Only the path is used, so "minecraft:iron_sword" becomes "iron_sword", lowercased for
        // the keyword tests.
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
        // This runs before the bow test because "crossbow" also contains "bow".
        if (key.contains("crossbow")) {
            return CROSSBOW;
        }
        // Any path containing "bow" counts unless it contains "bowl", so "oak_longbow" gives BOW
        // while "bowl" moves on to the next checks.
        if (key.contains("longbow") || key.contains("shortbow") || key.endsWith("_bow")
                || (key.contains("bow") && !key.contains("bowl"))) {
            return BOW;
        }
        // Staff hints are checked before Better Combat, so a staff path, class or tag wins over
        // its attributes.
        WeaponKind staff = checkStaff(stack, key);
        if (staff != null) {
            return staff;
        }
        // BetterCombatKinds is only reached after the loaded check, so its Better Combat types are
        // only resolved when the mod is present. Any Throwable from that lookup falls through to
        // the vanilla checks.
        if (ModList.get() != null && ModList.get().isLoaded("bettercombat")) {
            try {
                WeaponKind bc = BetterCombatKinds.of(stack, key);
                if (bc != null) {
                    return bc;
                }
            } catch (Throwable ignored) {
            }
        }
        if (stack.getItem() instanceof net.minecraft.world.item.TridentItem) {
            return SPEAR;
        }
        if (stack.getItem() instanceof net.minecraft.world.item.MaceItem) {
            return HEAVY;
        }
        // Keywords come before the AxeItem and SwordItem checks, so a SwordItem whose path
        // contains "dagger" is classified as DAGGER.
        WeaponKind byName = byName(key);
        if (byName != null) {
            return byName;
        }
        if (stack.getItem() instanceof net.minecraft.world.item.AxeItem) {
            return AXE;
        }
        if (stack.getItem() instanceof net.minecraft.world.item.SwordItem) {
            return SWORD;
        }
        return null;
    }

    /**
     * Keyed by Item, so all stacks of one item share an entry. The concurrent map allows lookups
     * from several threads.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, WeaponKind> KIND_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first call always clears the cache and sets the stamp.
     */
    private static volatile long cacheStampMs = 0L;

    /**
     * The weapon kind of this stack. Empty stacks are {@link #FIST}; stacks that can't be
     * classified are {@link #SWORD} if they add main-hand attack damage, otherwise {@link #FIST}.
     */
    public static WeaponKind of(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return FIST;
        }
        // The cache is dropped every ten seconds.
        long now = System.currentTimeMillis();
        if (now - cacheStampMs > 10_000L) {
            KIND_CACHE.clear();
            cacheStampMs = now;
        }
        WeaponKind cached = KIND_CACHE.get(stack.getItem());
        if (cached != null) {
            return cached;
        }
        // Only non-null kinds are cached, so unclassified items repeat classify and the
        // attack-damage test on every call.
        WeaponKind classified = classify(stack);
        if (classified != null) {
            KIND_CACHE.put(stack.getItem(), classified);
            return classified;
        }
        // Unclassified items that add attack damage count as swords.
        return hasAttackDamage(stack) ? SWORD : FIST;
    }

    /**
     * Whether this stack is a melee weapon: not empty, not {@link #FIST}, and not a bow, crossbow
     * or staff.
     */
    public static boolean isMeleeWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        WeaponKind kind = of(stack);
        return kind != FIST && kind.isMelee();
    }

    /**
     * The weapon kind, promoted to {@link #DUAL} when both hands carry one-handed melee weapons.
     */
    public static WeaponKind of(ItemStack main, ItemStack off) {
        WeaponKind kind = of(main);
        // Example: a sword in the main hand with a dagger in the off hand gives DUAL. With a bow
        // in the off hand, isMeleeWeapon is false and the result stays SWORD. An empty main hand
        // gives FIST and is never promoted.
        if (!kind.twoHanded && kind != FIST && isMeleeWeapon(off) && !of(off).twoHanded) {
            return DUAL;
        }
        return kind;
    }

    /**
     * Ranked keyword classification of a path or name; staff keywords rank first.
     */
    static WeaponKind byName(String s) {
        // Null is accepted because the Better Combat category can be null.
        if (s == null) {
            return null;
        }
        final String name = s.toLowerCase(Locale.ROOT);
        // Staff keywords rank first. "rod" is skipped when the name also contains "fishing", so
        // "fishing_rod" is not a staff.
        if (name.contains("staff") || name.contains("stave") || name.contains("wand")
                || name.contains("scepter") || name.contains("sceptre") || name.contains("cane")
                || name.contains("crook") || name.contains("caduceus") || name.contains("catalyst")
                || (name.contains("rod") && !name.contains("fishing"))) {
            return STAFF;
        }
        if (name.contains("dagger") || name.contains("knife") || name.contains("sickle")
                || name.contains("claw") || name.contains("sai") || name.contains("tanto")) {
            return DAGGER;
        }
        // This runs before the axe and sword tests, so "greataxe", "battleaxe" and "great_sword"
        // give HEAVY rather than AXE or SWORD.
        if (name.contains("claymore") || name.contains("greatsword") || name.contains("great_sword")
                || name.contains("hammer") || name.contains("mace") || name.contains("greataxe")
                || name.contains("battleaxe") || name.contains("halberd") || name.contains("scythe")
                || name.contains("anchor") || name.contains("colossus") || name.contains("zweihander")
                || name.contains("two_handed")) {
            return HEAVY;
        }
        if (name.contains("spear") || name.contains("lance") || name.contains("pike") || name.contains("trident")
                || name.contains("glaive") || name.contains("javelin") || name.contains("polearm")) {
            return SPEAR;
        }
        // "iron_pickaxe" is excluded here. Through classify it then reaches the AxeItem and
        // SwordItem checks and, failing those, the attack-damage fallback.
        if (name.contains("axe") && !name.contains("pickaxe")) {
            return AXE;
        }
        if (name.contains("sword") || name.contains("blade") || name.contains("katana") || name.contains("rapier")
                || name.contains("saber") || name.contains("cutlass") || name.contains("broadsword")) {
            return SWORD;
        }
        // A FIST result from here is cached like any other kind.
        if (name.contains("fist") || name.contains("gauntlet") || name.contains("knuckle") || name.contains("cestus")) {
            return FIST;
        }
        return null;
    }

    /**
     * Returns true on the first modifier that adds a positive amount of attack damage in a slot
     * group that includes the main hand. Zero or negative amounts, and modifiers for other slots,
     * are ignored.
     */
    public static boolean hasAttackDamage(ItemStack stack) {
        for (net.minecraft.world.item.component.ItemAttributeModifiers.Entry e :
                stack.getAttributeModifiers().modifiers()) {
            if (e.attribute().is(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                    && e.slot().test(net.minecraft.world.entity.EquipmentSlot.MAINHAND)
                    && e.modifier().amount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Classification from Better Combat's weapon attributes; only used when that mod is loaded. */
    private static final class BetterCombatKinds {
        static WeaponKind of(ItemStack stack, String key) {
            // A null result means the item has no Better Combat attributes, and classify continues
            // with the trident and mace checks.
            net.bettercombat.api.WeaponAttributes attrs = net.bettercombat.logic.WeaponRegistry.getAttributes(stack);
            if (attrs == null) {
                return null;
            }
            String category = attrs.category();
            // Exact categories first: the keyword match would take "double_axe" as AXE.
            if (category != null) {
                WeaponKind mapped = switch (category.toLowerCase(Locale.ROOT)) {
                    case "battlestaff", "staff", "wand", "scepter" -> STAFF;
                    case "double_axe", "heavy_axe" -> HEAVY;
                    default -> null;
                };
                if (mapped != null) {
                    return mapped;
                }
            }
            // If no exact category matches, keywords are tried on the category, then on the
            // registry path, then on the item's class name. For example, category "claymore" gives
            // HEAVY.
            WeaponKind byCategory = byName(category);
            if (byCategory != null) {
                return byCategory;
            }
            WeaponKind byKey = byName(key);
            if (byKey != null) {
                return byKey;
            }
            WeaponKind byClass = byName(stack.getItem().getClass().getSimpleName().toLowerCase(Locale.ROOT));
            if (byClass != null) {
                return byClass;
            }
            // A two-handed weapon that matched no keyword becomes HEAVY. Otherwise null hands
            // control back to classify.
            return attrs.isTwoHanded() ? HEAVY : null;
        }
    }

    /**
     * Checks three sources in order: path keywords matching byName's staff list, the class name
     * (which also accepts "casting"), and the item's tags.
     */
    private static WeaponKind checkStaff(ItemStack stack, String key) {
        if (key.contains("staff") || key.contains("stave") || key.contains("wand") || key.contains("scepter")
                || key.contains("sceptre") || key.contains("cane") || key.contains("crook") || key.contains("caduceus")
                || key.contains("catalyst") || (key.contains("rod") && !key.contains("fishing"))) {
            return STAFF;
        }
        String className = stack.getItem().getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (className.contains("staff") || className.contains("wand") || className.contains("scepter")
                || className.contains("casting")) {
            return STAFF;
        }
        for (net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag : stack.getTags().toList()) {
            // The location includes its namespace, so a keyword in either the namespace or the
            // path counts. For example, a tag whose path contains "staves" matches through
            // "stave".
            String t = tag.location().toString().toLowerCase(Locale.ROOT);
            if (t.contains("staff") || t.contains("stave") || t.contains("wand") || t.contains("scepter")) {
                return STAFF;
            }
        }
        return null;
    }
}
