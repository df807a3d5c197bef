// Stand-in for Minecraft's LivingEntity (the game cannot be had here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

// Health (synched), attributes with equipment modifiers, damage with armor, death with the
// LivingDeathEvent and loot, effects, equipment, item use, swinging, and walking physics.
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final ResourceLocation SPRINTING_MODIFIER = ResourceLocation.withDefaultNamespace("sprinting");

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    // What was worn last tick, so item attribute modifiers follow equipment changes.
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    public float yHeadRot, yHeadRotO;
    public float yBodyRot, yBodyRotO;
    public int hurtTime, deathTime;
    public float xxa, yya, zza;
    protected boolean jumping;
    private float speed;
    protected boolean dead;
    protected float lastHurt;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemTicks;
    private float appliedScale = 1.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.entityData.set(DATA_HEALTH_ID, (float) getAttributeValue(Attributes.MAX_HEALTH));
        this.appliedScale = getScale();
        refreshDimensions();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    /**
     * Registers fewer attributes than Minecraft, which also adds gravity, jump strength and safe
     * fall distance; the fixed numbers in jumpFromGround, travel and causeFallDamage replace what
     * Minecraft reads from those.
     */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    @Override
    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        speed.removeModifier(SPRINTING_MODIFIER);
        if (sprinting) {
            speed.addTransientModifier(new AttributeModifier(SPRINTING_MODIFIER, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // health

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        float health = getHealth();
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isInvertedHealAndHarm() {
        return getType().is(EntityTypeTags.UNDEAD);
    }

    // damage

    public boolean isInvulnerableTo(DamageSource source) {
        // Only removal makes the entity invulnerable here; Minecraft also honours the invulnerable
        // flag, creative players and fire immunity against fire.
        return isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            hurtCurrentlyUsedShield(amount);
            amount = 0.0F;
            blocked = true;
        }
        // Only GENERIC_KILL skips the hit cooldown in this stub; Minecraft uses the
        // BYPASSES_COOLDOWN damage tag.
        if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
            // Still inside the cooldown of an earlier hit: only the part above that hit counts.
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        Entity direct = source.getDirectEntity();
        if (!blocked && direct != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        }
        if (isDeadOrDying()) die(source);
        return !blocked;
    }

    /**
     * Unlike Minecraft, absorption hearts are not used up first and no damage events are posted.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        if (amount != 0.0F) setHealth(getHealth() - amount);
    }

    // The game's armor formula: armor soaks up to 80% of a hit, less for big hits, toughness helps.
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        hurtArmor(source, amount);
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - effective / 25.0F);
    }

    /**
     * Ignores protection enchantments and the BYPASSES_RESISTANCE tag, which Minecraft applies;
     * here only falling out of the world skips Resistance.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            amount *= Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        }
        return amount;
    }

    protected void hurtArmor(DamageSource source, float amount) {
    }

    protected void hurtHelmet(DamageSource source, float amount) {
    }

    protected void hurtCurrentlyUsedShield(float amount) {
    }

    // Armor in the given slots loses max(1, amount / 4) durability.
    protected void doHurtEquipment(DamageSource source, float amount, EquipmentSlot... slots) {
        if (amount <= 0.0F || !(level() instanceof ServerLevel sl)) return;
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isDamageableItem()) stack.hurtAndBreak(wear, sl, this, item -> setItemSlot(slot, ItemStack.EMPTY));
        }
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.canPerformAction(ItemAbilities.SHIELD_BLOCK) && useItemTicks >= 5;
    }

    // A raised shield stops hits coming from in front.
    public boolean isDamageSourceBlocked(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct == null || !isBlocking() || source.is(DamageTypeTags.BYPASSES_ARMOR)) return false;
        Vec3 toSource = direct.position().subtract(position());
        Vec3 flat = new Vec3(toSource.x, 0.0, toSource.z).normalize();
        return flat.dot(getViewVector(1.0F)) > 0.0;
    }

    /**
     * Posts no knockback event, unlike NeoForge, whose listeners can change or cancel it.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    protected float getKnockback(Entity target, DamageSource source) {
        AttributeInstance knockback = getAttribute(Attributes.ATTACK_KNOCKBACK);
        return knockback == null ? 0.0F : (float) knockback.getValue();
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Fixed 3-block threshold with no Jump Boost reduction; Minecraft reads the safe fall
        // distance and fall damage multiplier attributes, and NeoForge posts a fall event first.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    // Posts LivingDeathEvent; unless a listener cancels it, the entity dies and drops its loot.
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Only marks the entity dead and drops loot; Minecraft also credits the killer, broadcasts
        // the death and drops experience.
        dead = true;
        if (!level().isClientSide) dropAllDeathLoot(source);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        dropFromLootTable(source);
        dropEquipment();
    }

    /**
     * Empty, so no loot table is rolled, unlike Minecraft, which drops the entity type's loot.
     */
    protected void dropFromLootTable(DamageSource source) {
    }

    protected void dropEquipment() {
    }

    // Dead entities lie for 20 ticks, then are removed.
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide) remove(RemovalReason.KILLED);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
        lastHurtMobTimestamp = tickCount;
    }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return isAlive() && !isSpectator();
    }

    public boolean canBeSeenByAnyone() {
        return isAlive() && !isSpectator();
    }

    // Straight line from eye to eye with no motion-blocking block on it.
    public boolean hasLineOfSight(Entity other) {
        // Samples every 0.2 blocks with no range limit; Minecraft ray-traces block collision
        // shapes and gives false beyond 128 blocks.
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        int steps = (int) Math.ceil(from.distanceTo(to) / 0.2);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(to.subtract(from).scale((double) i / steps));
            if (level().getBlockState(BlockPos.containing(p.x, p.y, p.z)).blocksMotion()) return false;
        }
        return true;
    }

    // Moves to the first standing spot at or below (x, y, z) that is free and dry; false if none.
    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport) {
        // The bottom is a fixed -64 rather than the level's minimum build height.
        BlockPos pos = BlockPos.containing(x, y, z);
        while (pos.getY() > -64 && !level().getBlockState(pos.below()).blocksMotion()) pos = pos.below();
        AABB box = getBoundingBox().move(x - getX(), pos.getY() - getY(), z - getZ());
        if (pos.getY() <= -64 || !level().noCollision(this, box) || !level().getFluidState(pos).isEmpty()) return false;
        teleportTo(x, pos.getY(), z);
        return true;
    }

    // Nothing sleeps in the stand-in game.
    public boolean isSleeping() {
        return false;
    }

    // effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Posts no effect events and skips canBeAffected, so any effect is accepted, unlike
        // Minecraft.
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            current = new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier(),
                    effect.isAmbient(), effect.isVisible(), effect.showIcon());
            activeEffects.put(effect.getEffect(), current);
        } else if (!current.update(effect)) {
            return false;
        }
        effect.getEffect().value().addAttributeModifiers(this, current.getAmplifier());
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) effect.value().removeAttributeModifiers(this);
        return removed != null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    private void tickEffects() {
        for (MobEffectInstance effect : new ArrayList<>(activeEffects.values())) {
            if (!effect.tick(this) && activeEffects.get(effect.getEffect()) == effect) removeEffect(effect.getEffect());
        }
    }

    // equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        EquipmentSlot slot = stack.getEquipmentSlot();
        return slot != null ? slot : EquipmentSlot.MAINHAND;
    }

    // Moves the attribute modifiers of changed equipment off the old item and onto the new one.
    private void detectEquipmentUpdates() {
        // Posts no equipment change event, unlike NeoForge.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) continue;
            for (ItemAttributeModifiers.Entry e : before.getAttributeModifiers().modifiers()) {
                AttributeInstance instance = e.slot().test(slot) ? getAttribute(e.attribute()) : null;
                if (instance != null) instance.removeModifier(e.modifier().id());
            }
            for (ItemAttributeModifiers.Entry e : now.getAttributeModifiers().modifiers()) {
                AttributeInstance instance = e.slot().test(slot) ? getAttribute(e.attribute()) : null;
                if (instance != null) instance.addOrUpdateTransientModifier(e.modifier());
            }
            lastEquipment.put(slot, now.copy());
        }
    }

    // item use (shields, bows, crossbows)

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // Use ticks count up without limit; the item's use duration and its per-tick, finish and
        // release callbacks, which Minecraft calls, are never called here.
        useItem = stack;
        usedHand = hand;
        useItemTicks = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemTicks = 0;
    }

    // swinging

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // updateSelf is ignored and no swing animation is sent; the swing always lasts 6 ticks,
        // where Minecraft changes it for Haste and Mining Fatigue.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    // ticking

    @Override
    public void baseTick() {
        // No drowning, suffocation inside blocks or world border damage happens here, unlike
        // Minecraft.
        super.baseTick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        if (!level().isClientSide) {
            tickEffects();
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void tick() {
        // Limb swing follows the horizontal distance of the last move (from xo before it is reset).
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
        super.tick();
        if (isRemoved()) return;
        if (isUsingItem()) {
            if (getItemInHand(usedHand) != useItem) stopUsingItem();
            else useItemTicks++;
        }
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        if (!level().isClientSide) detectEquipmentUpdates();
        if (getScale() != appliedScale) {
            appliedScale = getScale();
            refreshDimensions();
        }
        aiStep();
    }

    // Everything here is right-handed.
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    public void aiStep() {
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (!level().isClientSide) {
            serverAiStep();
        }
        if (level().isClientSide) return;
        // No 10-tick delay between jumps and no pushing of nearby entities, unlike Minecraft.
        if (jumping) {
            if (isInWater() || isInLava()) push(0.0, 0.04, 0.0);
            else if (onGround()) jumpFromGround();
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
    }

    public void jumpFromGround() {
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        // Jump power is fixed at 0.42 plus Jump Boost; Minecraft reads jump strength and the
        // block's jump factor and adds a forward boost when sprinting.
        double power = 0.42 + (jump == null ? 0.0 : 0.1 * (jump.getAmplifier() + 1));
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, power, motion.z);
    }

    // Walks toward the input direction (strafe, up, forward; rotated by yaw) at getSpeed()
    // blocks per tick, easing in by ground or air friction, with gravity and drag.
    public void travel(Vec3 input) {
        Vec3 move = new Vec3(input.x, 0.0, input.z);
        if (move.lengthSqr() > 1.0) move = move.normalize();
        float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD), cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        double wishX = (move.x * cos - move.z * sin) * speed;
        double wishZ = (move.z * cos + move.x * sin) * speed;
        boolean fluid = isInWater() || isInLava();
        // Ground friction ignores the block underfoot (ice, slime), and acceleration is a simple
        // blend rather than Minecraft's friction-cubed formula; there is no ladder climbing.
        double friction = fluid ? 0.8 : onGround() ? 0.546 : 0.91;
        double pull = onGround() || fluid ? 1.0 - friction : 0.09;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction + wishX * pull, motion.y, motion.z * friction + wishZ * pull);
        move(getDeltaMovement());
        motion = getDeltaMovement();
        double gravity = fluid ? 0.02 : hasEffect(MobEffects.SLOW_FALLING) && motion.y < 0 ? 0.01 : 0.08;
        if (hasEffect(MobEffects.SLOW_FALLING)) fallDistance = 0;
        setDeltaMovement(motion.x, (motion.y - gravity) * (fluid ? 0.8 : 0.98), motion.z);
        if (move.lengthSqr() > 0 || getDeltaMovement().horizontalDistanceSqr() > 2.5E-7) yBodyRot = getYRot();
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // save

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Active effects, attributes, hurt time and death time are not saved, unlike Minecraft,
        // and equipment uses its own keys rather than ArmorItems and HandItems.
        tag.putFloat("Health", getHealth());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) tag.put("Equipment." + slot.getName(), stack.save(level().registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            String key = "Equipment." + slot.getName();
            if (tag.contains(key)) setItemSlot(slot, ItemStack.parseOptional(level().registryAccess(), tag.getCompound(key)));
        }
        detectEquipmentUpdates();
        // Unclamped: max health may only be restored after this (levels, equipment).
        if (tag.contains("Health")) entityData.set(DATA_HEALTH_ID, tag.getFloat("Health"));
    }
}
