/*
 * Runs in a fixed order, each test building on the game state the one before left. The first picks
 * the helper's variant at the starter screen, and later tests reuse that helper. The tests check
 * the spell-attribute values her variant gives and her healing with innate and book spells. They
 * also check that no helper is ever a champion and that the creatures her spells summon are
 * removed. Actions go through Game.run commands and key presses, with Game.tick moving time on.
 */
package com.ellato.helper.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperVariant;
import com.ellato.helper.client.voice.VoiceOutput;
import com.ellato.helper.menu.Clicks;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import net.hazen.hazentouvelib.Registries.HLAttributeRegistry;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import top.theillusivec4.champions.api.ChampionsApi;
import top.theillusivec4.champions.neoforge.platform.NeoForgeAttachmentProvider;

// Job 24: Iron's Spells, Hazen and Champions compat (HelperIronsCompat, HelperHazenCompat,
// HelperChampionsCompat).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MagicCompatTest {
    @Test
    @Order(1) // Job 24: her variant's stats go onto the spell attributes, and her heals grow with them
    void variantSpellStats() {
        Game.tick(30); // the starter screen at first login
        Game.run("!key 2"); // the Angel card
        Game.run("!key enter");
        HelperEntity helper = Game.helper();
        assertEquals(HelperVariant.ANGEL, helper.getVariant());
        assertEquals(1.5, helper.getAttributeValue(AttributeRegistry.HOLY_SPELL_POWER), 1e-6); // +50% holy
        assertEquals(1.6, helper.getAttributeValue(HLAttributeRegistry.RADIANCE_SPELL_POWER), 1e-6); // Hazen: +60%
        assertEquals(0.5, helper.getAttributeValue(AttributeRegistry.COOLDOWN_REDUCTION), 1e-6); // her -0.5 cooldown
        Game.run("/hp level 10"); // innate holy magic, level 2
        Clicks.wear("irons_spellbooks:diamond_spell_book", "spellbook"); // +10% spell power
        // Damages the player by 10 so there is health to heal.
        Game.run("/damage @p 10");
        // The 40 ticks give her time to notice the damage and cast.
        Game.tick(40);
        // Heal at level 2 gives Dev 6; her power 1.1 x 1.5 tops it up to 9.9.
        assertEquals(19.9f, Game.dev().getHealth(), 1e-4);
    }

    @Test
    @Order(2) // Job 13: R clearspells takes her innate level; then she heals with the book's spell
    void clearSpells() {
        assertTrue(Game.run("/hp clearspells").contains("All companion innate learned spells cleared"));
        // Clearing sets her innate holy level to 0.
        assertEquals(0, Game.helper().getHolySpellLevel());
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon"); // a fresh summon: the goal's countdown from the last heal is gone
        Game.run("/hp resetcooldown");
        // The fresh summon must still have level 0, so the cleared spells are not restored by
        // summoning.
        assertEquals(0, Game.summon().getHolySpellLevel());
        Game.run("/damage @p 10");
        // Health is read after the damage, so the check measures the heal alone.
        float hurt = Game.dev().getHealth();
        Game.tick(40);
        assertEquals(hurt + 8, Game.dev().getHealth(), 1e-4); // the book's Heal, level 3, cast as Dev
    }

    @Test
    @Order(3) // Job 24: she never becomes a champion
    void neverChampion() {
        HelperEntity helper = Game.helper();
        // Summons forty more helpers in a row at x = -30, z 0 to 39, each one a chance for
        // Champions to promote a helper.
        for (int i = 0; i < 40; i++) Game.run("/summon blighted_helper:helper -30 64 " + i);
        for (Entity e : helper.level().getAllEntities()) {
            // Only helpers are checked; other champions are irrelevant here.
            if (e instanceof HelperEntity other) assertFalse(ChampionsApi.get().isChampion(other), "a champion helper");
        }
        helper.setData(NeoForgeAttachmentProvider.CHAMPION_DATA, 2); // made one behind the event's back
        // 20 ticks is one second.
        Game.tick(20);
        assertFalse(ChampionsApi.get().isChampion(helper)); // stripped within a second
    }

    @Test
    @Order(4)
    // Job 24: the zombies her Raise Dead calls up are removed at once (SpellSummonEvent)
    void summonsRemoved() throws Exception {
        VoiceOutput.subtitlesOn(); // her spoken lines show in chat
        HelperEntity helper = Game.helper();
        helper.level().getAllEntities().forEach(e -> {
            // Removes every zombie and every helper but her, so the count below sees only the
            // zombie summoned next and any that her spell adds.
            if (e instanceof Zombie || e instanceof HelperEntity && e != helper) e.discard();
        });
        // A zombie 3 blocks from her along x, at height 64.
        Game.run("/summon minecraft:zombie " + (helper.getX() + 3) + " 64 " + helper.getZ());
        // ordered as soon as she has picked the zombie as her target
        for (int i = 0; i < 40 && helper.getTarget() == null; i++) Game.tick(1);
        // The loop above ticks up to 40 times until she has a target, so the spell has something
        // to be cast at.
        Game.run("/hp spell raise dead");
        Game.tick(5);
        // Only the zombie summoned here remains, so the spell's zombies were removed within 5
        // ticks.
        assertEquals(1, helper.level().getAllEntities().stream().filter(e -> e instanceof Zombie).count());
        // The cast message proves the spell ran, so a single zombie cannot just mean nothing was
        // summoned.
        assertTrue(Game.output().contains("Casting raise dead at the Zombie!"));
    }
}
