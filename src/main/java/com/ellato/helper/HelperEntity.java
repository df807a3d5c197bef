/*
 * Implements an owned companion mob. Most of its state sits in synced entity data so clients can
 * render it: owner, downed flag, stance, tactic, level, trust, variant, and packed counters for
 * animation events. On the server, aiStep runs serverTick after vanilla AI, and hurt plus
 * setHealth turn lethal damage into a downed state instead of death. On the client, clientAnimTick
 * decodes the packed SWING_SEQ, CAST_STATE and IDLE_REQ values to start swings, casts and idle
 * flourishes. readAdditionalSaveData restores the saved fields and then reapplies level
 * attributes, so loaded stats match the loaded level.
 */
package com.ellato.helper;

import com.ellato.helper.agent.EmilyAgent;
import com.ellato.helper.client.HelperSwings;
import com.ellato.helper.client.SpellSchool;
import com.ellato.helper.magic.HelperIronsCompat;
import com.ellato.helper.menu.HelperMenu;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The Helper: an owned companion mob (level 1 to 50).
 *
 *  - Owner right-click toggles FOLLOW / STAY, or equips a held weapon or armor piece.
 *  - Shift + right-click by the owner opens the GUI.
 *  - A fatal hit downs it instead of killing it; it stands up again after a timer once no threats are near.
 *  - Hits from the owner lower trust; low enough trust makes it rebel until bribed.
 *  - Drops no equipment and no XP.
 */
public class HelperEntity extends PathfinderMob {

    /** Owner-commandable stance. */
    public enum Stance { FOLLOW, STAY, AGGRESSIVE }

