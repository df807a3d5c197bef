// Stand-in for Minecraft's Entity (the game cannot be had here).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

// Position, motion with block collision (whole-cube blocks), rotation, synched data, fire,
// persistent data, attachments and save/load. Level.tick() calls tick() on each entity.
public abstract class Entity implements SyncedDataHolder {
    private static int nextId;
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float bbWidth, bbHeight, eyeHeight;
    private boolean onGround;
    public boolean horizontalCollision;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;
    private boolean addedToLevel;
    private Component customName;
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bbWidth = type.getWidth();
        this.bbHeight = type.getHeight();
        this.eyeHeight = type.getEyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /**
     * Does nothing in this stub; the game's Entity runs refreshDimensions here when the pose key
     * changes.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // identity

    public int getId() {
        return id;
    }

    // A client copy takes its server entity's id, as entity tracking does.
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        // Every entity shares one static DamageSources here, while the game's Entity takes it from
        // its level's damageSources().
        return DAMAGE_SOURCES;
    }

    // names

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    // Nothing here forces a name tag to show.
    public boolean shouldShowName() {
        // Always false here; the game returns isCustomNameVisible(), which this stub does not
        // track.
        return false;
    }

    // position and rotation

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getY(double heightScale) {
        return y + bbHeight * heightScale;
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored, so the eye position never blends the previous and current tick
        // as the game's version does.
        return getEyePosition();
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    // Turns (yaw, pitch and head) to face a point from the given anchor.
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) -Math.toDegrees(Math.atan2(dy, horizontal))));
        setYRot(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here, so the vector always uses the current rotation rather than
        // one blended with xRotO and yRotO as in the game.
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cosYaw = Mth.cos(yaw), sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch), sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // size

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return bbWidth;
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public float getScale() {
        return 1.0F;
    }

    // Re-reads the type's size times the current scale (the SCALE attribute for living entities).
    public void refreshDimensions() {
        float scale = getScale();
        bbWidth = type.getWidth() * scale;
        bbHeight = type.getHeight() * scale;
        eyeHeight = type.getEyeHeight() * scale;
        setPos(x, y, z);
    }

    // motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    // Moves by the vector, stopping at solid blocks and stepping up to maxUpStep() onto them.
    public void move(Vec3 motion) {
        Vec3 done = collide(motion);
        setPos(x + done.x, y + done.y, z + done.z);
        horizontalCollision = done.x != motion.x || done.z != motion.z;
        boolean verticalCollision = done.y != motion.y;
        onGround = verticalCollision && motion.y < 0;
        deltaMovement = new Vec3(done.x != motion.x ? 0 : deltaMovement.x,
                verticalCollision ? 0 : deltaMovement.y, done.z != motion.z ? 0 : deltaMovement.z);
        if (onGround) {
            if (fallDistance > 0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            fallDistance = 0;
        } else if (done.y < 0) {
            fallDistance -= (float) done.y;
        }
    }

    private Vec3 collide(Vec3 d) {
        AABB box = getBoundingBox();
        double dy = clip(box, 1, d.y);
        Vec3 flat = collideFlat(box.move(0, dy, 0), d.x, d.z);
        float step = maxUpStep();
        boolean blocked = flat.x != d.x || flat.z != d.z;
        boolean grounded = onGround || (d.y < 0 && dy != d.y);
        if (blocked && grounded && step > 0) {
            double up = clip(box, 1, step);
            Vec3 stepped = collideFlat(box.move(0, up, 0), d.x, d.z);
            if (stepped.horizontalDistanceSqr() > flat.horizontalDistanceSqr()) {
                double down = clip(box.move(stepped.x, up, stepped.z), 1, -up);
                return new Vec3(stepped.x, up + down, stepped.z);
            }
        }
        return new Vec3(flat.x, dy, flat.z);
    }

    private Vec3 collideFlat(AABB box, double dx, double dz) {
        dx = clip(box, 0, dx);
        dz = clip(box.move(dx, 0, 0), 2, dz);
        return new Vec3(dx, 0, dz);
    }

    // How far the box can move along one axis (0 x, 1 y, 2 z): in half-block steps, and on a hit
    // up to the face of the block it ran into.
    private double clip(AABB box, int axis, double d) {
        if (d == 0) return 0;
        int steps = (int) Math.ceil(Math.abs(d) / 0.5);
        double step = d / steps;
        double done = 0;
        for (int i = 0; i < steps; i++) {
            if (!level.noCollision(this, shift(box, axis, done + step))) {
                AABB at = shift(box, axis, done);
                double lo = axis == 0 ? at.minX : axis == 1 ? at.minY : at.minZ;
                double hi = axis == 0 ? at.maxX : axis == 1 ? at.maxY : at.maxZ;
                double snap = step > 0 ? Math.floor(hi + step) - hi : Math.floor(lo + step) + 1 - lo;
                if (snap * step > 1.0E-7 && level.noCollision(this, shift(box, axis, done + snap))) done += snap;
                return done;
            }
            done += step;
        }
        return d;
    }

    private static AABB shift(AABB box, int axis, double v) {
        return box.move(axis == 0 ? v : 0, axis == 1 ? v : 0, axis == 2 ? v : 0);
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ticking

    public void tick() {
        baseTick();
    }

    /**
     * Only the fire countdown and the below-world check run here; the game's baseTick also updates
     * fluid contact, freezing and portals, and burns a fire-immune entity down by 4 ticks per tick
     * rather than 1.
     */
    public void baseTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) {
            if (!fireImmune() && remainingFireTicks % 20 == 0 && !level.isClientSide) hurt(damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        // The limit is fixed at -128 here; the game uses the level's minimum build height minus
        // 64, which is -128 only when the floor is at -64.
        if (y < -128.0 && !level.isClientSide) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        // Only records the reason here; the game's remove also notifies the level's entity
        // callback and drops passengers and vehicle.
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // The level calls these when the entity joins or leaves its entity list.
    public void onAddedToLevel() {
        addedToLevel = true;
    }

    public void onRemovedFromLevel() {
        addedToLevel = false;
    }

    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    // Right-click by a player; mobs pass it to mobInteract.
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void handleEntityEvent(byte id) {
    }

    // fire, frost, fluids

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isInWater() {
        // Only the fluid in the block at the feet is read, and any fluid but lava counts as water;
        // the game tracks water touching anywhere in the bounding box.
        return !level.getFluidState(blockPosition()).isEmpty() && !isInLava();
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition()).getType() == Fluids.LAVA;
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid);
    }

    public boolean isUnderWater() {
        // Any fluid at eye level counts here, lava included; the game's version needs the eyes to
        // be in water.
        return !level.getFluidState(BlockPos.containing(x, getEyeY(), z)).isEmpty();
    }

    public boolean isInWaterRainOrBubble() {
        return isInWater() || level.isRainingAt(blockPosition());
    }

    // True when a solid block fills the space at the eyes.
    public boolean isInWall() {
        BlockPos eyes = BlockPos.containing(x, getEyeY(), z);
        return level.getBlockState(eyes).blocksMotion();
    }

    // state flags

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        // Always false here; the game reads an invisible flag kept in synched data and set by
        // setInvisible.
        return false;
    }

    // sound and drops

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // data

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // NeoForge data attachments: made from the type's default on first use.
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    public <T> void setData(Supplier<AttachmentType<T>> type, T value) {
        attachments.put(type.get(), value);
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return attachments.containsKey(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return (T) attachments.remove(type.get());
    }

    // Serializable attachments are saved under their registry id.
    @SuppressWarnings("unchecked")
    private void saveAttachments(CompoundTag tag) {
        Registry<AttachmentType<?>> registry = BuiltInRegistries.byKey(NeoForgeRegistries.ATTACHMENT_TYPES);
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> {
            if (type.isSerializable()) {
                saved.put(registry.getKey(type).toString(),
                        ((INBTSerializable<CompoundTag>) value).serializeNBT(level.registryAccess()));
            }
        });
        if (!saved.isEmpty()) tag.put("neoforge:attachments", saved);
    }

    @SuppressWarnings("unchecked")
    private void loadAttachments(CompoundTag tag) {
        Registry<AttachmentType<?>> registry = BuiltInRegistries.byKey(NeoForgeRegistries.ATTACHMENT_TYPES);
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = registry.get(ResourceLocation.tryParse(key));
            if (type != null && type.isSerializable()) {
                ((INBTSerializable<CompoundTag>) getData(type)).deserializeNBT(level.registryAccess(), saved.getCompound(key));
            }
        }
    }

    /**
     * Position and rotation are written as single PosX/PosY/PosZ, Yaw and Pitch values, motion is
     * not saved, and the name is stored as plain text; the game writes Pos, Motion and Rotation
     * lists and a JSON text component, so these tags don't match real saves and name styling is
     * lost.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("PosX", x);
        tag.putDouble("PosY", y);
        tag.putDouble("PosZ", z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        saveAttachments(tag);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("PosX")) moveTo(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"),
                tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        loadAttachments(tag);
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
