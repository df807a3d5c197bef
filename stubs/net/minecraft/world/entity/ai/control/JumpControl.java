// Stand-in for Minecraft's JumpControl (the game cannot be had here).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

// A jump asked for this tick.
public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
