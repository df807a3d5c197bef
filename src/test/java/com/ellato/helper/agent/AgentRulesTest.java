/*
 * Calls the agent's parsing and lookup helpers directly rather than through commands, one rule set
 * per test. Tests that need registries or a world call Game.start first, and findSmelt uses
 * Play.start to get a helper with a bag. Structure tests place real structures and search from a
 * fixed origin, so distance decides which one is found.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

// The rules jobs 11 and 12 rest on: directive parsing, autonomy words, item and smelt look-ups,
// block matching, mining time and structure names.
class AgentRulesTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    /**
     * Looks a vanilla block up by path and returns its default state, for blocks used without a
     * Blocks constant.
     */
    private static net.minecraft.world.level.block.state.BlockState state(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(id)).defaultBlockState();
    }

    // EmilyDirective: describe(), coordinates from the extra text.
    @Test
    void directiveParsing() {
        // describe trims the " iron " target, adds the count as x5 and puts the extra text in
        // parentheses.
        assertEquals("mine iron x5 (deep)", new EmilyDirective("mine", " iron ", 5, "deep").describe());
        // A directive built from its verb alone describes as that verb.
        assertEquals("come", new EmilyDirective("come").describe());
        // Commas with or without spaces separate the numbers and the trailing word is ignored, so
        // "10, 64,-3 north" gives 10, 64, −3.
        assertArrayEquals(new int[] {10, 64, -3}, new EmilyDirective("goto", "", 0, "10, 64,-3 north").coordinates());
        // Two numbers, a word in place of a number, or no extra text at all each give null.
        assertNull(new EmilyDirective("goto", "", 0, "10 64").coordinates());
        assertNull(new EmilyDirective("goto", "", 0, "ten 64 3").coordinates());
        assertNull(new EmilyDirective("goto").coordinates());
    }

    // Autonomy words: unknown and blank text mean partner.
    @Test
    void autonomyWords() {
        // Case and surrounding spaces are ignored; close and wild are synonyms for COMPANION and
        // FREE.
        assertEquals(EmilyAgent.Autonomy.OFF, EmilyAgent.Autonomy.from(" Manual "));
        assertEquals(EmilyAgent.Autonomy.COMPANION, EmilyAgent.Autonomy.from("close"));
        assertEquals(EmilyAgent.Autonomy.FREE, EmilyAgent.Autonomy.from("wild"));
        assertEquals(EmilyAgent.Autonomy.PARTNER, EmilyAgent.Autonomy.from("bogus"));
        // null falls back to PARTNER, as an unknown word does.
        assertEquals(EmilyAgent.Autonomy.PARTNER, EmilyAgent.Autonomy.from(null));
    }

    // EmilyCrafting.resolveItem: aliases, articles, ids with or without namespace, partial names.
    @Test
    void resolveItem() {
        Game.start();
        // A bare "Iron" resolves to the ingot.
        assertEquals(Play.item("minecraft:iron_ingot"), EmilyCrafting.resolveItem("Iron"));
        // The article is dropped and "pickaxe" alone resolves to the iron pickaxe.
        assertEquals(Play.item("minecraft:iron_pickaxe"), EmilyCrafting.resolveItem("a pickaxe"));
        assertEquals(Play.item("minecraft:oak_log"), EmilyCrafting.resolveItem("oak_log"));
        assertEquals(Play.item("minecraft:stick"), EmilyCrafting.resolveItem("minecraft:stick"));
        // A partial name still finds the diamond pickaxe.
        assertEquals(Play.item("minecraft:diamond_pickaxe"), EmilyCrafting.resolveItem("diamond pickax"));
        assertNull(EmilyCrafting.resolveItem("unobtainium"));
        // Blank input gives null, as does an unknown name.
        assertNull(EmilyCrafting.resolveItem("  "));
    }

    // EmilyCrafting.findSmelt: a request names what to make and needs its input in her bag; food
    // words take any cooked food.
    @Test
    void findSmelt() {
        HelperEntity emily = Play.start();
        ServerLevel level = Game.server().overworld();
        // With an empty bag there is nothing to smelt, so the lookup gives null.
        assertNull(EmilyCrafting.findSmelt(level, emily, "iron ingot"));
        emily.bag().insertItem(0, new ItemStack(Play.item("minecraft:raw_iron"), 3), false);
        emily.bag().insertItem(1, new ItemStack(Play.item("minecraft:beef"), 2), false);
        // Raw iron in the bag makes "iron ingot" possible, and the Smelt pairs that input with the
        // result.
        assertEquals(new EmilyCrafting.Smelt(Play.item("minecraft:raw_iron"), Play.item("minecraft:iron_ingot")),
                EmilyCrafting.findSmelt(level, emily, "iron ingot"));
        // Naming the input instead of the product finds nothing, since requests name what to make.
        assertNull(EmilyCrafting.findSmelt(level, emily, "raw iron"));
        // No gold input is in the bag.
        assertNull(EmilyCrafting.findSmelt(level, emily, "gold"));
        // A food word takes the beef in the bag and yields cooked beef.
        assertEquals(new EmilyCrafting.Smelt(Play.item("minecraft:beef"), Play.item("minecraft:cooked_beef")),
                EmilyCrafting.findSmelt(level, emily, "cooked food"));
    }

    // EmilyBlocks.matches and miningTicks.
    @Test
    void blockRules() {
        Game.start();
        ServerLevel level = Game.server().overworld();
        // Matching ignores case, and "any_ore" matches iron ore while "coal" does not.
        assertTrue(EmilyBlocks.matches("Iron", Blocks.IRON_ORE.defaultBlockState()));
        assertTrue(EmilyBlocks.matches("any_ore", Blocks.IRON_ORE.defaultBlockState()));
        assertFalse(EmilyBlocks.matches("coal", Blocks.IRON_ORE.defaultBlockState()));
        assertTrue(EmilyBlocks.matches("logs", state("oak_log")));
        assertTrue(EmilyBlocks.matches("oak planks", state("oak_planks")));
        // The default wheat state is age 0, so it is not mature.
        assertFalse(EmilyBlocks.matches("mature crops", Blocks.WHEAT.defaultBlockState())); // age 0
        // Blank text never matches.
        assertFalse(EmilyBlocks.matches(" ", Blocks.STONE.defaultBlockState()));

        BlockPos at = new BlockPos(0, 0, 0);
        ItemStack pick = new ItemStack(Play.item("minecraft:iron_pickaxe"));
        // Stone's 1.5 hardness × 30 ÷ the iron pickaxe's speed of 6 = 7.5, rounded up to 8.
        assertEquals(8, EmilyBlocks.miningTicks(level, at, Blocks.STONE.defaultBlockState(), pick)); // 1.5*30/6
        // With no tool the factor is 100: 1.5 × 100 = 150 ticks.
        assertEquals(150, EmilyBlocks.miningTicks(level, at, Blocks.STONE.defaultBlockState(), ItemStack.EMPTY));
        assertEquals(240, EmilyBlocks.miningTicks(level, at, Blocks.OBSIDIAN.defaultBlockState(), ItemStack.EMPTY));
        // −1 marks bedrock as unbreakable even with a pickaxe.
        assertEquals(-1, EmilyBlocks.miningTicks(level, at, Blocks.BEDROCK.defaultBlockState(), pick));
        // A torch still takes 1 tick, never 0.
        assertEquals(1, EmilyBlocks.miningTicks(level, at, Blocks.TORCH.defaultBlockState(), ItemStack.EMPTY));
    }

    // EmilyStructures.locate: articles and aliases, the nearest of a kind, full ids exactly.
    @Test
    void structureNames() {
        Game.start();
        // Three structures at known spots let distance decide the answers below.
        Game.run("/place structure minecraft:village_plains 300 64 0");
        Game.run("/place structure minecraft:village_desert 100 64 0");
        Game.run("/place structure minecraft:swamp_hut 0 64 50");
        ServerLevel level = Game.server().overworld();
        // "the Village" drops the article and matches any village; the desert one at x 100 is
        // nearer ORIGIN than the plains one at 300.
        assertEquals(new BlockPos(100, 64, 0), EmilyStructures.locate(level, "the Village", ORIGIN));
        // A full id matches only its own structure, skipping the nearer desert village.
        assertEquals(new BlockPos(300, 64, 0), EmilyStructures.locate(level, "minecraft:village_plains", ORIGIN));
        // A full id that names no exact structure gives null instead of a loose match.
        assertNull(EmilyStructures.locate(level, "minecraft:village", ORIGIN));
        // "witch hut" is an alias for the swamp hut placed at 0 64 50.
        assertEquals(new BlockPos(0, 64, 50), EmilyStructures.locate(level, "witch hut", ORIGIN));
        // From x 5000 the nearest village, at 300, is 4700 blocks away, past the 1600 limit.
        assertNull(EmilyStructures.locate(level, "village", new BlockPos(5000, 64, 0))); // beyond 1600
    }
}
