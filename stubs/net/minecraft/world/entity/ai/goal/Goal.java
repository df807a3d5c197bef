// Stand-in for Minecraft's Goal (the game cannot be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

// One behaviour a mob's GoalSelector may run; its flags say which controls it takes.
public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags = EnumSet.copyOf(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    // Here every running goal ticks every tick, so delays need no adjusting.
    protected int adjustedTickDelay(int ticks) {
        return ticks;
    }
}
