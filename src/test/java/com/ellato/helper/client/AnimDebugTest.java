/*
 * Follows animation commands from the server to her client copy: each test triggers an animation
 * with /hp anim, reads the synced fields on the client HelperEntity, and renders frames with
 * !frame. The "lightning" vertex count in a frame marks the slash trail or cast visuals, and the
 * model-space position of her right hand marks how her pose moved. Setup summons her and has her
 * stay, so she stands still while frames are sampled, and each test first waits out any earlier
 * animation.
 */
package com.ellato.helper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellato.helper.HelperEntity;
import com.ellato.helper.WeaponKind;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Job 20: R anim swing/cast set her animation state on the server; it reaches her client copy,
// poses her model and draws the slash trail or cast visuals.
class AnimDebugTest {
    @BeforeAll
    static void summonStill() {
        // Before she exists the command only refuses.
        assertTrue(Game.run("/hp anim swing sword").contains("must be summoned first"));
        Game.summon();
        Game.run("/hp stay");
        Game.tick(20);
    }

    // Job 20: a swing of the given kind and variant plays on her client copy: her sword hand
    // moves and a slash trail is drawn while it lasts, none after.
    @Test
    void swingReachesTheRenderer() {
        Game.tick(50); // past any earlier animation
        // Zero before the swing is the baseline the trail count is compared against.
        assertEquals(0, lightning(Game.run("!frame")));
        // Hand position at rest; each frame's hand is measured against it.
        Vector3f rest = hand();
        assertTrue(Game.run("/hp anim swing axe 2").contains("Triggered swing: AXE (variant 2)"));
        HelperEntity copy = clientCopy();
        assertEquals(WeaponKind.AXE, copy.animSwingKind);
        assertEquals(2, copy.animSwingVariant);
        int trail = 0;
        float moved = 0;
        // Runs as many times as HelperSwings.ticks gives for an axe, rendering one frame each time
        // and keeping the highest trail count and the largest hand offset seen.
        for (int i = 0; i < HelperSwings.ticks(WeaponKind.AXE); i++) {
            trail = Math.max(trail, lightning(Game.run("!frame")));
            moved = Math.max(moved, hand().distance(rest));
        }
        assertTrue(trail > 0, "slash trail drawn");
        assertTrue(moved > 0.1F, "hand moved " + moved); // about 0.34 blocks mid-swing, under 0.001 idle
        // Five more ticks carry her past the end of the swing, so the trail must be gone.
        Game.tick(5);
        assertEquals(0, lightning(Game.run("!frame")));
        // An unknown weapon kind swings as a sword.
        assertTrue(Game.run("/hp anim swing banana").contains("Triggered swing: SWORD (variant auto)"));
        assertEquals(WeaponKind.SWORD, clientCopy().animSwingKind);
    }

    // Job 20: a cast carries its style, length, variant and school to the client copy; she is
    // casting and the cast visuals draw until 1.35 of its length, then stop.
    @Test
    void castReachesTheRenderer() {
        Game.tick(50);
        assertTrue(Game.run("/hp anim cast overhead 30 1 fire").contains("Triggered cast: overhead (30 ticks, variant 1, school: fire)"));
        HelperEntity copy = clientCopy();
        // "overhead" arrives on the client as style number 3.
        assertEquals(3, copy.animCastStyle);
        assertEquals(30, copy.animCastTicks);
        assertEquals(1, copy.animCastVariant);
        assertEquals(SpellSchool.FIRE.id, copy.animCastSchool);
        assertTrue(copy.isCasting());
        assertTrue(lightning(Game.run("!frame")) > 0);
        // 1.35 × 30 ticks is 40.5, so 41 ticks is the first whole tick past the point where the
        // visuals stop.
        Game.tick(41);
        assertFalse(copy.isCasting());
        assertEquals(0, lightning(Game.run("!frame")));
        // Unknown style: charge (2) for the default 20 ticks; a length under 6 ticks is refused.
        Game.run("/hp anim cast wiggle");
        assertEquals(2, clientCopy().animCastStyle);
        assertEquals(20, clientCopy().animCastTicks);
        String refused = Game.run("/hp anim cast point 5");
        // A length of 5 is under the 6-tick minimum, so nothing is triggered.
        assertFalse(refused.contains("Triggered cast"), refused);
    }

    private static HelperEntity clientCopy() {
        // Returns the first HelperEntity among the rendered entities, which assumes she is the
        // only one.
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
            if (e instanceof HelperEntity h) return h;
        }
        throw new AssertionError("no client copy of her");
    }

    /** Where the last frame put her right hand, in model space. */
    private static Vector3f hand() {
        // The cast assumes her renderer is a HelperSkinRenderer; any other type throws
        // ClassCastException.
        HelperSkinRenderer renderer = (HelperSkinRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(clientCopy());
        PoseStack pose = new PoseStack();
        // Applies only the right arm's hand transform to an empty pose stack, so the result is in
        // model space without her world position.
        renderer.getModel().translateToHand(HumanoidArm.RIGHT, pose);
        return pose.last().pose().transformPosition(new Vector3f());
    }

    private static int lightning(String frame) {
        int at = frame.indexOf(" lightning=");
        // 11 is the length of " lightning=": a space, nine letters and "=". The number runs up to
        // the next whitespace, and a frame without the key counts as 0.
        return at < 0 ? 0 : Integer.parseInt(frame.substring(at + 11).split("\\s")[0]);
    }
}
