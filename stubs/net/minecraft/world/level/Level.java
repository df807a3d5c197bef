// Stand-in for Minecraft's Level: flat ground plus changed blocks, block entities, entities and time (the game cannot be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    // Set by the game to hear sounds (it prints those played near the player).
    public static SoundSink soundSink;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome;
    // Positions whose block differs from the flat ground; a client level shares its server level's map.
    public final Map<BlockPos, BlockState> blocks;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime = 1000;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, Map<BlockPos, BlockState> blocks) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.blocks = blocks;
        String biomeId = dimension.equals(NETHER) ? "nether_wastes" : dimension.equals(END) ? "the_end" : "plains";
        biome = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(biomeId)), new Biome());
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }

    @Nullable
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    // ---- blocks

    // The flat ground: overworld bedrock at -64, stone below 60, dirt 60-62, grass at 63;
    // nether bedrock at 0 and netherrack to 63; the end stone to 63; air above.
    protected BlockState ground(int y) {
        Block block;
        if (dimension.equals(NETHER)) block = y == 0 ? Blocks.BEDROCK : y > 0 && y < 64 ? Blocks.NETHERRACK : Blocks.AIR;
        else if (dimension.equals(END)) block = y > 0 && y < 64 ? Blocks.END_STONE : Blocks.AIR;
        else if (y == -64) block = Blocks.BEDROCK;
        else block = y < -64 || y > 63 ? Blocks.AIR : y < 60 ? Blocks.STONE : y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK;
        return block.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : ground(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Every position counts as loaded, whereas the game answers per loaded chunk.
     */
    public boolean isLoaded(BlockPos pos) { return true; }

    // Replaces the block; a new kind of block gets its block entity (chest, furnace) and its onPlace.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here: no neighbour updates or client sync happen, unlike the game.
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                blockEntities.put(pos, blockEntity);
            }
            state.getBlock().onPlace(state, this, pos);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Always leaves air, whereas the game leaves the fluid's own block where a fluid was.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    // Breaks the block; with drop, its drops and any container contents fall as item entities.
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        // No break sound or effect plays here, unlike the game, and container contents drop only
        // through this method, not when setBlock replaces the block.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel server) {
            BlockEntity blockEntity = getBlockEntity(pos);
            for (ItemStack stack : Block.getDrops(state, server, pos, blockEntity, breaker, ItemStack.EMPTY)) Block.popResource(this, pos, stack);
            if (blockEntity instanceof Container container) {
                for (int i = 0; i < container.getContainerSize(); i++) Block.popResource(this, pos, container.getItem(i));
            }
        }
        return removeBlock(pos, false);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    // True when nothing solid or liquid is at or above the position.
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY(); y < 320; y++) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    // Sky light only (no block light here), darkened at night.
    public int getMaxLocalRawBrightness(BlockPos pos) { return canSeeSky(pos) ? (isNight() ? 4 : 15) : 0; }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Only full blocks are tested here; the entity argument, other entities and the world
        // border are ignored, unlike the game.
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
                }
            }
        }
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // Steps along the ray in 1/20 block steps; the first full block (or fluid, if asked) is the hit.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int steps = (int) Math.ceil(delta.length() * 20);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale(steps == 0 ? 0 : (double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) continue;
            BlockState state = getBlockState(pos);
            boolean hit = context.block != ClipContext.Block.FALLDAMAGE_RESETTING && state.blocksMotion()
                    || context.fluid != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
            if (hit) {
                Direction face = Direction.UP;
                for (Direction d : Direction.values()) if (pos.relative(d).equals(last)) face = d;
                return new BlockHitResult(at, face, pos, false);
            }
            last = pos;
        }
        Vec3 to = context.getTo();
        return new BlockHitResult(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z), true);
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    public List<Entity> getAllEntities() { return Collections.unmodifiableList(entities); }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id && !entity.isRemoved()) return entity;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isRemoved() || !type.isInstance(entity) || !entity.getBoundingBox().intersects(area)) continue;
            T t = type.cast(entity);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    // Ticks every entity (ones added meanwhile tick too), then drops the removed ones.
    public void tickEntities() {
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            if (!entity.isRemoved()) entity.tick();
        }
        entities.removeIf(entity -> {
            if (!entity.isRemoved()) return false;
            entity.onRemovedFromLevel();
            return true;
        });
    }

    // ---- time and weather

    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public long getGameTime() { return gameTime; }
    public void setDayTime(long time) { dayTime = time; }

    // Night runs from 13000 to 23000 of each 24000-tick day.
    public boolean isNight() {
        // The same window applies in every dimension here, unlike the game, where fixed-time
        // dimensions such as the Nether report neither day nor night.
        long t = dayTime % 24000;
        return t >= 13000 && t < 23000;
    }

    public boolean isDay() { return !isNight(); }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    /**
     * Biome precipitation is not consulted, so with raining set the Nether and End report rain
     * too, unlike the game.
     */
    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }

    // ---- sounds and particles

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (soundSink != null) soundSink.play(this, except, x, y, z, sound, source, volume, pitch);
    }

    // Nothing draws particles here.
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public interface SoundSink {
        void play(Level level, @Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch);
    }
}
