// Stand-in for Minecraft's AdvancementProgress (the game cannot be had here).
package net.minecraft.advancements;

// Whether a player has completed an advancement; the stand-in game awards none.
public class AdvancementProgress {
    public boolean isDone() {
        // Fixed false; Minecraft's checks the criteria.
        return false;
    }
}
