/*
 * Drives a summoned helper through scripted fights and checks that she kills hostile mobs without
 * ever hitting or targeting the owner player, Dev. summonZombie spawns a zombie at an x offset
 * from her, and fightUntilDead advances the game one tick at a time, checking both owner-safety
 * rules on every tick. The tests then judge each fight by whether the zombie survived.
 * tacticChangesTheGoalUsed depends on its step order: MAGIC, then MELEE on the same zombie, then
 * AUTO with a bow against a fresh zombie.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

// Job 5: combat.
class CombatTest {
    /**
     * The zombie spawns at height 64, offset dx along x. The search box is inflated by |dx| + 2 so
     * that positive and negative offsets both fall inside it. get(0) returns the first living
     * zombie in that box, so a leftover zombie nearby could be returned instead. An empty result
     * throws IndexOutOfBoundsException.
     */
    static Zombie summonZombie(HelperEntity helper, int dx) {
        Game.run("/summon minecraft:zombie " + (helper.getX() + dx) + " 64 " + helper.getZ());
        return Game.dev().level().getEntitiesOfClass(Zombie.class,
                helper.getBoundingBox().inflate(Math.abs(dx) + 2), Zombie::isAlive).get(0);
    }

    // Ticks until the zombie dies (or the limit); she must never hit Dev meanwhile.
    static void fightUntilDead(HelperEntity helper, Zombie zombie, int limit) {
        ServerPlayer dev = Game.dev();
        // The loop stops as soon as the zombie dies, so limit is only an upper bound in ticks.
        // Reaching the limit does not fail the test, so callers assert the zombie's fate
        // themselves.
        for (int i = 0; i < limit && zombie.isAlive(); i++) {
            Game.tick(1);
            // Both checks run after every single tick, so even one tick of wrong targeting or one
            // stray hit fails the test.
            assertNotSame(helper, dev.getLastHurtByMob(), "she hit her owner");
            assertNotSame(dev, helper.getTarget(), "she targeted her owner");
        }
    }

    // A zombie that goes for Dev is picked up (Threats/OwnerHurtBy) and cut down in melee.
    @Test
    void hostileNearHerIsKilledOwnerNeverHit() {
        HelperEntity helper = Game.summon();
        Zombie zombie = summonZombie(helper, 4);
        fightUntilDead(helper, zombie, 400);
        // The zombie's remaining health goes into the failure message, which shows how close the
        // fight came.
        assertTrue(!zombie.isAlive(), "zombie still alive at " + zombie.getHealth());
    }

    // OwnerHurtTarget: she goes for what Dev hits, here a zombie beyond her own 16-block threat search.
    @Test
    void joinsInOnWhatOwnerHits() {
        HelperEntity helper = Game.summon();
        Zombie zombie = summonZombie(helper, 20);
        // The target is asserted straight after Dev's attack command, with no ticks advanced in
        // the test.
        Game.run("!attack zombie");
        assertSame(zombie, helper.getTarget());
    }

    // MAGIC: no melee (MageCombat keeps her at range); MELEE: she closes in and kills (Melee);
    // a bow with arrows in her bag makes her shoot (Ranged). Unknown tactics fall back to AUTO.
    @Test
    void tacticChangesTheGoalUsed() {
        HelperEntity helper = Game.summon();
        Game.run("/hp level 20"); // enough health that a zombie never downs her
        assertTrue(Game.run("/hp tactic magic").contains("combat tactic to MAGIC"));
        Zombie zombie = summonZombie(helper, 4);
        // Harmless, so Dev can't die to it while she keeps her distance and the bow goes to him.
        zombie.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(0);
        // For these 60 ticks the zombie must come through untouched. The loop returns at the limit
        // without failing while the zombie is still alive.
        fightUntilDead(helper, zombie, 60);
        // This is an exact float comparison, so even a fraction of damage dealt during the MAGIC
        // phase fails the test.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "she struck in melee under MAGIC");
        Game.run("/hp tactic melee");
        // This is the same zombie from the MAGIC phase, still at full health, now given up to 300
        // ticks.
        fightUntilDead(helper, zombie, 300);
        assertTrue(!zombie.isAlive(), "MELEE did not kill it");

        // An unknown tactic name is answered with AUTO, so the bow check below runs under AUTO.
        assertTrue(Game.run("/hp tactic bogus").contains("combat tactic to AUTO"));
        // The bow is given before its slot is selected, so a drop Dev picks up can't take that slot.
        int slot = Game.dev().getInventory().getFreeSlot();
        Game.run("/give bow");
        Game.run("!slot " + slot);
        // Interacting with the bow in Dev's selected slot hands it to her, which puts it in her
        // main hand.
        Game.run("!interact");
        assertTrue(helper.getMainHandItem().is(Items.BOW));
        helper.addToBagOrDrop(new ItemStack(Items.ARROW, 32));
        // This zombie is 10 blocks out, further than the melee checks used, which gives the bow
        // room to work.
        zombie = summonZombie(helper, 10);
        fightUntilDead(helper, zombie, 600);
        assertTrue(!zombie.isAlive(), "bow did not kill it");
        // Arrows below the 32 she was given prove the kill came from shooting.
        assertTrue(arrows(helper) < 32, "no arrows used");
    }

    /**
     * Sums the counts of every arrow stack across all of her bag's slots. The result is 0 when she
     * has no arrows.
     */
    private static int arrows(HelperEntity helper) {
        int n = 0;
        for (int i = 0; i < helper.bag().getSlots(); i++) {
            ItemStack stack = helper.bag().getStackInSlot(i);
            if (stack.is(Items.ARROW)) n += stack.getCount();
        }
        return n;
    }
}
