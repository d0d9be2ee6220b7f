/* Stand-in for Minecraft's Prediction: where a player action (such as dropping an item) is decided. */
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
