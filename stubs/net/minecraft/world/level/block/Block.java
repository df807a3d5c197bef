// Stand-in for Minecraft's Block (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    public final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, 0);
    }

    public BlockState defaultBlockState() { return defaultState; }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + key.getNamespace() + "." + key.getPath();
    }

    public MutableComponent getName() {
        return displayName(BuiltInRegistries.BLOCK.getKey(this), getDescriptionId());
    }

    // Only the mod brings a language file here, so names without a translation (the game's, the
    // other mods') are spelled out from the id ("iron_ore" -> "Iron Ore").
    public static MutableComponent displayName(ResourceLocation key, String descriptionId) {
        if (!Language.getInstance().getOrDefault(descriptionId).equals(descriptionId)) return Component.translatable(descriptionId);
        StringBuilder sb = new StringBuilder();
        for (String word : key.getPath().split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return state.getBlock().drops(state, level.random);
    }

    // As in the game, the tool does not decide whether a broken block drops (only silk touch and
    // fortune would, and neither exists here).
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        return getDrops(state, level, pos, blockEntity);
    }

    // Drops the stack as an item entity at the block's centre.
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike the game, the item gets no random offset or motion.
        if (stack.isEmpty() || level.isClientSide) return;
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    protected List<ItemStack> drops(BlockState state, RandomSource random) {
        // Drops come from the properties, not the game's loot tables: the set drop or the block's
        // own item, in a count from dropMin to dropMax inclusive.
        Item item = (properties.drop != null ? properties.drop.get() : this).asItem();
        if (item == Items.AIR) return List.of();
        int count = properties.dropMin + random.nextInt(properties.dropMax - properties.dropMin + 1);
        return List.of(new ItemStack(item, count));
    }

    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    // Called by Level.setBlock after the state is in place.
    public void onPlace(BlockState state, Level level, BlockPos pos) {}

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return !properties.needsSupport || level.getBlockState(pos.below()).blocksMotion();
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    // What a block is made of: hardness, collision, the tool that mines it, tags and drops.
    public static class Properties {
        public float hardness;
        public boolean solid = true;
        public boolean opaque = true;
        public boolean replaceable;
        public boolean air;
        public boolean needsSupport;
        // "pickaxe", "axe", "shovel" or "hoe"; tier >= 0 means drops need that tool of at least this tier.
        public String tool;
        public int tier = -1;
        public SoundType sound = SoundType.STONE;
        public FluidState fluid = FluidState.EMPTY;
        public final Set<TagKey<Block>> tags = new HashSet<>();
        /**
         * Set here rather than by a loot table as in the game; null means the block drops itself.
         */
        Supplier<ItemLike> drop;
        int dropMin = 1;
        int dropMax = 1;

        public static Properties of() { return new Properties(); }

        public Properties strength(float hardness) { this.hardness = hardness; return this; }
        public Properties noCollision() { solid = false; opaque = false; return this; }
        public Properties noOcclusion() { opaque = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; sound = SoundType.EMPTY; return noCollision().replaceable(); }
        public Properties needsSupport() { needsSupport = true; return noCollision(); }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
        public Properties tool(String tool, int tier) { this.tool = tool; this.tier = tier; return this; }
        public Properties liquid(Fluid fluid) { this.fluid = new FluidState(fluid); strength(100f); return noCollision().replaceable(); }

        @SafeVarargs
        public final Properties tag(TagKey<Block>... tags) { this.tags.addAll(List.of(tags)); return this; }

        public Properties drops(Supplier<ItemLike> drop, int min, int max) {
            this.drop = drop;
            dropMin = min;
            dropMax = max;
            return this;
        }
    }
}
