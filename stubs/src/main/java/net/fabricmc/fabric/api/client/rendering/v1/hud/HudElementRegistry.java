/* Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    /** Adds a layer drawn after (on top of) all layers added before. */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
        ELEMENTS.put(id, element);
    }

    /** Draws every layer once, in order (the host's "render"). */
    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement element : ELEMENTS.values()) {
            element.render(graphics, deltaTracker);
        }
    }
}
