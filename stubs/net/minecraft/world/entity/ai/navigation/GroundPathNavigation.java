// Stand-in for Minecraft's GroundPathNavigation (the game cannot be had here).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// The flags are kept for the mod; the stand-in world has no doors, and water needs no special path.
public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canFloat;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
