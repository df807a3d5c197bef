/*
 * Checks that the helper never harms her owner. Dev's sword swings leave her health and downed
 * state unchanged, and an arrow she fires at Dev leaves him unhurt and not marked as hit by her.
 * The same kind of shot at a zombie must wound it, which shows the arrows still hit other targets.
 */
package com.ellato.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

// Job 25: friendly fire.
class FriendlyFireTest {
    // The owner's sword hits (HelperEntity.hurt) never hurt her.
    @Test
    void ownerHitsNeverHurtHer() {
        HelperEntity helper = Game.summon();
        float hp = helper.getHealth();
        // The free slot is selected before the give so the sword goes into Dev's selected hand.
        Game.run("!slot " + Game.dev().getInventory().getFreeSlot());
        Game.run("/give iron_sword");
        Game.run("!attack");
        Game.run("!attack");
        assertEquals(hp, helper.getHealth());
        assertFalse(helper.isDowned());
    }

    // Her arrows pass through her owner (HelperManager.onProjectileImpact) but hit anyone else.
    @Test
    void herArrowsNeverHitTheOwner() {
        HelperEntity helper = Game.summon();
        ServerPlayer dev = Game.dev();
        // Staying keeps her in place, so the positions of the shooter and the targets are known.
        Game.run("/hp stay");
        Game.run("!slot " + dev.getInventory().getFreeSlot());
        Game.run("/give bow");
        // Interacting with the bow hands it to her.
        Game.run("!interact");
        helper.addToBagOrDrop(new ItemStack(Items.ARROW, 8));
        // Dev is moved 6 blocks along x, clear of her, and becomes her first target.
        Game.run("/tp " + (helper.getX() + 6) + " 64 " + helper.getZ());
        helper.shootAt(dev, false);
        Game.tick(20);
        assertEquals(dev.getMaxHealth(), dev.getHealth());
        assertNotSame(helper, dev.getLastHurtByMob());

        // The zombie is placed 6 blocks along the opposite side of x, so the same shot has a
        // different target.
        Zombie zombie = CombatTest.summonZombie(helper, -6);
        helper.shootAt(zombie, false);
        Game.tick(5);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the same shot at a zombie missed");
    }
}
