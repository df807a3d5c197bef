// Stand-in for Minecraft's Items: the vanilla items the mod and its jobs use (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * Only the items listed here are registered, so vanilla items such as chainmail armor exist in
 * Minecraft but not here.
 */
public class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item CLAY = block(Blocks.CLAY);
    public static final Item ICE = block(Blocks.ICE);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item CRYING_OBSIDIAN = block(Blocks.CRYING_OBSIDIAN);
    public static final Item ANCIENT_DEBRIS = block(Blocks.ANCIENT_DEBRIS);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item END_STONE = block(Blocks.END_STONE);
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item RED_BED = register("red_bed", new BlockItem(Blocks.RED_BED, new Item.Properties().stacksTo(1)));
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);

    static {
        for (String wood : new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry", "mangrove"}) {
            block(wood + "_log");
            block(wood + "_planks");
        }
        for (String ore : new String[]{"coal", "iron", "copper", "gold", "redstone", "lapis", "diamond"}) {
            block(ore + "_ore");
            block("deepslate_" + ore + "_ore");
        }
        block("emerald_ore");
        block("nether_gold_ore");
        block("nether_quartz_ore");
    }

    public static final Item OAK_PLANKS = get("oak_planks");
    public static final Item SPRUCE_PLANKS = get("spruce_planks");
    public static final Item BIRCH_PLANKS = get("birch_planks");
    public static final Item JUNGLE_PLANKS = get("jungle_planks");
    public static final Item ACACIA_PLANKS = get("acacia_planks");
    public static final Item DARK_OAK_PLANKS = get("dark_oak_planks");
    public static final Item CHERRY_PLANKS = get("cherry_planks");
    public static final Item MANGROVE_PLANKS = get("mangrove_planks");

    public static final Item STICK = item("stick");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item REDSTONE = item("redstone");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item QUARTZ = item("quartz");
    public static final Item NETHERITE_SCRAP = item("netherite_scrap");
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item FLINT = item("flint");
    public static final Item FEATHER = item("feather");
    public static final Item STRING = item("string");
    public static final Item LEATHER = item("leather");
    public static final Item BONE = item("bone");
    public static final Item GUNPOWDER = item("gunpowder");
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ENDER_EYE = item("ender_eye");
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    public static final Item WHEAT = item("wheat");
    public static final Item WHEAT_SEEDS = item("wheat_seeds");
    public static final Item BEETROOT_SEEDS = item("beetroot_seeds");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)) {
        @Override
        public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
            return ability == ItemAbilities.SHIELD_BLOCK;
        }

        @Override
        public EquipmentSlot getEquipmentSlot(ItemStack stack) { return EquipmentSlot.OFFHAND; }
    });
    public static final Item ARROW = item("arrow");
    public static final Item SPECTRAL_ARROW = item("spectral_arrow");
    public static final Item TIPPED_ARROW = item("tipped_arrow");
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)
            .attributes(TieredItem.createAttributes(Tiers.WOOD, 8f, -2.9f))));
    public static final Item MACE = register("mace", new MaceItem(new Item.Properties().durability(500)
            .attributes(TieredItem.createAttributes(Tiers.WOOD, 5f, -3.4f))));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));

    public static final Item APPLE = food("apple", 4, 0.3f);
    public static final Item BREAD = food("bread", 5, 0.6f);
    public static final Item CARROT = food("carrot", 3, 0.6f);
    public static final Item POTATO = food("potato", 1, 0.3f);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 0.6f);
    public static final Item BEETROOT = food("beetroot", 1, 0.6f);
    public static final Item BEEF = food("beef", 3, 0.3f);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 0.8f);
    public static final Item PORKCHOP = food("porkchop", 3, 0.3f);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 0.8f);
    public static final Item CHICKEN = food("chicken", 2, 0.3f);
    public static final Item COOKED_CHICKEN = food("cooked_chicken", 6, 0.6f);
    public static final Item MUTTON = food("mutton", 2, 0.3f);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 6, 0.8f);
    public static final Item COD = food("cod", 2, 0.1f);
    public static final Item COOKED_COD = food("cooked_cod", 5, 0.6f);
    public static final Item SALMON = food("salmon", 2, 0.1f);
    public static final Item COOKED_SALMON = food("cooked_salmon", 6, 0.8f);
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.1f);
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 1.2f);
    public static final Item ENCHANTED_GOLDEN_APPLE = food("enchanted_golden_apple", 4, 1.2f);

    static {
        String[] names = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
        Tiers[] tiers = {Tiers.WOOD, Tiers.STONE, Tiers.IRON, Tiers.GOLD, Tiers.DIAMOND, Tiers.NETHERITE};
        for (int i = 0; i < tiers.length; i++) {
            Tiers t = tiers[i];
            register(names[i] + "_sword", new SwordItem(t, new Item.Properties().attributes(TieredItem.createAttributes(t, 3f, -2.4f))));
            register(names[i] + "_pickaxe", new PickaxeItem(t, new Item.Properties().attributes(TieredItem.createAttributes(t, 1f, -2.8f))));
            // Every tier gets 6 and -3.1, which are iron's values, while Minecraft's axes differ
            // by tier: wooden gets 6 and -3.2, stone 7 and -3.2, diamond 5 and -3.0.
            register(names[i] + "_axe", new AxeItem(t, new Item.Properties().attributes(TieredItem.createAttributes(t, 6f, -3.1f))));
            register(names[i] + "_shovel", new ShovelItem(t, new Item.Properties().attributes(TieredItem.createAttributes(t, 1.5f, -3f))));
            // Damage matches Minecraft's hoes, but speed is -1 for every tier here, while
            // Minecraft gives wooden and golden -3, stone -2, iron -1, and diamond and netherite
            // 0.
            register(names[i] + "_hoe", new HoeItem(t, new Item.Properties().attributes(TieredItem.createAttributes(t, -t.getAttackDamageBonus(), -1f))));
        }
        // material, durability factor, toughness, then defense of helmet, chestplate, leggings, boots
        armor("leather", 5, 0f, 1, 3, 2, 1);
        armor("iron", 15, 0f, 2, 6, 5, 2);
        armor("golden", 7, 0f, 2, 5, 3, 1);
        armor("diamond", 33, 2f, 3, 8, 6, 3);
        armor("netherite", 37, 3f, 3, 8, 6, 3);
    }

    public static final Item IRON_SWORD = get("iron_sword");
    public static final Item IRON_PICKAXE = get("iron_pickaxe");
    public static final Item IRON_AXE = get("iron_axe");
    public static final Item IRON_SHOVEL = get("iron_shovel");
    public static final Item DIAMOND_PICKAXE = get("diamond_pickaxe");

    private static void armor(String material, int factor, float toughness, int... defense) {
        ArmorItem.Type[] types = ArmorItem.Type.values();
        for (int i = 0; i < types.length; i++) {
            register(material + "_" + types[i].getName(), new ArmorItem(types[i], defense[i], toughness,
                    new Item.Properties().durability(types[i].getDurability(factor))));
        }
    }

    /**
     * Only nutrition and saturation are set, so the effects Minecraft gives raw chicken, rotten
     * flesh and both golden apples are missing, as is the golden apples' flag that lets them be
     * eaten when full.
     */
    private static Item food(String id, int nutrition, float saturation) {
        return register(id, new Item(new Item.Properties().food(
                new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation).build())));
    }

    private static Item item(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item block(String id) {
        return block(BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id)));
    }

    private static Item get(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
    }

    private static <T extends Item> T register(String id, T item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(id), item);
        return item;
    }
}
