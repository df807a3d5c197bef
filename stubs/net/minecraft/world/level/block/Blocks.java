// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its jobs touch (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers a subset of the vanilla blocks with hardness, tool and tier, sound, tags and drops all
 * fixed in code, where the game reads drops from loot tables and block tags and mining tools from
 * data packs.
 */
public class Blocks {
    // The game has this block tag too; the mod only reads its item twin, ItemTags.PLANKS.
    private static final TagKey<Block> PLANKS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("planks"));

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(stone(1.5f, 0).tag(BlockTags.BASE_STONE_OVERWORLD).drops(() -> Items.COBBLESTONE, 1, 1)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2f, 0)));
    public static final Block DEEPSLATE = register("deepslate", new Block(stone(3f, 0).tag(BlockTags.BASE_STONE_OVERWORLD).drops(() -> Items.COBBLED_DEEPSLATE, 1, 1)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(stone(3.5f, 0)));
    public static final Block DIRT = register("dirt", new Block(soil(0.5f, SoundType.GRAVEL)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(soil(0.6f, SoundType.GRASS).drops(() -> Items.DIRT, 1, 1)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1f)));
    /**
     * Gravel and sand are plain Block instances here, not vanilla's falling-block class.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6f).tool("shovel", -1).sound(SoundType.GRAVEL)) {
        // One in ten gravel blocks gives flint instead.
        @Override
        protected List<ItemStack> drops(BlockState state, RandomSource random) {
            return List.of(new ItemStack(random.nextFloat() < 0.1f ? Items.FLINT : Items.GRAVEL));
        }
    });
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5f).tool("shovel", -1).sound(SoundType.SAND).tag(BlockTags.SAND)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(0.6f).tool("shovel", -1).sound(SoundType.GRAVEL).drops(() -> Items.CLAY_BALL, 4, 4)));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5f).tool("pickaxe", -1).sound(SoundType.GLASS).noOcclusion().tag(BlockTags.ICE).drops(() -> Items.AIR, 1, 1)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion().drops(() -> Items.AIR, 1, 1)));
    public static final Block OBSIDIAN = register("obsidian", new Block(stone(50f, 3)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(stone(50f, 3)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(stone(30f, 3).sound(SoundType.METAL)));
    public static final Block NETHERRACK = register("netherrack", new Block(stone(0.4f, 0)));
    public static final Block END_STONE = register("end_stone", new Block(stone(3f, 0)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5f, 0)));
    /**
     * Water and lava are plain blocks that carry a fluid, where vanilla uses LiquidBlock.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid(Fluids.WATER)));
    public static final Block LAVA = register("lava", new Block(Properties.of().liquid(Fluids.LAVA)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().noCollision().replaceable()));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().strength(-1f).noCollision().sound(SoundType.GLASS)));
    public static final Block TORCH = register("torch", new Block(Properties.of().needsSupport().sound(SoundType.WOOD)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollision().replaceable().sound(SoundType.GRASS)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood(2.5f)));
    public static final Block CHEST = register("chest", new Block(wood(2.5f).noOcclusion()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
    });
    /**
     * The barrel reuses ChestBlockEntity, where vanilla has its own BarrelBlockEntity, also with
     * 27 slots.
     */
    public static final Block BARREL = register("barrel", new Block(wood(2.5f)) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
    });
    public static final Block FURNACE = register("furnace", new Block(stone(3.5f, 0)) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }
    });
    public static final Block RED_BED = register("red_bed", new BedBlock(Properties.of().strength(0.2f).noOcclusion().sound(SoundType.WOOD)));
    /**
     * Leaves always drop nothing, where vanilla sometimes drops saplings or sticks.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2f).noOcclusion().sound(SoundType.GRASS).tag(BlockTags.LEAVES).drops(() -> Items.AIR, 1, 1)));
    public static final Block WHEAT = register("wheat", new CropBlock(crop().drops(() -> Items.WHEAT, 1, 1), 7, () -> Items.WHEAT_SEEDS));
    public static final Block CARROTS = register("carrots", new CropBlock(crop().drops(() -> Items.CARROT, 2, 5), 7, () -> Items.CARROT));
    public static final Block POTATOES = register("potatoes", new CropBlock(crop().drops(() -> Items.POTATO, 2, 5), 7, () -> Items.POTATO));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(crop().drops(() -> Items.BEETROOT, 1, 1), 3, () -> Items.BEETROOT_SEEDS));
    public static final Block COAL_ORE = ore("coal_ore", 0, false, 1, 1);
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", 0, true, 1, 1);
    public static final Block IRON_ORE = ore("iron_ore", 1, false, 1, 1);
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", 1, true, 1, 1);
    public static final Block COPPER_ORE = ore("copper_ore", 1, false, 2, 5);
    public static final Block DEEPSLATE_COPPER_ORE = ore("deepslate_copper_ore", 1, true, 2, 5);
    public static final Block GOLD_ORE = ore("gold_ore", 2, false, 1, 1);
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore", 2, true, 1, 1);
    public static final Block REDSTONE_ORE = ore("redstone_ore", 2, false, 4, 5);
    public static final Block DEEPSLATE_REDSTONE_ORE = ore("deepslate_redstone_ore", 2, true, 4, 5);
    public static final Block LAPIS_ORE = ore("lapis_ore", 1, false, 4, 9);
    public static final Block DEEPSLATE_LAPIS_ORE = ore("deepslate_lapis_ore", 1, true, 4, 9);
    public static final Block DIAMOND_ORE = ore("diamond_ore", 2, false, 1, 1);
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", 2, true, 1, 1);
    public static final Block EMERALD_ORE = ore("emerald_ore", 2, false, 1, 1);
    public static final Block NETHER_GOLD_ORE = ore("nether_gold_ore", 0, false, 2, 6);
    public static final Block NETHER_QUARTZ_ORE = ore("nether_quartz_ore", 0, false, 1, 1);

    static {
        // Only these eight wood kinds get logs and planks, without vanilla's bamboo, crimson and
        // warped sets.
        for (String wood : new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry", "mangrove"}) {
            register(wood + "_log", new Block(wood(2f).tag(BlockTags.LOGS)));
            register(wood + "_planks", new Block(wood(2f).tag(PLANKS)));
        }
    }

    private static Properties stone(float hardness, int tier) {
        return Properties.of().strength(hardness).tool("pickaxe", tier);
    }

    private static Properties soil(float hardness, SoundType sound) {
        return Properties.of().strength(hardness).tool("shovel", -1).sound(sound).tag(BlockTags.DIRT);
    }

    private static Properties wood(float hardness) {
        return Properties.of().strength(hardness).tool("axe", -1).sound(SoundType.WOOD);
    }

    private static Properties crop() {
        return Properties.of().needsSupport().sound(SoundType.GRASS).tag(BlockTags.CROPS);
    }

    // Ores drop their raw item (coal_ore -> coal, iron_ore -> raw_iron, ...), looked up by id.
    private static Block ore(String id, int tier, boolean deep, int min, int max) {
        String base = id.replace("deepslate_", "").replace("nether_", "").replace("_ore", "");
        String drop = switch (base) {
            case "iron", "copper" -> "raw_" + base;
            case "gold" -> id.startsWith("nether_") ? "gold_nugget" : "raw_gold";
            case "lapis" -> "lapis_lazuli";
            default -> base;
        };
        Properties props = stone(deep ? 4.5f : 3f, tier)
                .drops(() -> BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(drop)), min, max);
        return register(id, new Block(props));
    }

    private static Block register(String id, Block block) {
        for (TagKey<Block> tag : block.properties.tags) tag.bind(block);
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
    }
}
