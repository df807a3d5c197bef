// Stand-in for Minecraft's OpenDoorGoal (the game cannot be had here).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

// The stand-in world has no door blocks, so there is never a door to open.
public class OpenDoorGoal extends Goal {
    public OpenDoorGoal(Mob mob, boolean closeDoor) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
