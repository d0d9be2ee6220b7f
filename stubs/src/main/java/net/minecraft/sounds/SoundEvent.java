/* Stand-in for Minecraft's SoundEvent: a named sound. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    /**
     * Only the id; the game's event also stores a range.
     */
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
