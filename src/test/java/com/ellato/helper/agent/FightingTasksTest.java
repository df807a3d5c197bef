/*
 * Runs guard and then patrol on one helper. A zombie summoned six blocks from her post must die
 * while her task label reads guarding, and then the watch ends with its closing line. Patrol must
 * then carry her more than three blocks from where the watch left her and end quietly. Both loops
 * tick in steps of five so her state can be sampled between steps.
 */
package com.ellato.helper.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

// Job 11, fighting: R guard holds a post and fights what comes near; R patrol walks the area.
class FightingTasksTest {
    @Test
    void guardThenPatrol() {
        HelperEntity emily = Play.start();
        String out = Play.order("/hp guard 10", 5);
        assertTrue(out.contains("I'll keep watch here."), out);
        Game.run("/summon minecraft:zombie " + (emily.getX() + 6) + " 64 " + emily.getZ());
        // Finds the just-summoned zombie in a box ten blocks around her; get(0) expects it to be
        // the only zombie there.
        Zombie zombie = (Zombie) Game.server().overworld().getEntitiesOfClass(Zombie.class,
                emily.getBoundingBox().inflate(10)).get(0);
        boolean guardingFight = false;
        // At most 40 steps of 5 ticks, 200 ticks in all, ending early once the zombie dies.
        for (int i = 0; i < 40 && zombie.isAlive(); i++) {
            Game.tick(5);
            // Sampled on every step because the label moves on once the fight ends; or-ing keeps a
            // single sighting.
            guardingFight |= emily.getTaskLabel().startsWith("guarding");
        }
        assertFalse(zombie.isAlive());
        assertTrue(guardingFight);
        out = Game.tick(200);
        assertTrue(out.contains("Watch is over. I'm still in one piece."), out);

        Vec3 post = emily.position();
        double farthest = 0;
        out = Play.order("/hp patrol 10", 0);
        assertTrue(out.contains("Patrolling the area."), out);
        // Output is collected across all 40 steps, since the closing line can come at any of them.
        for (int i = 0; i < 40; i++) {
            out += Game.tick(5);
            farthest = Math.max(farthest, emily.position().distanceTo(post));
        }
        assertTrue(farthest > 3, "farthest " + farthest);
        assertTrue(out.contains("Patrol finished. All quiet."), out);
    }
}
