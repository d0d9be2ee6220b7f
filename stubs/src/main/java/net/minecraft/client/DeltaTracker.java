/* Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD layers (the layers here read none). */
package net.minecraft.client;

public class DeltaTracker {
}
