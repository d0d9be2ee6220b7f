/* Stand-in for Minecraft's FoodData: a player's food level (0-20); saturation is not kept. */
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        this.foodLevel = Math.max(0, Math.min(20, level));
    }

    /** Not kept: nothing here reads it back. */
    public void setSaturation(float saturation) {
    }
}
