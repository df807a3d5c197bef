/*
 * Runs four ordered spell scenarios: healing with and without a book, the rules of the spell
 * order, a Firebolt cast at range under the magic tactic, and attack spells on order. The first
 * test summons her and equips the book. Later tests reach her through Game.helper() and depend on
 * that book and on the cooldowns left behind, which is why they wait 600 ticks or reset cooldowns
 * before casting. The third test unsummons her and summons a fresh helper, and the fourth works on
 * that one.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.menu.Clicks;
import net.minecraft.client.main.Game;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.SmallFireball;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Job 13: spells from her equipped spell book (EmilySpells, the SpellCasting goal, R spell).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpellsTest {
    @Test
    @Order(1) // Job 13: with a book in her spellbook slot she heals her hurt owner; R spell heal obeys its cooldown
    void healsWithBook() {
        Play.start();
        // Checked before the book is worn, so the no-book refusal comes first.
        assertTrue(Play.order("/hp spell heal", 5).contains("I need a spell book equipped before I can cast."));
        Clicks.wear("irons_spellbooks:diamond_spell_book", "spellbook");
        // 10 damage takes the player from 20 to 10 health. The goal's Heal of 8 (4 plus 2 for each
        // of the two levels above 1) then brings him to 18.
        Game.run("/damage @p 10");
        Game.tick(40); // the SpellCasting goal waits 30 ticks before its first cast
        assertEquals(18f, Game.dev().getHealth()); // the book's Heal at level 3: 4 + 2 per level above 1
        assertTrue(Play.order("/hp spell heal", 5).contains("Healing you!"));
        // The ordered heal adds only the last 2 points, since health stops at the 20 maximum.
        assertEquals(20f, Game.dev().getHealth());
        assertTrue(Play.order("/hp spell heal", 5).contains("I'm still gathering mana. Give me 29 more seconds."));
    }

    @Test
    @Order(2) // Job 13 rules of R spell: no target for an attack, the more hurt one healed
    void spellOrderRules() {
        HelperEntity helper = Game.helper();
        Game.tick(600); // Heal's 30 s cooldown
        assertTrue(Play.order("/hp spell fire", 5).contains("I have nothing to aim that at."));
        // 5 damage leaves her more hurt than the player, who is at full health after test 1, so a
        // heal word picks her.
        Game.run("/damage @e[type=blighted_helper:helper] 5");
        float hurt = helper.getHealth();
        assertTrue(Play.order("/hp spell mend", 5).contains("Healing myself.")); // a heal word; she is more hurt than Dev
        // Only a rise of at least 4 is required, so the check holds whatever level the heal is
        // cast at.
        assertTrue(helper.getHealth() >= hurt + 4, hurt + " -> " + helper.getHealth());
    }

    @Test
    @Order(3) // Job 13: at range on the magic tactic she casts the book's Firebolt at her target
    void firesAtTarget() {
        Game.run("/hp resetcooldown");
        Game.run("/hp unsummon"); // a fresh summon: the goal's countdown from the last heal is gone
        // Cooldowns are reset both before and after the unsummon, so the new helper starts with
        // none.
        Game.run("/hp resetcooldown");
        HelperEntity helper = Game.summon();
        // With the magic tactic she fights with spells at range; the zombie is summoned ten blocks
        // away.
        Game.run("/hp tactic magic");
        Game.run("/summon minecraft:zombie " + (helper.getX() + 10) + " 64 " + helper.getZ());
        Zombie zombie = (Zombie) helper.level().getAllEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
        zombie.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(0); // harmless: no hurt owner to heal first
        boolean fired = false;
        // Up to 100 ticks, stopping at the first sign of a cast: the zombie on fire, or a small
        // fireball she owns anywhere in the level.
        for (int i = 0; i < 100 && !fired; i++) {
            Game.tick(1);
            fired = zombie.isOnFire(); // hit by a bolt
            for (Entity e : helper.level().getAllEntities()) {
                fired |= e instanceof SmallFireball ball && ball.getOwner() == helper;
            }
        }
        assertTrue(fired);
    }

    @Test
    @Order(4)
    // Job 13: R spell <attack> aims at the one she fights; a school's word takes the book's spell
    // of it; an unknown spell is refused
    void attackSpellOnOrder() {
        HelperEntity helper = Game.helper();
        // Each row pairs a spell word with the line expected: the unlearned teleport school is
        // refused, while fireball and holy are cast at her current target.
        String[][] orders = {{"teleport", "I haven't learned teleport magic yet."},
                {"fireball", "Casting fireball at the Zombie!"}, {"holy", "Casting holy at the Zombie!"}};
        LivingEntity target = null;
        for (String[] order : orders) {
            Game.tick(600); // the last spell's cooldown
            // Each zombie spawns three blocks away, and she has up to 100 ticks to pick it as her
            // target.
            Game.run("/summon minecraft:zombie " + (helper.getX() + 3) + " 64 " + helper.getZ());
            for (int i = 0; i < 100 && helper.getTarget() == null; i++) Game.tick(1);
            target = helper.getTarget(); // the zombie she picked
            String out = Game.run("/hp spell " + order[0]) + Game.tick(5); // her last line was long ago
            assertTrue(out.contains(order[1]), out);
            target.discard(); // one zombie at a time
        }
        // target still refers to the last zombie, the one from the holy row, after its discard, so
        // its effects can still be read.
        assertTrue(target.hasEffect(MobEffects.GLOWING)); // the book's Guiding Bolt
    }
}
