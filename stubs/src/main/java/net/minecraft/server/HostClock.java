/*
 * Host stand-in for the game's running time: what the game's and mods' classes read when they call
 * System.currentTimeMillis (the loader part, HostMixins, points those calls here). It starts at the
 * wall clock and moves 50 ms with each server tick, as a game at 20 ticks a second does, so timers
 * of the client (toasts, HUD markers) run out by ticks.
 */
package net.minecraft.server;

public final class HostClock {
    private static long millis = java.time.Instant.now().toEpochMilli();

    public static long millis() {
        return millis;
    }

    /** One server tick went by. */
    static void tick() {
        millis += 50L;
    }
}
