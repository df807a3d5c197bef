// Stand-in for Minecraft's FloatGoal (the game cannot be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

// Swims up while in water or lava.
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
        if (mob.getNavigation() instanceof GroundPathNavigation nav) nav.setCanFloat(true);
    }

    @Override
    public boolean canUse() {
        // Any water counts here; the game also needs it deeper than the mob's fluid jump
        // threshold.
        return mob.isInWater() || mob.isInLava();
    }

    @Override
    public void tick() {
        if (mob.getRandom().nextFloat() < 0.8F) mob.getJumpControl().jump();
    }
}
