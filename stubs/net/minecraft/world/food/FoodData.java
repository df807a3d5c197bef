// Stand-in for Minecraft's FoodData (the game cannot be had here).
package net.minecraft.world.food;

public class FoodData {
    // Players don't get hungry in the stand-in game.
    private final int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
