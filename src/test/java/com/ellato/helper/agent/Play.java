/*
 * Sets up scenes for the agent tests through the game itself, the way a player would. start boots
 * the game with subtitles on and voice off, so her lines come back as chat text. toBag and hand
 * move items through the player's inventory and her menu, and order waits out her speech cooldown
 * before running a line. bag, block, item and countBlocks read results back from her inventory and
 * the world by registry id. Everything acts on the single game and player that Game holds, so
 * start must be called first.
 */
package com.ellato.helper.agent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.VoiceConfig;
import com.ellato.helper.menu.Clicks;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

// Scene set-up for the agent tests, done as a player would: her lines echoed to chat (the voice
// config's subtitles), items handed over through her inventory menu, orders typed in.
final class Play {
    private Play() {
    }

    /** Boots the game with subtitles on (so her spoken lines show as "[chat] <Name> ...") and summons her. */
    static HelperEntity start() {
        Game.start();
        try {
            Path cfg = Game.runDir().resolve("config/blighted_helper-voice.toml");
            // Edits the voice config by plain text replacement. It changes only lines written
            // exactly this way, and every "enabled = true" in the file becomes false.
            Files.writeString(cfg, Files.readString(cfg)
                    .replace("subtitles = false", "subtitles = true")
                    .replace("enabled = true", "enabled = false"));
            // Reloaded so the running game has the edited values before she is summoned.
            VoiceConfig.SPEC.load(cfg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HelperEntity helper = Game.summon();
        Game.tick(40); // memory set up (the "base" waypoint where she was summoned)
        return helper;
    }

    /** Gives Dev the items and shift-clicks them from his inventory into her bag through her menu. */
    static void toBag(String item, int count) {
        // The free slot is read before /give, so it is the slot the given items land in; the
        // shift-click then moves that slot into her bag.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give " + item + " " + count);
        Game.run("/hp inventory");
        Game.run(Clicks.inv(slot) + " shift");
        // Escape closes the menu that /hp inventory opened.
        Game.run("!key escape");
    }

    /** Gives Dev the item, selects it on the hotbar and right-clicks her with it (weapons, tools, armor). */
    static void hand(String item) {
        // Read before /give so it is the slot the item lands in; !slot then selects it before she
        // is right-clicked.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give " + item);
        Game.run("!slot " + slot);
        Game.run("!interact");
    }

    /** An order: waits out her 30-tick speech cooldown first, then runs the line and ticks. */
    static String order(String line, int ticks) {
        // 31 ticks is one more than the 30-tick cooldown, so the line always comes after it has
        // run out.
        Game.tick(31);
        // Returns the command's output followed by everything printed during the ticks, so callers
        // can search her replies in one string.
        return Game.run(line) + Game.tick(ticks);
    }

    /**
     * Adds up the item's count over every slot of her bag, so stacks split across slots count
     * together.
     */
    static int bag(HelperEntity helper, String item) {
        Item wanted = item(item);
        int total = 0;
        for (int i = 0; i < helper.bag().getSlots(); i++) {
            if (helper.bag().getStackInSlot(i).is(wanted)) total += helper.bag().getStackInSlot(i).getCount();
        }
        return total;
    }

    static Item item(String id) {
        // Looks up an item by a namespaced id such as minecraft:stick.
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    static String block(int x, int y, int z) {
        // Reads the block from the player's level and returns its registry id, such as
        // minecraft:air.
        return BuiltInRegistries.BLOCK.getKey(Game.dev().level().getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    /** Blocks of the id within r blocks (and 12 below to 3 above) of the position. */
    static int countBlocks(String id, BlockPos around, int r) {
        int n = 0;
        // The box is 2r+1 blocks wide on x and z and runs from 12 below to 6 above; with r 6 that
        // is 13 by 19 by 13 blocks.
        for (BlockPos p : BlockPos.betweenClosed(around.offset(-r, -12, -r), around.offset(r, 6, r))) {
            if (BuiltInRegistries.BLOCK.getKey(Game.dev().level().getBlockState(p).getBlock()).toString().equals(id)) n++;
        }
        return n;
    }
}
