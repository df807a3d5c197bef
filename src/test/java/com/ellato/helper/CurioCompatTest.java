/*
 * Checks, on one shared helper and in a fixed order, how the curios she wears act on her. It
 * covers armor and mana bonuses, the holy locket's periodic and on-hit healing scaled by relic
 * level, and first-aid items. It also covers the Guts Orb's fatal save and how its cooldown
 * carries across a relog. setUp starts the game once, rewrites the common config so that only
 * curios heal her, and summons the helper. Each test builds on what the previous one left behind:
 * worn items, her health and the ticks already elapsed. The @Order values therefore fix a needed
 * sequence.
 */
package com.ellato.helper;

import static com.ellato.helper.menu.Clicks.curio;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.menu.Clicks;
import com.ellato.helper.menu.HelperMenu;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 23: her curios at work (HelperCurioCompat): stats, healing, fights, first aid, fatal saves.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CurioCompatTest {
    /**
     * This field is shared by every test. It is reassigned after the relog because a new helper
     * entity is loaded then.
     */
    private static HelperEntity helper;

    // Natural regeneration off (common config), so only curios heal her.
    @BeforeAll
    static void setUp() throws IOException {
        Game.start();
        Path cfg = Game.runDir().resolve("config/blighted_helper-common.toml");
        // This is a plain text replace, so it only takes effect if the file holds exactly
        // "regenSeconds = 4". Otherwise the file is written back unchanged.
        Files.writeString(cfg, Files.readString(cfg).replace("regenSeconds = 4", "regenSeconds = 0"));
        // The file is reloaded so the edited value applies in this session.
        HelperConfig.SPEC.load(cfg);
        helper = Game.summon();
        Game.tick(30); // past the starter screen of the first login
    }

    @Test
    @Order(1) // Job 23: worn curios change her stats: belt armor, book mana, the locket heals her while hurt
    void curiosChangeStats() {
        // The armor baseline is read before anything is worn, so the check below tests the belt's
        // +2 regardless of her other gear.
        double armor = helper.getAttributeValue(Attributes.ARMOR);
        Clicks.wear("relics:leather_belt", "belt");
        Clicks.wear("irons_spellbooks:diamond_spell_book", "spellbook");
        Clicks.wear("relics:holy_locket", "necklace");
        Game.tick(10); // curio attributes are mirrored every 10 ticks
        assertEquals(armor + 2, helper.getAttributeValue(Attributes.ARMOR), 1e-6);
        assertEquals(300, helper.getAttributeValue(AttributeRegistry.MAX_MANA), 1e-6); // 100 + the book's 200
        // The hit leaves her below full health, which the locket needs before it heals, and it
        // also grants the locket experience.
        Game.run("/damage @e[type=blighted_helper:helper] 5");
        assertEquals(1, xp("relics:holy_locket")); // each hit she takes teaches her relics
        float hurt = helper.getHealth();
        Game.tick(160);
        // 160 ticks at 1 health per 80 ticks gives 2 heals, so her health should be the hurt value
        // + 2.
        assertEquals(hurt + 2, helper.getHealth(), 1e-4); // 1 health every 80 ticks
    }

    @Test
    @Order(2) // Job 23 rules: relic levels scale the locket; stats follow a book into her hand and drop when curios come off
    void relicScaleAndAttributeSync() {
        // Experience is written straight onto the locket stack she wears, which changes her
        // equipped relic in place.
        relic("relics:holy_locket").set(IRelicItem.EXPERIENCE, 400); // relic level 4: x1.6
        float before = helper.getHealth();
        Game.tick(80);
        // 80 ticks gives one periodic heal of 1 x 1.6 = 1.6.
        assertEquals(before + 1.6f, helper.getHealth(), 1e-4);
        Game.run("/hp inventory");
        // Clicking the spellbook curio slot picks the book up, and the next click drops it into
        // her offhand, which is the third gear row.
        Game.run(curio("spellbook"));
        Game.run(Clicks.at(HelperMenu.HAND_X, HelperMenu.GEAR_Y + 2 * HelperMenu.GEAR_STEP)); // into her offhand
        Game.tick(10);
        // Mana stays at 300 after the move, which shows the book's bonus follows it into her hand.
        assertEquals(300, helper.getAttributeValue(AttributeRegistry.MAX_MANA), 1e-6);
        // A shift-click on her offhand slot moves the book out of her gear.
        Game.run(Clicks.at(HelperMenu.HAND_X, HelperMenu.GEAR_Y + 2 * HelperMenu.GEAR_STEP) + " shift");
        double armor = helper.getAttributeValue(Attributes.ARMOR);
        Game.run(curio("belt") + " shift");
        Game.run("!key escape");
        Game.tick(10);
        // With the book and the belt both gone, mana falls back to its base of 100 and armor drops
        // by the belt's 2.
        assertEquals(100, helper.getAttributeValue(AttributeRegistry.MAX_MANA), 1e-6);
        assertEquals(armor - 2, helper.getAttributeValue(Attributes.ARMOR), 1e-6);
    }

    @Test
    @Order(3) // Job 23: each hit she lands with the locket on heals her by 2 x its scale
    void locketHealsOnHit() {
        // The 4 damage gives her room to heal, so the on-hit heal shows up in her health.
        Game.run("/damage @e[type=blighted_helper:helper] 4");
        Zombie zombie = zombieBeside();
        float her = helper.getHealth();
        // Ticks until the zombie first loses health, for at most 100 ticks. her holds her health
        // from just before the tick of that hit, so the measured gain comes from that one tick.
        for (int i = 0; i < 100 && zombie.getHealth() == zombie.getMaxHealth(); i++) {
            her = helper.getHealth();
            Game.tick(1);
        }
        // When the hit tick is also a multiple of 80, the locket's periodic 1.6 lands as well. For
        // example, a tickCount of 480 gives an expected her + 3.2 + 1.6.
        float periodic = helper.tickCount % 80 == 0 ? 1.6f : 0f;
        assertEquals(her + 2 * 1.6f + periodic, helper.getHealth(), 1e-4);
        // The zombie is removed so zombieBeside finds a fresh one later and no fight runs on.
        zombie.discard();
    }

    @Test
    @Order(5) // Job 23: first aid heals her or stands her up; not at full health, not while the item cools down
    void firstAid() {
        Game.tick(200);
        // The free slot is chosen before the give so the bandaids land in it, and the command can
        // then select them.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give marbledsfirstaid:bandaid 3");
        Game.run("!slot " + slot);
        // At full health the first interact must leave all 3 bandaids in Dev's hand.
        helper.setHealth(helper.getMaxHealth());
        Game.run("!interact");
        assertEquals(3, Game.dev().getMainHandItem().getCount()); // nothing to heal: kept
        Game.run("/damage @e[type=blighted_helper:helper] 8");
        float hurt = helper.getHealth();
        // The chat reply includes her display name, so the expected text is built from
        // helper.getName().
        assertTrue(Game.run("!interact").contains("You healed " + helper.getName().getString() + " for 4 health."));
        float periodic = helper.tickCount % 80 == 0 ? 1.6f : 0f; // the locket's heal may share the tick
        assertEquals(hurt + 4 + periodic, helper.getHealth(), 1e-4); // a bandaid heals 4
        assertEquals(2, Game.dev().getMainHandItem().getCount());
        // An immediate second use falls inside the cooldown, so the count stays at 2.
        Game.run("!interact"); // 60 ticks of cooldown
        assertEquals(2, Game.dev().getMainHandItem().getCount());
        Game.run("/damage @e[type=blighted_helper:helper] 100");
        assertTrue(helper.isDowned());
        // Waiting 60 ticks passes the bandaid cooldown, so the next use on her downed body revives
        // her.
        Game.tick(60);
        assertTrue(Game.run("!interact").contains("You revived " + helper.getName().getString() + "."));
        assertFalse(helper.isDowned());
    }

    @Test
    @Order(6) // Job 23: a Guts Orb saves her from a fatal hit once, then cools down
    void fatalSave() {
        Game.tick(100); // past her grace after standing up
        Clicks.wear("morerelics:guts_orb", "charm");
        // The damage command's output names the orb only when the orb saved her.
        assertTrue(Game.run("/damage @e[type=blighted_helper:helper] 100").contains("(Guts Orb)"));
        float periodic = helper.tickCount % 80 == 0 ? 1.6f : 0f; // the locket's heal may share the tick
        // The save leaves her at exactly 1 health, plus 1.6 if the locket's periodic heal lands on
        // the same tick.
        assertEquals(1f + periodic, helper.getHealth(), 1e-4);
        assertFalse(helper.isDowned());
        Game.tick(100);
        // A second fatal hit 100 ticks later is not saved and downs her, because the orb's
        // cooldown is still running.
        Game.run("/damage @e[type=blighted_helper:helper] 100");
        assertTrue(helper.isDowned()); // the orb is on its 1800-tick cooldown
    }

    @Test
    @Order(7) // Job 23 with 22: after a relog the orb's cooldown goes on from where it was
    void cooldownGoesOnAfterRelog() {
        Game.tick(1000);
        // 850 ticks after the relog is less than the orb's 1800-tick cooldown on its own, so a
        // save below proves the remaining cooldown was kept across the relog rather than
        // restarted.
        Game.relog();
        // The helper is fetched again because the entity loaded after the relog is a new object.
        helper = Game.helper();
        Game.tick(850); // 1850 ticks since the orb saved her
        assertTrue(Game.run("/damage @e[type=blighted_helper:helper] 100").contains("(Guts Orb)"));
    }

    @Test
    @Order(8) // Job 23 rules: a curio's bonus goes when it was the last curio she wore
    void bonusGoesWithTheLastCurio() {
        Game.run("/hp inventory");
        // The necklace and the charm come off first, which leaves the belt as her only curio for
        // this check.
        Game.run(curio("necklace") + " shift");
        Game.run(curio("charm") + " shift");
        Game.run("!key escape");
        double armor = helper.getAttributeValue(Attributes.ARMOR);
        Clicks.wear("relics:leather_belt", "belt");
        Game.tick(10);
        assertEquals(armor + 2, helper.getAttributeValue(Attributes.ARMOR), 1e-6);
        Game.run("/hp inventory");
        Game.run(curio("belt") + " shift");
        Game.run("!key escape");
        Game.tick(10);
        // Armor returns to the baseline once the belt, her last curio, is removed.
        assertEquals(armor, helper.getAttributeValue(Attributes.ARMOR), 1e-6);
    }

    // A zombie beside her, made harmless so her health tells only what the locket does.
    private static Zombie zombieBeside() {
        // The zombie is summoned 1.5 blocks along x from her at height 64.
        Game.run("/summon minecraft:zombie " + (helper.getX() + 1.5) + " 64 " + helper.getZ());
        // This takes the first living zombie anywhere in the level, so it relies on earlier
        // zombies having been discarded. If there is none, orElseThrow throws
        // NoSuchElementException.
        Zombie zombie = (Zombie) helper.level().getAllEntities().stream().filter(e -> e instanceof Zombie && e.isAlive())
                .findFirst().orElseThrow();
        zombie.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(0);
        return zombie;
    }

    private static ItemStack relic(String id) {
        // Returns the stack she actually wears in that curio, so changes to it act on her gear
        // directly.
        return HelperCurioCompat.getEquippedCurio(helper, id);
    }

    private static int xp(String id) {
        // Reads 0 when the stack carries no relic experience.
        return relic(id).getOrDefault(IRelicItem.EXPERIENCE, 0);
    }
}