    /**
     * Owner UUID; empty means unowned. getOwner turns it into an online player, and only on the
     * server.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Set to true by goDown when a lethal health write is intercepted, and cleared by standUp.
     * While it is true, hurt absorbs damage, isImmobile holds the mob in place and
     * canBeSeenAsEnemy returns false.
     */
    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds a Stance ordinal. getStance clamps the index, so a negative stored value reads as
     * FOLLOW and one above the last ordinal reads as AGGRESSIVE instead of throwing.
     */
    private static final EntityDataAccessor<Integer> STANCE =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /** Strategic combat tactic (Auto, Melee, Magic, Hybrid). */
    private static final EntityDataAccessor<Integer> COMBAT_TACTIC =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /**
     * Synced as an ordinal but saved by name, so a save stays valid if the ordinals change.
     */
    public enum CombatTactic { AUTO, MELEE, MAGIC, HYBRID;
        /**
         * Case-insensitive parse in the root locale. Null, or any name that is not a constant,
         * falls back to AUTO: "hybrid" gives HYBRID, while "ranged" gives AUTO because valueOf
         * throws and the catch swallows it.
         */
        public static CombatTactic fromString(String s) {
            if (s == null) return AUTO;
            try { return CombatTactic.valueOf(s.toUpperCase(java.util.Locale.ROOT)); } catch (Exception e) { return AUTO; }
        }
    }
    /** Increments on every swing so the client can detect "swung again". */
    private static final EntityDataAccessor<Integer> SWING_SEQ =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /** Cast sequence, style id, school id and duration (ticks) - drives arm casting animations. */
    private static final EntityDataAccessor<Integer> CAST_STATE =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /** Idle flourish requested by the server: bits 0-7 sequence, 8-15 variant + 1. */
    private static final EntityDataAccessor<Integer> IDLE_REQ =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /** True while the Helper has a live combat target and is not downed. */
    private static final EntityDataAccessor<Boolean> COMBAT =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.BOOLEAN);
    /** 0 none, 1 bow draw, 2 crossbow crank, 3 loaded crossbow (animation phase). */
    private static final EntityDataAccessor<Integer> AIM =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /** Final armor + toughness synced so the HUD ring and tooltips show real numbers. */
    private static final EntityDataAccessor<Float> SYNCED_ARMOR =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Armor toughness value, copied from the live attribute in serverTick whenever it differs
     * exactly from the synced float.
     */
    private static final EntityDataAccessor<Float> SYNCED_TOUGHNESS =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Attack attribute plus the owner's skill bonus. serverTick resyncs it only when the value
     * moves by more than 0.05, so tiny float drift does not cause an update every tick.
     */
    private static final EntityDataAccessor<Float> SYNCED_ATTACK_DAMAGE =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.FLOAT);
    /** Appearance variant (see {@link HelperVariant}); synced so all clients render it. */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);

    /** Per-school spell levels (never negative). */
    private static final EntityDataAccessor<Integer> FIRE_SPELL_LEVEL =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /**
     * Holy spell level, clamped to zero or more by its setter like the fire level, and read back
     * from saves only when the key exists.
     */
    private static final EntityDataAccessor<Integer> HOLY_SPELL_LEVEL =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /**
     * Third per-school level, with the same clamp and the same conditional load as the other two.
     */
    private static final EntityDataAccessor<Integer> JESTER_SPELL_LEVEL =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);

    /** Level (1 to 50), XP and stats growth. */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /**
     * Progress within the current level, never negative; getXpForNextLevel gives the threshold for
     * the current level.
     */
    private static final EntityDataAccessor<Integer> XP =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);

    /** Synced task label: current activity (approaching, casting, healing, etc.). */
    private static final EntityDataAccessor<String> TASK_LABEL =
        SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.STRING);

    /** Trust system: -100 to 100. Lower means more rebellious/betrayal-capable. */
    private static final EntityDataAccessor<Integer> TRUST_SCORE =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.INT);
    /** True if the Helper is in rebellious state (turned on the owner). */
    private static final EntityDataAccessor<Boolean> REBELLIOUS =
            SynchedEntityData.defineId(HelperEntity.class, EntityDataSerializers.BOOLEAN);

    /** Aim states driving the crossbow/bow use pose: 0 none, 1 bow, 2 reel, 3 loaded. */
    public static final int AIM_NONE = 0;
    /**
     * Values written to AIM. serverTick forces AIM_NONE whenever the Helper is out of combat or
     * the main hand is not a ranged weapon, and clientAnimTick restarts its aim timer on every
     * change of this value.
     */
    public static final int AIM_BOW = 1;
    public static final int AIM_CRANK = 2;
    public static final int AIM_LOADED = 3;

    /** Curio-slot gear compat. */
    private final HelperCurioCompat curioCompat = new HelperCurioCompat();

    /** Autonomy agent. */
    private final EmilyAgent agent = new EmilyAgent(this);
    /**
     * The agent is ticked once per server tick from serverTick, before the downed check, and is
     * saved and loaded through the same tag as the entity.
     */
    public EmilyAgent agent() { return agent; }

    /**
     * Reads the synced label, which is never null because setTaskLabel normalises every write and
     * the default is "idle".
     */
    public String getTaskLabel() { return this.entityData.get(TASK_LABEL); }
    /**
     * Normalises before writing: null or blank becomes "idle", and anything longer than 64
     * characters is cut to its first 64, so a 70-character label syncs as 64 characters. It writes
     * only when the value differs from the current one.
     */
    public void setTaskLabel(String label) {
        if (label == null || label.isBlank()) label = "idle";
        if (label.length() > 64) label = label.substring(0, 64);
        if (!label.equals(this.entityData.get(TASK_LABEL))) {
            this.entityData.set(TASK_LABEL, label);
        }
    }

    /**
     * Range is -100 to 100, enforced on every write by setTrustScore.
     */
    public int getTrustScore() { return this.entityData.get(TRUST_SCORE); }
    /**
     * Clamps on write, so setTrustScore(130) stores 100 and setTrustScore(-120) stores -100.
     */
    public void setTrustScore(int score) { this.entityData.set(TRUST_SCORE, Math.max(-100, Math.min(100, score))); }
    /**
     * Set by loseTrust once trust reaches -50, and cleared by a bribe in mobInteract or by going
     * down above -40 trust.
     */
    public boolean isRebellious() { return this.entityData.get(REBELLIOUS); }
    public void setRebellious(boolean on) { this.entityData.set(REBELLIOUS, on); }

    /** Checks if the Helper has a specific item (hands then inventory). For agent tool-run checks. */
    public boolean hasItem(net.minecraft.world.item.Item item) {
        // Checks both hands first, then every bag slot in order, and returns on the first stack
        // whose item matches.
        if (getMainHandItem().is(item) || getOffhandItem().is(item)) return true;
        net.neoforged.neoforge.items.ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            if (bag.getStackInSlot(i).is(item)) return true;
        }
        return false;
    }

    /** Extracts a specific item (offhand then inventory). */
    public net.minecraft.world.item.ItemStack extractItem(net.minecraft.world.item.Item item, int count) {
        // Unlike hasItem, this searches only the offhand and the bag. split removes up to count
        // items from the offhand stack in place and returns them, so the offhand stack itself
        // shrinks.
        if (getOffhandItem().is(item)) {
            return getOffhandItem().split(count);
        }
        // The bag search takes from the first matching slot only, without simulation. A request
        // for 5 against a slot holding 3 returns 3, even if a later slot holds more.
        net.neoforged.neoforge.items.ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            if (bag.getStackInSlot(i).is(item)) {
                return bag.extractItem(i, count, false);
            }
        }
        // Nothing matched, so callers get the empty stack rather than null.
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Counts only items whose class is PickaxeItem or a subclass of it, searching the main hand,
     * then the offhand, then each bag slot.
     */
    public boolean hasPickaxe() {
        if (getMainHandItem().getItem() instanceof net.minecraft.world.item.PickaxeItem) return true;
        if (getOffhandItem().getItem() instanceof net.minecraft.world.item.PickaxeItem) return true;
        net.neoforged.neoforge.items.ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            if (bag.getStackInSlot(i).getItem() instanceof net.minecraft.world.item.PickaxeItem) {
                return true;
            }
        }
        return false;
    }

    /** Adds an item to the Helper's bag, or drops it at their feet if full. */
    public void addToBagOrDrop(net.minecraft.world.item.ItemStack stack) {
        // Returns early on an empty stack so nothing is inserted or dropped.
        if (stack.isEmpty()) return;
        net.neoforged.neoforge.items.ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            // insertItem returns what did not fit, and that remainder is carried into the next
            // slot. Example: 70 cobblestone with slot 0 holding 60 leaves 66 after slot 0; an
            // empty slot 1 takes 64 and leaves 2.
            stack = bag.insertItem(i, stack, false);
            if (stack.isEmpty()) return;
        }
        if (!stack.isEmpty()) {
            // Only the leftover that no bag slot accepted is dropped as an item entity at the
            // Helper's position.
            this.spawnAtLocation(stack);
        }
    }

    /**
     * Fire school level, clamped to zero or more on write.
     */
    public int getFireSpellLevel() { return this.entityData.get(FIRE_SPELL_LEVEL); }
    public void setFireSpellLevel(int v) { this.entityData.set(FIRE_SPELL_LEVEL, Math.max(0, v)); }

    public int getHolySpellLevel() { return this.entityData.get(HOLY_SPELL_LEVEL); }
    public void setHolySpellLevel(int v) { this.entityData.set(HOLY_SPELL_LEVEL, Math.max(0, v)); }

    /**
     * Jester school level; the setter clamps negatives to 0, so setJesterSpellLevel(-3) stores 0.
     */
    public int getJesterSpellLevel() { return this.entityData.get(JESTER_SPELL_LEVEL); }
    public void setJesterSpellLevel(int v) { this.entityData.set(JESTER_SPELL_LEVEL, Math.max(0, v)); }

    /**
     * Low 16 bits of SWING_SEQ last seen on this client. -1 means not yet synced, so the first
     * clientAnimTick adopts the current value instead of replaying an old swing.
     */
    public int animSwingSeen = -1;
    /**
     * Starts far in the past so any age computed before the first swing reads as long finished.
     */
    public int animSwingStartTick = -1000;
    public int animSwingVariant;
    public WeaponKind animSwingKind = WeaponKind.FIST;

    /** Last idle request (IDLE_REQ sequence) seen client-side. */
    public int animIdleSeen = -1;

    /** Client-side cast animation state. */
    public int animCastSeq = -1;
    /**
     * Same far-past start as the swing clock, so isCasting reads false until a cast actually
     * starts.
     */
    public int animCastStartTick = -1000;
    public int animCastStyle = 0;
    public int animCastSchool = 0;
    public int animCastTicks = 20; // total duration in ticks
    public int animCastVariant = 0;
    public float[] animPoseLast = null; // pose at the beginning of an event (cast/swing) for seamless interruption
    public float[] animPoseFrom = null; // previous pose: event tweens animPoseLast -> animSim

    /** True while a cast animation is still playing (with some slack past its duration). */
    public boolean isCasting() {
        // A style of 0 means no cast has been recorded. Example: duration 20 stays casting while
        // elapsed runs from 0 to 24, since 24 < 25. Duration 4 is raised to 6, giving a window
        // below 7.5, that is elapsed 0 to 7.
        if (this.animCastStyle == 0) return false;
        int elapsed = this.tickCount - this.animCastStartTick;
        return elapsed >= 0 && elapsed < Math.max(6, this.animCastTicks) * 1.25F;
    }

    /** Client clock age (tickCount + partialTicks) when animPoseLast captured; drives the smooth blend. -1000 = never. */
    public float animPoseLastAge = -1000f;
    /** Client clock age when the last flourish chose to fade out; drives the idle blend-out. -1000 = never. */
    public float animFadeStart = -1000f;
    /** Last animation mode key seen client-side. */
    public int animModeKey = Integer.MIN_VALUE;
    /**
     * -1 means no flourish is playing. Swings, casts, movement and combat reset it, and
     * clientAnimTick picks a new value when the Helper stands still long enough.
     */
    public int animIdleVariant = -1;
    public int animIdleStartTick = 0;
    public int animFlourishTicks = 60;
    /**
     * Returns the per-variant table duration only while a flourish is active on an XL model; in
     * every other case it returns 60.
     */
    public int flourishTicks() {
        // XL models use their exact flourish durations
        if (animIdleVariant >= 0 && getVariant().usesXlModel()) {
            return com.ellato.helper.client.HelperMotionData.flourishTicks(
                getVariant().name().toLowerCase(java.util.Locale.ROOT), animIdleVariant);
        }
        return 60; // default base ~3s
    }
    public float[] animSim = null; // cumulative animation state per bone (idle overlay / blend source)
    /** Client clock age when animSim was last advanced (render frames); drives the dt. */
    public float animSimAge = -1f;
    public float previewAge = -1f;
    public float[] bodySim = null;
    public float bodyAge = -1f;
    /**
     * The first automatic flourish cannot start before client tick 160, and later gaps are set in
     * clientAnimTick.
     */
    public int animNextIdleTick = 160; // initial wait
    public int animAimStartTick = 0;
    public int animLastAim = 0;

    // Anti-stuck tracking
    double stuckX, stuckY, stuckZ;
    int stuckSeconds;

    /**
     * Counts server ticks spent downed. goDown resets it, it is saved with the entity, and
     * serverTick compares it against the stand-up threshold.
     */
    private int downTicks;
    /** Ticks of damage immunity left after a stand-up. */
    private int graceTicks;
    /**
     * Counts ticks toward the next point of natural healing; serverTick resets it whenever
     * regeneration is not allowed.
     */
    private int regenTicks;
    /**
     * True only for the duration of a GENERIC_KILL hit inside hurt, so that setHealth lets a zero
     * health value through; a finally block resets it.
     */
    private boolean adminKill;

    /**
     * Persistence keeps it from despawning, a zero XP reward means no experience on death, and a
     * drop chance of 0 on every slot means worn or held gear never drops.
     */
    public HelperEntity(EntityType<? extends HelperEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0F);
        }
        // Door opening is configured on ground navigation because OpenDoorGoal only works when the
        // path can route through doors, and floating lets paths cross water.
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanFloat(true);
        }
    }

    /**
     * Base values for the type. applyLevelAttributes later overwrites the MAX_HEALTH, SCALE and
     * ATTACK_DAMAGE base values from the Helper's level, so these apply only until the first level
     * application.
     */
    public static AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 1.5)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(Attributes.ATTACK_SPEED, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SCALE, 0.75);
        // Iron's Spellbooks attributes must exist on the type
        if (ModList.get().isLoaded("irons_spellbooks")) {
            // Extra spell attributes are added to the type only when the spell mod is loaded,
            // because an attribute must be on the supplier before an entity instance can hold it.
            HelperIronsCompat.registerAttributes(builder);
        }
        return builder;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults mirror the base attributes (armor 2, toughness 0, attack 1.5), so clients
        // show base numbers until the first serverTick sync. New Helpers start at level 1, 0 XP,
        // trust 50, FOLLOW stance and the GAIA variant.
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(DOWNED, false);
        builder.define(STANCE, Stance.FOLLOW.ordinal());
        builder.define(COMBAT_TACTIC, CombatTactic.AUTO.ordinal());
        builder.define(SWING_SEQ, 0);
        builder.define(CAST_STATE, 0);
        builder.define(IDLE_REQ, 0);
        builder.define(COMBAT, false);
        builder.define(AIM, AIM_NONE);
        builder.define(SYNCED_ARMOR, 2.0F);
        builder.define(SYNCED_TOUGHNESS, 0.0F);
        builder.define(SYNCED_ATTACK_DAMAGE, 1.5F);
        builder.define(VARIANT, HelperVariant.GAIA.id);
        builder.define(FIRE_SPELL_LEVEL, 0);
        builder.define(HOLY_SPELL_LEVEL, 0);
        builder.define(JESTER_SPELL_LEVEL, 0);
        builder.define(LEVEL, 1);
        builder.define(XP, 0);
        builder.define(TRUST_SCORE, 50);
        builder.define(REBELLIOUS, false);
        builder.define(TASK_LABEL, "idle");
    }

    @Override
    protected void registerGoals() {
        // Lower numbers run first. The three combat goals share priority 2, so a running one is
        // not preempted by another at the same priority, and their own start checks decide which
        // engages.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(2, new HelperGoals.Melee(this));
        this.goalSelector.addGoal(2, new HelperGoals.Ranged(this));
        this.goalSelector.addGoal(2, new HelperGoals.MageCombat(this));
        this.goalSelector.addGoal(3, new HelperGoals.SpellCasting(this));
        this.goalSelector.addGoal(4, new HelperGoals.FollowOwner(this));
        this.goalSelector.addGoal(5, new HelperGoals.AutonomousRoutine(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Target order: rebellion > owner defense > retaliation > threats.
        this.targetSelector.addGoal(0, new HelperGoals.RebelTarget(this));
        // Defends the owner against whatever hurt them, ranking below rebellion so a rebellious
        // Helper keeps the owner as its target.
        this.targetSelector.addGoal(1, new HelperGoals.OwnerHurtBy(this));
        this.targetSelector.addGoal(2, new HelperGoals.OwnerHurtTarget(this));
        // Vanilla retaliation; canAttack still refuses the owner unless the Helper is rebellious.
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(4, new HelperGoals.Threats(this));
    }

    // tame state
    @Nullable
    public UUID getOwnerId() {
        // Unwraps the synced Optional, so an unowned Helper returns null.
        return this.entityData.get(OWNER).orElse(null);
    }

    public void setOwnerId(@Nullable UUID id) {
        // ofNullable means passing null clears ownership instead of throwing.
        this.entityData.set(OWNER, Optional.ofNullable(id));
    }

    @Nullable
    public ServerPlayer getOwner() {
        // Returns null on the client and whenever the owner is not currently in the server's
        // player list.
        UUID id = getOwnerId();
        if (id == null || !(this.level() instanceof ServerLevel sl)) return null;
        return sl.getServer().getPlayerList().getPlayer(id);
    }

    public boolean isDowned() {
        return this.entityData.get(DOWNED);
    }

    public int swingSeq() { return this.entityData.get(SWING_SEQ); }

    public boolean inCombat() { return this.entityData.get(COMBAT); }

    /**
     * Current aim phase, one of the AIM_ constants.
     */
    public int aim() { return this.entityData.get(AIM); }

    public void setAim(int state) { this.entityData.set(AIM, state); }

    /** Final (effective, synced from server) armor and toughness for the HUD ring/tooltips. */
    public float getSyncedArmor() { return this.entityData.get(SYNCED_ARMOR); }
    public float getSyncedToughness() { return this.entityData.get(SYNCED_TOUGHNESS); }
    public float getSyncedAttack() { return this.entityData.get(SYNCED_ATTACK_DAMAGE); }

    public ItemStackHandler bag() {
        // The bag is a data attachment on this entity rather than equipment slots, which is why
        // every search scans it separately after the hands.
        return this.getData(HelperInventory.BAG);
    }

    // swing / cast animation events

    private int lastSwingTick = -1;

    /** Server: bumps the swing counter; client: starts the swing animation locally. */
    public void triggerSwingAnim() {
        // swing, handleEntityEvent(4) and doHurtTarget can all reach this in the same tick, and
        // the tick guard keeps that to one counter bump and one swing start.
        if (this.tickCount == this.lastSwingTick) return; // at most one swing per tick
        this.lastSwingTick = this.tickCount;
        if (!this.level().isClientSide) {
            // Increments the low 16 bits and drops the upper kind and variant bytes, so clients
            // derive both from the held items. Example: 0x0305FFFF + 1 masked to 0xFFFF wraps to
            // 0, and the upper bytes are cleared.
            this.entityData.set(SWING_SEQ, (this.entityData.get(SWING_SEQ) + 1) & 0xFFFF);
        } else {
            // Client path: starts the swing locally at once. The variant cycles through the kind's
            // variants by the local counter, and any idle flourish is cancelled.
            this.animSwingSeen++;
            this.animSwingStartTick = this.tickCount;
            this.animSwingKind = WeaponKind.of(this.getMainHandItem(), this.getOffhandItem());
            // floorMod keeps the index non-negative; with 7 swings seen and 3 variants, variant 1
            // plays.
            this.animSwingVariant = Math.floorMod(this.animSwingSeen, HelperSwings.variants(this.animSwingKind));
            this.animIdleVariant = -1;
        }
    }

    /** Asks the clients to play idle flourish variant v from its first frame. */
    public void triggerIdleAnim(int variant) {
        // Low byte is a sequence number and the upper bits hold variant + 1. Example: current
        // 0x0205 with variant 4 gives ((0x0206) & 0xFF) | 5 << 8 = 0x0506, which clients decode as
        // a new sequence 6 and variant (0x0506 >> 8) - 1 = 4.
        this.entityData.set(IDLE_REQ, ((this.entityData.get(IDLE_REQ) + 1) & 0xFF) | (variant + 1) << 8);
    }

    /** Swing with an explicit kind and variant; both are packed into the upper bytes of SWING_SEQ (0 = derive). */
    public void triggerCustomSwingAnim(WeaponKind kind, int variant) {
        // Packs sequence, kind + 1 and variant + 1, where 0 in either byte means "derive on the
        // client". Example: SWING_SEQ 0x0A, kind ordinal 2, variant 1 gives 0x0B | 3 << 16 | 2 <<
        // 24 = 0x0203000B.
        if (!this.level().isClientSide) {
            int seq = ((this.entityData.get(SWING_SEQ) & 0xFFFF) + 1) & 0xFFFF;
            int kindByte = kind != null ? kind.ordinal() + 1 : 0;
            int varByte = variant >= 0 ? variant + 1 : 0;
            this.entityData.set(SWING_SEQ, seq | (kindByte & 0xFF) << 16 | (varByte & 0xFF) << 24);
        } else {
            this.animSwingSeen++;
            this.animSwingStartTick = this.tickCount;
            // Client path: uses the given kind, or falls back to the kind derived from the held
            // items when the kind is null.
            this.animSwingKind = kind != null ? kind : WeaponKind.of(this.getMainHandItem(), this.getOffhandItem());
            this.animSwingVariant = variant >= 0 ? variant
                    : Math.floorMod(this.animSwingSeen, HelperSwings.variants(this.animSwingKind));
            this.animIdleVariant = -1;
        }
    }

    /**
     * Convenience overload that picks the cast school from the current variant.
     */
    public void triggerCastAnim(int style, int ticks, int variant) {
        triggerCastAnim(style, ticks, variant, defaultSchoolFor(style));
    }

    /**
     * Packs the cast into CAST_STATE: bits 0-7 sequence, 8-10 style, 11-14 school,
     * 15-21 duration (6..120 ticks), 22-24 variant.
     */
    public void triggerCastAnim(int style, int ticks, int variant, int school) {
        // Clamps the duration so it fits the 7-bit field: 200 becomes 120 and 2 becomes 6.
        int duration = Math.max(6, Math.min(120, ticks));
        // A school of 0 or less falls back to the variant default.
        int resolvedSchool = school > 0 ? school : defaultSchoolFor(style);
        if (!this.level().isClientSide) {
            // Example: sequence 0x12, style 2, school 5, duration 40, variant 1 gives 0x13 | 0x200
            // | 0x2800 | 0x140000 | 0x400000 = 0x542A13. Style is masked to 3 bits, school to 4
            // and variant to 3, so larger values wrap.
            int state = ((this.entityData.get(CAST_STATE) & 0xFF) + 1) & 0xFF
                    | (style & 0x07) << 8
                    | (resolvedSchool & 0x0F) << 11
                    | (duration & 0x7F) << 15
                    | (variant & 0x07) << 22;
            this.entityData.set(CAST_STATE, state);
        } else {
            // Client path: mirrors the packed fields straight into the local cast state and
            // cancels any flourish.
            this.animCastSeq++;
            this.animCastStartTick = this.tickCount;
            this.animCastStyle = style;
            this.animCastSchool = resolvedSchool;
            this.animCastTicks = duration;
            this.animCastVariant = variant;
            this.animIdleVariant = -1;
        }
    }

    /** Spell school used for the cast visuals when none is given, based on the variant. */
    public int defaultSchoolFor(int style) {
        // Each listed variant has a fixed school. GAIA uses lightning for style 4 and nature
        // otherwise, and every other variant uses holy for style 3 and fire otherwise.
        HelperVariant variant = getVariant();
        if (variant == HelperVariant.DEMON) return SpellSchool.FIRE.id;
        if (variant == HelperVariant.ANGEL) return SpellSchool.HOLY.id;
        if (variant == HelperVariant.ASTRAL) return SpellSchool.COSMIC.id;
        if (variant == HelperVariant.JESTER) return SpellSchool.ENDER.id;
        if (variant == HelperVariant.GAIA) {
            return style == 4 ? SpellSchool.LIGHTNING.id : SpellSchool.NATURE.id;
        }
        return style == 3 ? SpellSchool.HOLY.id : SpellSchool.FIRE.id;
    }

    @Override
    public void swing(InteractionHand hand, boolean updateSelf) {
        // Runs the vanilla swing first, then the Helper's own swing animation, so hand swings from
        // item use animate as well.
        super.swing(hand, updateSelf);
        triggerSwingAnim();
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Entity event 4 is handled as a melee attack, so clients that receive it replay the
        // swing; super still gets the event afterwards.
        if (id == 4) { // melee attack event
            triggerSwingAnim();
        }
        super.handleEntityEvent(id);
    }

    // combat

    @Override
    public boolean canAttack(LivingEntity target) {
        // The owner is never a valid target while the Helper is loyal.
        if (target != null && isOwner(target) && !isRebellious()) return false;
        // Training dummies skip the vanilla checks and are valid whenever they are not the owner,
        // not the Helper itself and still alive.
        if (target != null && HelperGoals.isDummy(target)) {
            return !isOwner(target) && target != this && target.isAlive();
        }
        return super.canAttack(target);
    }

    /** Bonus damage from the owner's skill tree "pet_damage" attribute, if present. */
    public float getOwnerSkillPetDamage() {
        // Looks up the skill-tree attribute by id on every call. It returns 0 on the client, when
        // the owner is offline, when the registry has no such attribute, or when the owner lacks
        // an instance of it.
        ServerPlayer owner = getOwner();
        if (owner == null) return 0.0F;
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(
                ResourceLocation.fromNamespaceAndPath("blighted_skilltree", "pet_damage"));
        if (attribute != null) {
            AttributeInstance instance = owner.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (instance != null) return (float) instance.getValue();
        }
        return 0.0F;
    }

    /** Bonus health from the owner's skill tree "pet_health" attribute, if present. */
    public float getOwnerSkillPetHealth() {
        // Same lookup for the health attribute; serverTick applies the result as a transient
        // MAX_HEALTH modifier.
        ServerPlayer owner = getOwner();
        if (owner == null) return 0.0F;
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(
                ResourceLocation.fromNamespaceAndPath("blighted_skilltree", "pet_health"));
        if (attribute != null) {
            AttributeInstance instance = owner.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (instance != null) return (float) instance.getValue();
        }
        return 0.0F;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        this.triggerSwingAnim();
        WeaponKind kind = WeaponKind.of(this.getMainHandItem(), this.getOffhandItem());
        // Damage starts from the attack attribute and is then modified by the weapon's
        // enchantments on the server.
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        float ownerBonus = this.getOwnerSkillPetDamage();
        DamageSource source = this.damageSources().mobAttack(this);
        if (this.level() instanceof ServerLevel sl) {
            damage = EnchantmentHelper.modifyDamage(sl, this.getWeaponItem(), target, source, damage);
        }
        // The owner bonus is added after the enchantment step, so enchantments never scale it.
        // Example: attribute 6, unchanged by enchantments, plus bonus 2 makes the target take a
        // hit of 8.
        boolean hit = target.hurt(source, damage + ownerBonus);
        if (hit) {
            if (this.level() instanceof ServerLevel sl) {
                // Knockback is applied at half strength along the Helper's facing; multiplying the
                // yaw by 0.017453292 converts degrees to radians. The Helper then slows its own
                // horizontal motion to 60%.
                float knockback = this.getKnockback(target, source);
                if (knockback > 0.0F && target instanceof LivingEntity living) {
                    living.knockback(knockback * 0.5F, Mth.sin(this.getYRot() * 0.017453292F),
                            -Mth.cos(this.getYRot() * 0.017453292F));
                    this.setDeltaMovement(this.getDeltaMovement().multiply(0.6, 1.0, 0.6));
                }
                // Post-attack enchantment effects run only on the server and only after a landed
                // hit.
                EnchantmentHelper.doPostAttackEffects(sl, target, source);
            }
            this.setLastHurtMob(target);
            this.playAttackSound();
            ItemStack main = this.getMainHandItem();
            if (!main.isEmpty() && this.level() instanceof ServerLevel sl) {
                // The main hand loses 1 durability per landed hit, and the slot is cleared once
                // the item breaks.
                main.hurtAndBreak(1, sl, this, item -> this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY));
            }
            ItemStack off = this.getOffhandItem();
            // The offhand wears only when it is damageable and the Helper is dual-wielding or the
            // offhand item is itself a melee weapon, so a shield or torch there is not worn by
            // attacking.
            if (!off.isEmpty() && off.isDamageableItem() && this.level() instanceof ServerLevel sl
                    && (kind == WeaponKind.DUAL || WeaponKind.isMeleeWeapon(off))) {
                off.hurtAndBreak(1, sl, this, item -> this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY));
            }
            // Curio on-hit effects run after durability, still only on a landed hit.
            this.curioCompat.onAttack(this, target);
            // variant on-hit effects
            if (target instanceof LivingEntity living) {
                switch (getVariant()) {
                    case DEMON:
                        living.igniteForSeconds(4.0F);
                        break;
                    case ANGEL:
                        if (living.getType().is(EntityTypeTags.UNDEAD)) {
                            living.igniteForSeconds(5.0F);
                        }
                        break;
                    case JESTER:
                        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0));
                        break;
                    default:
                        break;
                }
            }
        }
        // The sound is chosen by weapon kind and plays even when the hit fails; pitch ranges from
        // 0.9 to 1.15.
        SoundEvent sound;
        switch (kind) {
            case HEAVY:
                sound = SoundEvents.PLAYER_ATTACK_STRONG;
                break;
            case DAGGER:
                sound = SoundEvents.PLAYER_ATTACK_CRIT;
                break;
            case FIST:
                sound = SoundEvents.PLAYER_ATTACK_WEAK;
                break;
            case SPEAR:
                sound = SoundEvents.TRIDENT_THROW.value();
                break;
            case STAFF:
                sound = SoundEvents.AMETHYST_BLOCK_BREAK;
                break;
            case DUAL:
                sound = SoundEvents.PLAYER_ATTACK_SWEEP;
                break;
            default:
                sound = SoundEvents.PLAYER_ATTACK_SWEEP;
                break;
        }
        this.playSound(sound, 0.9F, 0.9F + this.random.nextFloat() * 0.25F);
        // Particles are sent only for a landed hit on the server, centred at 55% of the target's
        // height, except heavy hits which burst near the feet.
        if (hit && this.level() instanceof ServerLevel sl) {
            double x = target.getX();
            double y = target.getY(0.55);
            double z = target.getZ();
            switch (kind) {
                case HEAVY:
                    sl.sendParticles(ParticleTypes.EXPLOSION, x, target.getY() + 0.2, z, 1, 0.0, 0.0, 0.0, 0.0);
                    sl.sendParticles(ParticleTypes.CLOUD, x, target.getY() + 0.1, z, 14, 0.6, 0.05, 0.6, 0.08);
                    break;
                case DAGGER:
                    sl.sendParticles(ParticleTypes.CRIT, x, y, z, 12, 0.25, 0.3, 0.25, 0.35);
                    break;
                case FIST:
                    sl.sendParticles(ParticleTypes.CRIT, x, y, z, 5, 0.15, 0.15, 0.15, 0.2);
                    break;
                case SPEAR:
                    sl.sendParticles(ParticleTypes.END_ROD, x, y, z, 6, 0.15, 0.15, 0.15, 0.08);
                    break;
                case STAFF:
                    sl.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y, z, 14, 0.3, 0.35, 0.3, 0.2);
                    break;
                case DUAL:
                    sl.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 2, 0.2, 0.0, 0.2, 0.0);
                    sl.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y, z, 8, 0.3, 0.3, 0.3, 0.15);
                    break;
                default:
                    sl.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                    sl.sendParticles(ParticleTypes.CRIT, x, y, z, 6, 0.25, 0.3, 0.25, 0.25);
                    break;
            }
        }
        return hit;
    }

    // ammo and food (offhand, then bag, then curios)

    public boolean hasAmmo(ProjectileWeaponItem weapon) {
        // Ammo is searched in the offhand, then the bag, then the curio slots, using the weapon's
        // own supported-projectile predicate.
        if (!getOffhandItem().isEmpty() && weapon.getAllSupportedProjectiles().test(getOffhandItem())) return true;
        ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!stack.isEmpty() && weapon.getAllSupportedProjectiles().test(stack)) return true;
        }
        return HelperCurioCompat.hasMatchingItem(this, stack -> weapon.getAllSupportedProjectiles().test(stack));
    }

    /**
     * Takes one ammo item in the same order as hasAmmo. An emptied offhand stack is written back
     * as EMPTY so the equipment slot reflects it.
     */
    public ItemStack consumeAmmo(ProjectileWeaponItem weapon) {
        ItemStack off = getOffhandItem();
        if (!off.isEmpty() && weapon.getAllSupportedProjectiles().test(off)) {
            ItemStack taken = off.split(1);
            if (off.isEmpty()) this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            return taken;
        }
        ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!stack.isEmpty() && weapon.getAllSupportedProjectiles().test(stack)) {
                // Takes a single item from the first matching bag slot, even if later slots also
                // match.
                return bag.extractItem(i, 1, false);
            }
        }
        return HelperCurioCompat.extractMatchingItem(this, stack -> weapon.getAllSupportedProjectiles().test(stack), 1);
    }

    /**
     * Any stack carrying the FOOD data component counts, searched in the offhand, the bag, then
     * the curios.
     */
    public boolean hasFood() {
        if (!getOffhandItem().isEmpty() && getOffhandItem().has(DataComponents.FOOD)) return true;
        ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) return true;
        }
        return HelperCurioCompat.hasMatchingItem(this, stack -> stack.has(DataComponents.FOOD));
    }

    /**
     * Removes one food item in the same order as hasFood; the offhand is cleared explicitly when
     * its last item is eaten.
     */
    public ItemStack consumeFood() {
        ItemStack off = getOffhandItem();
        if (!off.isEmpty() && off.has(DataComponents.FOOD)) {
            ItemStack taken = off.split(1);
            if (off.isEmpty()) this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            return taken;
        }
        ItemStackHandler bag = bag();
        for (int i = 0; i < bag.getSlots(); i++) {
            ItemStack stack = bag.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                return bag.extractItem(i, 1, false);
            }
        }
        return HelperCurioCompat.extractMatchingItem(this, stack -> stack.has(DataComponents.FOOD), 1);
    }

    /** Fires the held bow/crossbow at the target; {@code crossbow} uses the loaded charge instead of ammo. */
    public void shootAt(LivingEntity target, boolean crossbow) {
        // Fires only from the main hand; anything that is not a projectile weapon makes this
        // return without doing anything.
        ItemStack weaponStack = this.getMainHandItem();
        if (!(weaponStack.getItem() instanceof ProjectileWeaponItem weapon)) return;
        ItemStack ammo = ItemStack.EMPTY;
        if (crossbow) {
            // Crossbow mode copies the first charged projectile; this method does not change the
            // charge stored on the crossbow.
            ChargedProjectiles charged = weaponStack.get(DataComponents.CHARGED_PROJECTILES);
            if (charged != null && !charged.isEmpty() && !charged.getItems().isEmpty()) {
                ammo = charged.getItems().get(0).copy();
            }
        } else {
            // Bow mode removes one ammo item from the Helper's stores.
            ammo = consumeAmmo(weapon);
        }
        // With no ammo, nothing fires, no sound plays and no durability is used.
        if (ammo.isEmpty()) return;
        // The vanilla mob-arrow factory builds the arrow from the ammo, then the weapon may
        // replace or adjust it through customArrow.
        AbstractArrow arrow = weapon.customArrow(ProjectileUtil.getMobArrow(this, ammo, 1.0F, weaponStack), ammo,
                weaponStack);
        // Allows players to pick the arrow up after it lands.
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        // Aims at one third of the target's height, then adds arc in proportion to horizontal
        // distance. At 20 blocks a bow lifts dy by 3.0 and a crossbow by 1.2. Crossbow velocity is
        // 3.15 and bow velocity 2.2, both with inaccuracy 2.0.
        double dx = target.getX() - this.getX();
        double dy = target.getY(0.3333) - arrow.getY();
        double dz = target.getZ() - this.getZ();
        arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * (crossbow ? 0.06F : 0.15F), dz,
                crossbow ? 3.15F : 2.2F, 2.0F);
        if (crossbow) {
            // Crossbow bolts get 2 extra base damage.
            arrow.setBaseDamage(arrow.getBaseDamage() + 2.0);
        }
        ItemStack quiver = HelperCurioCompat.getEquippedCurio(this, "relics:arrow_quiver");
        if (!quiver.isEmpty()) {
            // An equipped arrow quiver adds 3 times its relic scale; a scale of 0.5 adds 1.5
            // damage.
            float bonus = 3.0F * HelperCurioCompat.getRelicScale(this, quiver);
            arrow.setBaseDamage(arrow.getBaseDamage() + bonus);
        }
        this.playSound(crossbow ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT, 1.0F,
                1.0F / (this.random.nextFloat() * 0.3F + 0.85F));
        this.level().addFreshEntity(arrow);
        if (this.level() instanceof ServerLevel sl && weaponStack.isDamageableItem()) {
            // Crossbows lose 3 durability per shot and bows lose 1; the chosen slot is cleared if
            // the weapon breaks.
            EquipmentSlot slot = weaponStack == this.getOffhandItem() ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
            weaponStack.hurtAndBreak(crossbow ? 3 : 1, sl, this, item -> this.setItemSlot(slot, ItemStack.EMPTY));
        }
    }

    /**
     * Clamps the stored ordinal into range before indexing so an out-of-range value cannot throw.
     */
    public Stance getStance() {
        int idx = this.entityData.get(STANCE);
        Stance[] values = Stance.values();
        return values[Math.max(0, Math.min(values.length - 1, idx))];
    }

    public void setStance(Stance stance) {
        // STAY and FOLLOW drop the current fight through stopAttacking, which also ignores that
        // target for 600 ticks. AGGRESSIVE keeps whatever target is set.
        this.entityData.set(STANCE, stance.ordinal());
        if (stance == Stance.STAY || stance == Stance.FOLLOW) {
            stopAttacking();
        }
    }

    /**
     * Same clamp as getStance, for the tactic ordinal.
     */
    public CombatTactic getCombatTactic() {
        int idx = this.entityData.get(COMBAT_TACTIC);
        CombatTactic[] vals = CombatTactic.values();
        return vals[Math.max(0, Math.min(vals.length - 1, idx))];
    }

    public void setCombatTactic(CombatTactic tactic) {
        // null is treated as AUTO.
        if (tactic == null) tactic = CombatTactic.AUTO;
        this.entityData.set(COMBAT_TACTIC, tactic.ordinal());
    }

    // lifecycle

    /** Target commanded by the owner (AGGRESSIVE); null otherwise. */
    @Nullable private LivingEntity commandedTarget = null;

    /** Target that the Helper must ignore for a while (after stopping attacking). */
    @Nullable private LivingEntity ignoredTarget = null;
    /**
     * Compared with tickCount; neither this nor ignoredTarget is saved, so an ignore window does
     * not survive a reload.
     */
    private long ignoredUntilTick = 0;

    public void clearIgnoredTarget() {
        this.ignoredTarget = null;
        this.ignoredUntilTick = 0;
    }

    /** Owner sets an explicit combat target (crosshair). Switches stance to AGGRESSIVE. */
    public void commandAttack(LivingEntity target) {
        // Downed Helpers, null targets and dead targets are ignored. Clearing the ignore lets the
        // owner re-command a target dropped earlier, and the stance is written directly so
        // setStance does not drop the new target.
        if (this.isDowned() || target == null || !target.isAlive()) return;
        this.commandedTarget = target;
        clearIgnoredTarget();
        this.entityData.set(STANCE, Stance.AGGRESSIVE.ordinal());
        this.setTarget(target);
        // chase immediately with navigation toward the target
        if (this.getNavigation() != null) {
            // Starts navigation at a 1.4 speed modifier right away instead of waiting for a goal
            // to pick the target up.
            this.getNavigation().moveTo(target, 1.4);
        }
    }

    @Nullable public LivingEntity getCommandedTarget() { return this.commandedTarget; }

    /** Drops the current target and ignores it for 600 ticks so it isn't re-acquired immediately. */
    public void stopAttacking() {
        // Remembers the dropped target, so at tick 1000 it is ignored until tick 1600. Clearing
        // the last attacker keeps vanilla retaliation from re-acquiring it, and clearing aim and
        // item use ends any bow draw.
        this.commandedTarget = null;
        LivingEntity t = this.getTarget();
        if (t != null) {
            this.ignoredTarget = t;
            this.ignoredUntilTick = this.tickCount + 600;
        }
        this.setTarget(null);
        this.setLastHurtByMob(null);
        this.setAim(AIM_NONE);
        if (this.isUsingItem()) this.stopUsingItem();
        if (this.getNavigation() != null) {
            this.getNavigation().stop();
        }
    }

    public boolean isTargetIgnored(@Nullable LivingEntity target) {
        // null counts as ignored. Only one target can be ignored at a time, so a later
        // stopAttacking replaces the earlier one.
        if (target == null) return true;
        if (target == ignoredTarget && this.tickCount < ignoredUntilTick) return true;
        return false;
    }

    private void goDown() {
        // Marks the Helper downed, restarts the down timer, drops its target and stops moving
        // before any rebellion handling.
        this.entityData.set(DOWNED, true);
        this.downTicks = 0;
        this.setTarget(null);
        this.getNavigation().stop();
        this.playSound(SoundEvents.PLAYER_HURT, 1.0F, 1.2F);
        // Summoned allies are dismissed whenever the Helper goes down.
        com.ellato.helper.magic.HelperIronsCompat.dismissAllSummons(this);
        // A rebellious Helper that goes down at -40 trust or lower is removed with discard, not
        // killed, and the method returns early. Otherwise rebellion ends with trust set to 15.
        // Example: downed at trust -55 means it is removed; downed at -20 means it is forgiven at
        // 15.
        if (isRebellious()) {
            ServerPlayer owner = getOwner();
            int trust = getTrustScore();
            if (trust <= -40) {
                if (owner != null) {
                    owner.displayClientMessage(Component.literal("§8§l<" + getDisplayName().getString() + "> §7You are truly pathetic, mortal. Rot alone..."), false);
                }
                if (this.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY(0.8), this.getZ(), 30, 0.4, 0.6, 0.4, 0.08);
                    sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, this.getX(), this.getY(0.5), this.getZ(), 20, 0.3, 0.5, 0.3, 0.05);
                }
                this.playSound(SoundEvents.FIRE_EXTINGUISH, 1.0F, 0.8F);
                this.discard();
                return;
            } else {
                setRebellious(false);
                setTrustScore(15);
                if (owner != null) {
                    owner.displayClientMessage(Component.literal("§e<" + getDisplayName().getString() + "> §7...Ugh. Fine... you win this round. Just... don't hit me again."), false);
                }
            }
        }
        // Every path that does not remove the Helper ends by telling the owner, on the action bar,
        // that it is down.
        ServerPlayer owner = getOwner();
        if (owner != null) {
            owner.displayClientMessage(Component.translatable("message.blighted_helper.helper_downed", getDisplayName()), true);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Runs on every removal reason, including discard and chunk unload, so curio attribute
        // changes and summons never outlive the entity.
        super.remove(reason);
        this.curioCompat.clearCuriosAttributes(this);
        com.ellato.helper.magic.HelperIronsCompat.dismissAllSummons(this);
    }

    public void standUp() {
        // Does nothing unless the Helper is downed, so calling it twice has no effect.
        if (!this.isDowned()) return;
        this.entityData.set(DOWNED, false);
        // Grace ticks begin now, and hurt absorbs every hit except /kill until serverTick counts
        // them down to 0.
        this.graceTicks = HelperConfig.graceTicks();
        // Stand-up health is standUpHealthPercent of max (default 15) with a floor of 1. Max 40
        // gives 6; max 5 gives 0.75, raised to 1. graceTicks then makes hurt absorb everything
        // except /kill.
        this.setHealth(Math.max(1.0F, this.getMaxHealth() * HelperConfig.standUpHealthPercent() / 100.0F));
        this.playSound(SoundEvents.PLAYER_LEVELUP, 0.5F, 1.4F);
    }

    /**
     * Searches a box grown by 5 blocks on every side for living mobs that implement Enemy.
     */
    private boolean hostilesNearby() {
        return !this.level().getEntitiesOfClass(Mob.class,
                this.getBoundingBox().inflate(5.0),
                mob -> mob instanceof Enemy && mob.isAlive()).isEmpty();
    }

    // damage, healing, accessories

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // void fall: rescue it rather than letting it die out of world
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            // A void hit is never applied: the server rescues the Helper and both sides report no
            // damage.
            if (!this.level().isClientSide) {
                HelperManager.rescue(this);
            }
            return false;
        }
        // Owner hits deal no damage; the raw amount, before any curio change, sets the trust loss.
        // This branch runs only on the server.
        if (!this.level().isClientSide && isOwnerDamage(source)) {
            // friendly fire does no harm, but it costs trust
            loseTrust(amount);
            return false;
        }
        // GENERIC_KILL is the damage type that /kill uses, and only it passes through the downed
        // and grace absorption.
        boolean intentionalKill = source.is(DamageTypes.GENERIC_KILL);
        // downed and grace states absorb all damage,
        // /kill (admin deletion) still goes through.
        if (!intentionalKill && (this.isDowned() || this.graceTicks > 0)) {
            return false;
        }
        // equipped curios may modify the incoming damage
        float redirected = curioCompat.modifyIncomingDamage(this, source, amount);
        // adminKill is set around super.hurt because setHealth is called inside it and must see
        // that this is a /kill. The finally block resets the flag even if super.hurt throws.
        this.adminKill = intentionalKill;
        try {
            boolean hit = super.hurt(source, redirected);
            if (hit && !this.level().isClientSide) {
                // Curio reactions to damage run only when the hit actually registered.
                this.curioCompat.onDamageTaken(this, source, redirected);
            }
            return hit;
        } finally {
            this.adminKill = false;
        }
    }

    /** Hits from the owner lower trust; at -50 or below she rebels and turns on the owner. */
    private void loseTrust(float redirected) {
        // Loss is 2.5 per damage point with a minimum of 15. A 4-damage hit costs 15 and a
        // 10-damage hit costs 25. From trust 40, one 40-damage hit costs 100, leaving -60, which
        // triggers rebellion with the "friend" message because the earlier trust was at least 40.
        int currentTrust = getTrustScore();
        // Decrease trust based on how much damage was taken (2.5 per damage point, at least 15)
        int trustLoss = (int) Math.max(15.0f, redirected * 2.5f);
        int newTrust = currentTrust - trustLoss;
        setTrustScore(newTrust);

        ServerPlayer player = getOwner();
        // Every reaction below, rebellion included, needs the owner online; otherwise only the
        // trust drop is stored.
        if (player != null) {
            if (newTrust <= -50 && !isRebellious()) {
                setRebellious(true);
                stopAttacking();
                // The owner becomes the target after stopAttacking has cleared the old one, and
                // RebelTarget at target priority 0 keeps it there.
                this.setTarget(player);
                if (currentTrust >= 40) {
                    player.displayClientMessage(Component.literal("§c§l<" + getDisplayName().getString() + "> §4You were my only friend, and you betray me?! If you want a fight, you won't leave alive!"), false);
                } else {
                    player.displayClientMessage(Component.literal("§c§l<" + getDisplayName().getString() + "> §4Treacherous mortal filth. I should have turned you to ash the moment we met!"), false);
                }
                this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 1.2F, 1.0F);
                if (this.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.ANGRY_VILLAGER, this.getX(), this.getY(0.8), this.getZ(), 12, 0.3, 0.3, 0.3, 0.1);
                    sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY(0.5), this.getZ(), 16, 0.2, 0.2, 0.2, 0.05);
                }
            } else if (!isRebellious()) {
                if (currentTrust >= 40) {
                    player.displayClientMessage(Component.literal("§c<" + getDisplayName().getString() + "> §7...Why are you hurting me? I thought you were my friend. (Trust: " + newTrust + ")"), true);
                } else {
                    String[] warnings = {
                        "§c<" + getDisplayName().getString() + "> §7Watch your blade, mortal. My patience is wearing thin.",
                        "§c<" + getDisplayName().getString() + "> §7Strike me again and see who turns to ash.",
                        "§c<" + getDisplayName().getString() + "> §7Careful. You don't want to test a dragon."
                    };
                    // Each hit picks one of the three warnings at random and shows the new trust
                    // value on the action bar.
                    player.displayClientMessage(Component.literal(warnings[this.random.nextInt(warnings.length)] + " §8(Trust: " + newTrust + ")"), true);
                }
                if (this.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY(0.8), this.getZ(), 5, 0.2, 0.2, 0.2, 0.02);
                }
            }
        }
    }

    // Worn armor takes durability damage like a player's.
    @Override
    protected void hurtArmor(DamageSource source, float amount) {
        // Lets worn armor lose durability from incoming damage, covering all four armor slots.
        this.doHurtEquipment(source, amount,
                new EquipmentSlot[]{ EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD });
    }

    @Override
    protected void hurtHelmet(DamageSource source, float amount) {
        // Falling-block style helmet damage touches only the head slot.
        this.doHurtEquipment(source, amount, new EquipmentSlot[]{ EquipmentSlot.HEAD });
    }

    /**
     * A shield absorbing damage takes its own durability hit. The used item is preferred,
     * then the offhand, then the main hand - see {@link #isBlocking()}.
     */
    @Override
    protected void hurtCurrentlyUsedShield(float damage) {
        // Looks for a shield in the item in use, then the offhand, then the main hand, taking the
        // first that can block.
        ItemStack shield = this.getUseItem();
        if (shield.isEmpty() || !shield.canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
            shield = this.getOffhandItem();
        }
        if (shield.isEmpty() || !shield.canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
            shield = this.getMainHandItem();
        }
        if (!shield.isEmpty() && shield.canPerformAction(ItemAbilities.SHIELD_BLOCK)
                && this.level() instanceof ServerLevel sl) {
            // Durability loss is 1 plus the floored damage, so a 5.7 hit costs 6.
            int durabilityTaken = 1 + Mth.floor(damage);
            // The main hand is chosen only when the shield is that exact stack; otherwise the
            // offhand slot is cleared on breakage.
            EquipmentSlot slot = shield == this.getMainHandItem() ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            shield.hurtAndBreak(durabilityTaken, sl, this, item -> this.setItemSlot(slot, ItemStack.EMPTY));
            // A broken shield leaves an empty stack, so any active block stops and the break sound
            // plays.
            if (shield.isEmpty()) {
                if (this.isUsingItem()) this.stopUsingItem();
                this.playSound(SoundEvents.SHIELD_BREAK, 0.8F, 0.8F + this.random.nextFloat() * 0.4F);
            }
        }
    }

    /** Shield presence -> blocking. */
    @Override
    public boolean isBlocking() {
        // Either a real item use that blocks, or a passive block: an offhand shield with a
        // one-handed main weapon while the synced COMBAT flag is set. Because COMBAT is synced,
        // both sides agree.
        if (super.isBlocking()) return true;
        ItemStack off = this.getOffhandItem();
        // a one-handed fighter with an offhand shield blocks while in combat
        boolean wield1H = !off.isEmpty() && off.canPerformAction(ItemAbilities.SHIELD_BLOCK)
                && !WeaponKind.of(this.getMainHandItem()).twoHanded && this.entityData.get(COMBAT);
        return wield1H;
    }

    /**
     * The downed switch: any health write of 0 or less on the server leaves the Helper
     * at 1 HP and flags it downed. Only an admin kill (/kill) goes through.
     */
    @Override
    public void setHealth(float health) {
        // Only server writes of zero or less health, and only when not part of a /kill, are
        // intercepted.
        if (health <= 0.0F && !this.adminKill && !this.level().isClientSide) {
            // If a curio saves the Helper, the method returns without writing the lethal value.
            if (this.curioCompat.checkFatalSave(this)) {
                return; // an equipped curio intercepts the fatal blow
            }
            if (!this.isDowned()) {
                this.goDown();
            }
            // Health is pinned at 1 even when the Helper was already downed, so repeated lethal
            // writes cannot kill it.
            health = 1.0F;
        }
        super.setHealth(health);
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        // Downed Helpers are ignored by mobs looking for enemies.
        return !this.isDowned() && super.canBeSeenAsEnemy();
    }

    @Override
    protected boolean isImmobile() {
        // Being downed freezes movement and AI-driven motion.
        return this.isDowned() || super.isImmobile();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns by distance.
        return false;
    }

    @Override
    public boolean canPickUpLoot() {
        // Never picks up items from the ground, so the bag fills only through the code paths in
        // this class and its helpers.
        return false;
    }

    // ticking

    @Override
    public void aiStep() {
        // serverTick runs after vanilla AI so it sees this tick's target and health.
        super.aiStep();
        if (!this.level().isClientSide) this.serverTick();
    }

    private void serverTick() {
        // Champion modifiers are stripped once a second.
        if (this.tickCount % 20 == 0) {
            HelperChampionsCompat.stripChampion(this);
        }

        this.curioCompat.serverTick(this);

        // sync real armor/toughness to clients (attributes don't auto-sync)
        float armor = (float) this.getAttributeValue(Attributes.ARMOR);
        float toughness = (float) this.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        if (this.entityData.get(SYNCED_ARMOR) != armor) this.entityData.set(SYNCED_ARMOR, armor);
        if (this.entityData.get(SYNCED_TOUGHNESS) != toughness) this.entityData.set(SYNCED_TOUGHNESS, toughness);

        // ---- Owner Skill Integration: Boosts Helper health ----
        float ownerHealthBonus = this.getOwnerSkillPetHealth();
        AttributeInstance maxHpAttr = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHpAttr != null) {
            net.minecraft.resources.ResourceLocation modifierId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("blighted_helper", "owner_pet_health");
            if (ownerHealthBonus > 0) {
                maxHpAttr.addOrUpdateTransientModifier(new AttributeModifier(modifierId, ownerHealthBonus, AttributeModifier.Operation.ADD_VALUE));
            } else if (maxHpAttr.hasModifier(modifierId)) {
                maxHpAttr.removeModifier(modifierId);
            }
        }

        // ---- Owner Skill Integration: Sync attack damage ----
        float finalDamage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) + this.getOwnerSkillPetDamage();
        if (Math.abs(this.entityData.get(SYNCED_ATTACK_DAMAGE) - finalDamage) > 0.05f) {
            this.entityData.set(SYNCED_ATTACK_DAMAGE, finalDamage);
        }

        // Grace counts down once per server tick after a stand-up.
        if (this.graceTicks > 0) this.graceTicks--;

        // sync combat flag for the animation (live target, and not downed)
        boolean inCombat = this.getTarget() != null && this.getTarget().isAlive() && !this.isDowned();
        if (this.entityData.get(COMBAT) != inCombat) this.entityData.set(COMBAT, inCombat);
        // a crossbow/bow being drawn is only meaningful while engaged - drop it out of combat
        if (this.aim() != AIM_NONE && (!inCombat || !WeaponKind.of(this.getMainHandItem()).ranged())) {
            this.setAim(AIM_NONE);
            if (this.isUsingItem()) this.stopUsingItem();
        }

        // The agent ticks before the downed check, so it runs even while the Helper is down.
        agent.tick();
        if (this.isRemoved()) return; // the agent may have removed the Helper
        if (this.isDowned()) {
            this.downTicks++;
            // Example with a threshold of 200: from tick 200, the Helper stands on any tick
            // divisible by 10 with no hostiles within 5 blocks. At tick 400 it stands regardless
            // of enemies.
            int needed = HelperConfig.standUpTicks();
            // stand up once the timer is done and nothing is around; long downs outlast threats
            if (this.downTicks >= needed
                    && (this.downTicks >= needed * 2
                        || (this.tickCount % 10 == 0 && !this.hostilesNearby()))) {
                this.standUp();
            }
            // While downed, the rest is skipped: commanded targets, maintenance and regeneration.
            return;
        }

        // owner-commanded target: verify alive/existing, then keep it locked as the primary target
        if (this.commandedTarget != null) {
            // A commanded target counts as finished when it dies or is removed for any reason; the
            // victory quip is sent in either case.
            if (!this.commandedTarget.isAlive() || this.commandedTarget.isRemoved()) {
                LivingEntity finished = this.commandedTarget;
                this.commandedTarget = null;
                if (this.getTarget() == finished) {
                    this.setTarget(null);
                }
                ServerPlayer player = getOwner();
                if (player != null) {
                    String[] victoryQuips = {
                        "Target eliminated! What's next?",
                        "Scratch one off the list. Too easy.",
                        "That one's dealt with! Who's next?",
                        "Down they go. Don't mess with us!"
                    };
                    String quip = victoryQuips[this.random.nextInt(victoryQuips.length)];
                    player.displayClientMessage(Component.literal("§a<" + getDisplayName().getString() + "> §f" + quip), false);
                }
                // Check if any other threats are present. If not, drop AGGRESSIVE to FOLLOW.
                if (!hostilesNearby() && getStance() == Stance.AGGRESSIVE) {
                    this.entityData.set(STANCE, Stance.FOLLOW.ordinal());
                }
            } else if (this.getTarget() != this.commandedTarget) {
                // Other target goals may switch targets, so the commanded one is restored every
                // tick until it is finished.
                this.setTarget(this.commandedTarget);
            }
        }

        if (this.tickCount % 20 == 0) {
            // Maintenance runs once a second.
            HelperManager.maintain(this);
        }

        // natural regeneration: 1 health every regenTicks while out of combat
        int regenEvery = HelperConfig.regenTicks();
        // With a setting of 40, the Helper heals 1 point every 40 ticks while out of combat and
        // hurt. Combat or full health resets the counter, and a setting of 0 or less disables
        // healing.
        if (regenEvery > 0 && !this.inCombat() && this.getHealth() < this.getMaxHealth()) {
            if (++this.regenTicks >= regenEvery) {
                this.regenTicks = 0;
                this.heal(1.0F);
            }
        } else {
            this.regenTicks = 0;
        }
    }

    // interaction: first aid / bribe / equip / stance / bag GUI

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        UUID ownerId = getOwnerId();
        // Anyone but the owner gets PASS, so vanilla handling continues for them.
        if (ownerId == null || !ownerId.equals(player.getUUID())) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.getItemInHand(hand);

        // First aid items heal the Helper (also while downed), unless on cooldown or nothing to heal
        if (HelperCurioCompat.isFirstAidItem(held)) {
            if (player.getCooldowns().isOnCooldown(held.getItem())) {
                return InteractionResult.CONSUME; // still recovering; swallow the click quietly
            }
            if (!this.isDowned() && this.getHealth() >= this.getMaxHealth()) {
                return InteractionResult.CONSUME; // nothing to heal
            }
            // The client only reports SUCCESS so the hand swings; the server applies the heal and
            // returns CONSUME on success or PASS on failure.
            if (this.level().isClientSide) return InteractionResult.SUCCESS;
            return HelperCurioCompat.applyFirstAid(this, player, held, hand)
                    ? InteractionResult.CONSUME : InteractionResult.PASS;
        }

        // Everything past this point runs only on the server.
        if (this.level().isClientSide) return InteractionResult.SUCCESS;

        // While downed only physical first aid is useful
        if (this.isDowned()) {
            // A downed Helper swallows every other click without acting.
            return InteractionResult.CONSUME;
        }

        // Rebellious: only a valuable bribe wins it back
        if (isRebellious()) {
            // Accepted bribes and trust gained: netherite 100, enchanted golden apple 80, diamond
            // 60, gold ingot or golden apple 35. Example: trust -60 with a diamond becomes 0 and
            // is raised to 15; with netherite it becomes 40. One item is consumed.
            if (held.is(net.minecraft.world.item.Items.NETHERITE_INGOT) || held.is(net.minecraft.world.item.Items.DIAMOND) || held.is(net.minecraft.world.item.Items.GOLD_INGOT) || held.is(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE) || held.is(net.minecraft.world.item.Items.GOLDEN_APPLE)) {
                int trustBoost = held.is(net.minecraft.world.item.Items.NETHERITE_INGOT) ? 100 : (held.is(net.minecraft.world.item.Items.DIAMOND) ? 60 : (held.is(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE) ? 80 : 35));
                held.shrink(1);
                setRebellious(false);
                setTrustScore(Math.max(15, getTrustScore() + trustBoost)); // at least 15 trust after forgiving
                stopAttacking();
                this.playSound(SoundEvents.PLAYER_LEVELUP, 1.0F, 1.2F);
                if (this.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.HEART, this.getX(), this.getY(0.8), this.getZ(), 10, 0.3, 0.3, 0.3, 0.05);
                }
                player.displayClientMessage(Component.literal("§a<" + getDisplayName().getString() + "> §f[pout] ...Hmph. Bribing a dragon with shiny treasures? ...Fine, it worked. Consider yourself forgiven. Don't test me again!"), false);
                return InteractionResult.CONSUME;
            } else {
                // While angry, they respond with a furious warning instead of opening the menu
                player.displayClientMessage(Component.literal("§c<" + getDisplayName().getString() + "> §4I'm not listening to you! Offer me gold, diamonds, or back off!"), true);
                return InteractionResult.CONSUME;
            }
        }

        // Shift + Right-click: open the unified GUI
        if (player.isSecondaryUseActive() && player instanceof ServerPlayer serverPlayer) {
            HelperMenu.open(serverPlayer, this);
            return InteractionResult.CONSUME;
        }

        // holding an item:
        if (!held.isEmpty()) {
            // spells come from spell books, not scrolls - give guidance instead of equipping
            if (com.ellato.helper.magic.HelperIronsCompat.isSpellItem(held)
                    && !com.ellato.helper.magic.HelperIronsCompat.isSpellBook(held)) {
                player.displayClientMessage(Component.literal("§e<" + getDisplayName().getString()
                        + "> §7I don't learn spells directly from scrolls! Inscribe your spells onto a Spell Book and equip it on me (in my Spell Book curio slot or hands) to let me cast them."), false);
                return InteractionResult.sidedSuccess(this.level().isClientSide);
            }
            // food is never equipped
            if (held.get(DataComponents.FOOD) != null) {
                return InteractionResult.PASS;
            }
            Item item = held.getItem();
            // weapons go to the main hand, armor to its slot; anything else passes
            EquipmentSlot weaponTarget = isWeapon(item) ? EquipmentSlot.MAINHAND
                    : getEquipmentSlotForItem(held);
            if (weaponTarget != EquipmentSlot.MAINHAND && weaponTarget.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                return InteractionResult.PASS;
            }
            // Anything that resolves to the main hand without being a weapon is left to the menu.
            if (weaponTarget == EquipmentSlot.MAINHAND && !isWeapon(item)) {
                return InteractionResult.PASS; // non-weapon main-hand items go the GUI route
            }
            // Swaps in one copy of the held item, shrinks the held stack by one, and returns the
            // old piece to the player's inventory, or drops it at the player when the inventory is
            // full.
            ItemStack previous = this.getItemBySlot(weaponTarget);
            this.setItemSlot(weaponTarget, held.copyWithCount(1));
            held.shrink(1);
            if (!previous.isEmpty() && !player.getInventory().add(previous)) {
                player.drop(previous, false);
            }
            this.playSound(SoundEvents.ARMOR_EQUIP_GENERIC.value(), 1.0F, 1.0F);
            return InteractionResult.CONSUME;
        }

        // Empty hand: toggle FOLLOW / STAY
        Stance next = this.getStance() == Stance.STAY ? Stance.FOLLOW : Stance.STAY;
        this.setStance(next);
        player.displayClientMessage(Component.translatable(
                "message.blighted_helper.helper_stance." + next.name().toLowerCase(), this.getDisplayName()), true);
        return InteractionResult.CONSUME;
    }

    /** broad melee/ranged-weapon check (covers most mods without an ItemAbilities predicate). */
    private static boolean isWeapon(Item item) {
        // Vanilla weapon classes are accepted directly. Other items are probed through a fresh
        // default stack, so components on the actual held stack are not considered.
        if (item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.AxeItem
                || item instanceof net.minecraft.world.item.TridentItem
                || item instanceof net.minecraft.world.item.ProjectileWeaponItem
                || item instanceof net.minecraft.world.item.MaceItem) {
            return true;
        }
        // mod weapons: a recognised weapon kind or attack-damage modifiers on the item
        net.minecraft.world.item.ItemStack probe = new net.minecraft.world.item.ItemStack(item);
        return WeaponKind.of(probe) != WeaponKind.FIST
                || WeaponKind.hasAttackDamage(probe);
    }

    // client-side animation events

    @Override
    public void tick() {
        // Animation state is advanced only on the client, once per tick after the vanilla tick.
        super.tick();
        if (this.level().isClientSide) clientAnimTick();
    }

    private void clientAnimTick() {
        int seq = this.swingSeq();
        int low = seq & 0xFFFF;
        // The first tick after joining adopts the current counter, so a swing from before the join
        // is not replayed.
        if (this.animSwingSeen == -1) this.animSwingSeen = low; // sync on join
        // Only a change in the low 16 bits starts a swing. The kind byte must lie between 1 and
        // the number of kinds, or the kind is derived from the hands. Example: 0x0203000B decodes
        // to kind ordinal 2 and variant 1.
        if (low != this.animSwingSeen) {
            this.animSwingSeen = low;
            this.animSwingStartTick = this.tickCount;
            int kindByte = (seq >> 16) & 0xFF;
            int varByte = (seq >> 24) & 0xFF;
            if (kindByte > 0 && kindByte <= WeaponKind.values().length) {
                this.animSwingKind = WeaponKind.values()[kindByte - 1];
            } else {
                this.animSwingKind = WeaponKind.of(this.getMainHandItem(), this.getOffhandItem());
            }
            if (varByte > 0) {
                this.animSwingVariant = varByte - 1;
            } else {
                // With no explicit variant, the low counter modulo the kind's variant count picks
                // one.
                this.animSwingVariant = Math.floorMod(low, com.ellato.helper.client.HelperSwings.variants(this.animSwingKind));
            }
            this.animIdleVariant = -1; // a swing cancels any idle flourish
        }

        // cast events
        int castState = this.entityData.get(CAST_STATE);
        int castLow = castState & 0xFF;
        // Same adopt-on-join rule as for swings, applied to the cast sequence byte.
        if (this.animCastSeq == -1) this.animCastSeq = castLow;
        if (castLow != this.animCastSeq) {
            this.animCastSeq = castLow;
            this.animCastStartTick = this.tickCount;
            // Decodes the fields packed by triggerCastAnim: 0x542A13 gives style 2, school 5, 40
            // ticks and variant 1. The floor of 6 also covers a zero duration field.
            this.animCastStyle = (castState >> 8) & 0x07;
            this.animCastSchool = (castState >> 11) & 0x0F;
            this.animCastTicks  = Math.max(6, (castState >> 15) & 0x7F);
            this.animCastVariant = (castState >> 22) & 0x07;
            this.animIdleVariant = -1; // casts never land in the middle of a flourish
        }

        // idle flourish requested by the server (/hp anim idle), adopted like swings and casts
        int idleReq = this.entityData.get(IDLE_REQ);
        // Adopt-on-join for the idle request sequence byte.
        if (this.animIdleSeen == -1) this.animIdleSeen = idleReq & 0xFF;
        if ((idleReq & 0xFF) != this.animIdleSeen) {
            this.animIdleSeen = idleReq & 0xFF;
            // The upper bits hold variant + 1, so 0x0506 yields variant 4; the duration is then
            // looked up for that variant.
            this.animIdleVariant = (idleReq >> 8) - 1;
            this.animIdleStartTick = this.tickCount;
            this.animFlourishTicks = this.flourishTicks();
        }

        // detect aim-mode switches to re-anchor the aim timer
        int aim = this.aim();
        // Any change of aim phase restarts the aim timer so each phase's pose begins from its
        // start.
        if (aim != this.animLastAim) {
            this.animLastAim = aim;
            this.animAimStartTick = this.tickCount;
        }
        // Still means horizontal speed below 0.02 blocks per tick (squared under 0.0004), not in
        // combat, not downed and not aiming.
        boolean still = this.getDeltaMovement().horizontalDistanceSqr() < 0.0004
                && !this.inCombat() && !this.isDowned() && aim == AIM_NONE;
        // Movement cancels a flourish and keeps the next one at least 100 ticks away.
        if (!still) {
            this.animIdleVariant = -1;
            this.animNextIdleTick = Math.max(this.animNextIdleTick, this.tickCount + 100);
        } else if (this.animIdleVariant >= 0
                && this.tickCount - this.animIdleStartTick > flourishTicks()) {
            this.animIdleVariant = -1;
            this.animNextIdleTick = this.tickCount + 140 + this.random.nextInt(200);
        } else if (this.animIdleVariant < 0 && this.tickCount >= this.animNextIdleTick) {
            String varName = this.getVariant().name().toLowerCase(java.util.Locale.ROOT);
            int classic = com.ellato.helper.client.HelperMotionData.flourishCount(varName);
            this.animIdleVariant = this.random.nextInt(
                    classic > 0 && this.getVariant().usesXlModel() ? classic
                    : this.getVariant().usesXlModel() ? 8 : 5);
            this.animFlourishTicks = classic > 0 && this.getVariant().usesXlModel()
                    ? com.ellato.helper.client.HelperMotionData.flourishTicks(varName, this.animIdleVariant)
                    : 60;
            this.animIdleStartTick = this.tickCount;
        }

        // while speaking, face the local player and emit note particles
        if (com.ellato.helper.client.voice.HelperVoice.isSpeaking()) {
            com.ellato.helper.client.HelperEntityClient.lookAtLocalPlayer(this);
            if (this.tickCount % 14 == 0) {
                double wx = this.getX() + (this.random.nextDouble() - 0.5) * 0.22;
                double wy = this.getEyeY() + 0.05 + (this.random.nextDouble() - 0.5) * 0.12;
                double wz = this.getZ() + (this.random.nextDouble() - 0.5) * 0.22;
                this.level().addParticle(ParticleTypes.NOTE, wx, wy, wz, this.random.nextDouble() * 0.8, 0.0, 0.0);
            }
        }
        // Effects tick every client tick, whether or not the Helper is speaking or animating.
        HelperFx.clientTick(this);
    }

    // gear

    /** spawn kit: equips the configured starting weapon, or nothing at all. */
    public void equipStartingGear() {
        // A blank or unparsable configured id equips nothing.
        String starting = HelperConfig.startingWeapon();
        if (starting == null || starting.isBlank()) return;
        ResourceLocation id = ResourceLocation.tryParse(starting);
        if (id == null) return;
        Item item = BuiltInRegistries.ITEM.get(id);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    // persistence

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The owner is written only when present. The tactic is saved by name while the stance is
        // saved by ordinal, and the agent and curio data are added to the same tag afterwards.
        super.addAdditionalSaveData(tag);
        UUID owner = getOwnerId();
        if (owner != null) {
            tag.putUUID("HelperOwner", owner);
        }
        tag.putBoolean("HelperDowned", this.isDowned());
        tag.putInt("HelperDownTicks", this.downTicks);
        tag.putInt("HelperStance", this.getStance().ordinal());
        tag.putString("HelperCombatTactic", this.getCombatTactic().name());
        tag.putInt("HelperVariant", this.getVariant().id);
        tag.putInt("HelperFireSpellLvl", this.getFireSpellLevel());
        tag.putInt("HelperHolySpellLvl", this.getHolySpellLevel());
        tag.putInt("HelperJesterSpellLvl", this.getJesterSpellLevel());
        tag.putInt("HelperLevel", this.getLevel());
        tag.putInt("HelperXp", this.getXp());
        tag.putInt("HelperTrust", this.getTrustScore());
        tag.putBoolean("HelperRebellious", this.isRebellious());
        agent.save(tag);
        curioCompat.save(tag, this.tickCount);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing owner key leaves the current owner unchanged.
        if (tag.hasUUID("HelperOwner")) {
            setOwnerId(tag.getUUID("HelperOwner"));
        }
        // DOWNED is written directly, without goDown's side effects. These three keys are read
        // unconditionally, so an old save lacking them loads as not downed, timer 0, stance
        // FOLLOW.
        this.entityData.set(DOWNED, tag.getBoolean("HelperDowned"));
        this.downTicks = tag.getInt("HelperDownTicks");
        this.entityData.set(STANCE, tag.getInt("HelperStance"));
        if (tag.contains("HelperCombatTactic")) {
            this.setCombatTactic(CombatTactic.fromString(tag.getString("HelperCombatTactic")));
        }
        // appearance variant
        if (tag.contains("HelperVariant")) this.setVariant(HelperVariant.byId(tag.getInt("HelperVariant")));
        if (tag.contains("HelperFireSpellLvl")) this.setFireSpellLevel(tag.getInt("HelperFireSpellLvl"));
        if (tag.contains("HelperHolySpellLvl")) this.setHolySpellLevel(tag.getInt("HelperHolySpellLvl"));
        if (tag.contains("HelperJesterSpellLvl")) this.setJesterSpellLevel(tag.getInt("HelperJesterSpellLvl"));
        // personality states
        if (tag.contains("HelperTrust")) this.setTrustScore(tag.getInt("HelperTrust"));
        if (tag.contains("HelperRebellious")) this.setRebellious(tag.getBoolean("HelperRebellious"));
        // level growth
        if (tag.contains("HelperLevel")) {
            this.setLevel(tag.getInt("HelperLevel"));
            this.setXp(tag.getInt("HelperXp"));
        } else {
            this.setLevel(1);
            this.setXp(0);
        }
        // Runs last, so the base stats match both the loaded level and the loaded variant.
        applyLevelAttributes();
        agent.load(tag);
        curioCompat.load(tag);
    }

    // leveling & equipment

    public int getLevel() { return this.entityData.get(LEVEL); }
    /**
     * Clamps to 1 through 50, so setLevel(0) stores 1 and setLevel(75) stores 50.
     */
    public void setLevel(int v) { this.entityData.set(LEVEL, Math.max(1, Math.min(50, v))); }

    public int getXp() { return this.entityData.get(XP); }
    /**
     * XP cannot go negative.
     */
    public void setXp(int v) { this.entityData.set(XP, Math.max(0, v)); }

    /** xp needed to complete this level (and advance to the next). */
    public int getXpForNextLevel() { return HelperLeveling.getXpForNextLevel(this.getLevel()); }

    /** Updates the Helper's native Minecraft attributes based on its current level. */
    public void applyLevelAttributes() {
        // Sets base values only, so modifiers such as the owner's health bonus still stack on top.
        // The remaining stats are applied after these bases, and refreshDimensions makes the
        // hitbox follow the new SCALE.
        int lvl = this.getLevel();
        float targetMaxHp = HelperLeveling.getMaxHealth(lvl);
        float targetScale = HelperLeveling.getScale(lvl);
        float targetAttack = HelperLeveling.getAttackDamage(lvl);

        AttributeInstance maxHpAttr = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHpAttr != null) {
            maxHpAttr.setBaseValue(targetMaxHp);
        }

        AttributeInstance scaleAttr = this.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.setBaseValue(targetScale);
        }

        AttributeInstance attackAttr = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackAttr != null) {
            attackAttr.setBaseValue(targetAttack);
        }

        // apply the remaining stats
        HelperStats.apply(this);

        this.refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        // Clients recompute the size whenever the synced level changes, keeping the hitbox in step
        // with level-based scale.
        super.onSyncedDataUpdated(key);
        if (LEVEL.equals(key)) {
            this.refreshDimensions();
        }
    }

    public HelperVariant getVariant() {
        // A stored ASTRAL id always reads back as GAIA; the synced id itself is not changed.
        HelperVariant v = HelperVariant.byId(this.entityData.get(VARIANT));
        return v == HelperVariant.ASTRAL ? HelperVariant.GAIA : v;
    }

    public void setVariant(HelperVariant v) {
        // Stores the id, then on the server reapplies the level attributes and the remaining
        // stats.
        this.entityData.set(VARIANT, v.id);
        if (!this.level().isClientSide) applyLevelAttributes();
    }

    // identity & friendliness

    /** Display name: the custom name if set, otherwise the configured name. */
    @Override
    public Component getName() {
        // A custom name wins; otherwise the configured name is shown.
        if (this.hasCustomName()) return super.getName();
        return Component.literal(HelperConfig.name());
    }

    public boolean isOwner(LivingEntity living) {
        UUID owner = getOwnerId();
        // Safe on both sides: an unowned Helper or a null entity is never the owner.
        return owner != null && living != null && owner.equals(living.getUUID());
    }

    private boolean isOwnerDamage(DamageSource source) {
        if (source == null) return false;
        // getEntity is the responsible attacker, so an arrow shot by the owner matches here; the
        // direct-entity check covers a source whose direct entity is the owner itself.
        if (source.getEntity() instanceof LivingEntity directEntity && isOwner(directEntity)) return true;
        if (source.getDirectEntity() instanceof LivingEntity projectileEntity && isOwner(projectileEntity)) return true;
        return false;
    }
}
