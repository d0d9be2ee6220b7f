/*
 * Each test scripts one HostRun and checks its output text, often through levels, which turns each
 * info line into the dimension the player was in. inLobby enters the lobby first, relying on the 3
 * s transition that the first test pins at 60 ticks.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: the portal plane, lobby blocks, the four items, gear tooltip and blade, the update check's failure path. */
class BlocksItemsTest {
    @TempDir
    Path dir;

    /** Joins, makes a gate at 10 65 0 and walks into its plane for the 3 s transition, then runs the lines. */
    private String inLobby(String... lines) throws Exception {
        return HostRun.run(dir, Stream.concat(Stream.of("join Steve", "/solomining spawnat 10 65 0",
                "tp 10.5 65 0.5", "tick 60"), Stream.of(lines)).toArray(String[]::new));
    }

    /** The level of each "info" in order. */
    private static List<String> levels(String out) {
        // replaceAll keeps only the word between " in " and ", food", so a line ending "in
        // solomining:dungeon, food 20" gives "solomining:dungeon"; the filter keeps just the info
        // lines of entity #1.
        return out.lines().filter(l -> l.startsWith("> #1 minecraft:player"))
                .map(l -> l.replaceAll(".* in (\\S+), food.*", "$1")).toList();
    }

    @Test
    void walkingIntoThePlaneEntersAfterTheTransitionAndNotAgainWithinTheCooldown() throws Exception {
        // tick 59 and then tick 1 show the transition ends on tick 60 exactly. Back in the plane,
        // 100 ticks are still short of the 60-tick cooldown plus 60-tick transition, and 20 more
        // reach 120, so the fourth info is in the dungeon.
        String out = HostRun.run(dir, "join Steve", "/solomining spawnat 10 65 0", "tp 10.5 65 0.5",
                "tick 59", "info", "tick 1", "info",
                // Back in the plane at once: 3 s cooldown, then 3 s transition again.
                "tp 10.5 65 0.5 minecraft:overworld", "tick 100", "info", "tick 20", "info");
        assertEquals(List.of("minecraft:overworld", "solomining:dungeon", "minecraft:overworld", "solomining:dungeon"),
                levels(out), out);
        assertTrue(out.contains("You entered the gate lobby."), out);
    }

    @Test
    void pedestalAndShopBlockAnswerClicks() throws Exception {
        // The asserts show the first click lands on the ready pedestal and the second on the
        // hunter shop facing east.
        String out = inLobby("use 100000 180 99997", "use 99997 180 100000");
        assertTrue(out.contains("You are ready (1/1)."), out);
        assertTrue(out.contains("opened Hunter Shop (54 slots)"), out);
        assertTrue(out.contains("use solomining:hunter_shop[facing=east] at 99997, 180, 100000: SUCCESS"), out);
    }

    @Test
    void crystalTakesThePlayerHomeFromTheLobby() throws Exception {
        String out = inLobby("info", "useitem", "info");
        assertTrue(out.contains("use 1 solomining:dungeon_exit_crystal: SUCCESS"), out);
        assertTrue(out.contains("You left the gate."), out);
        assertEquals(List.of("solomining:dungeon", "minecraft:overworld"), levels(out), out);
    }

    @Test
    void catalystMakesAGateAndIsUsedUp() throws Exception {
        // Two catalysts are given and one use leaves one in slot 0, so exactly one is spent on the
        // gate that was made.
        String out = HostRun.run(dir, "join Steve", "give solomining:gate_catalyst 2", "useitem", "info");
        assertTrue(out.contains("A gate was summoned: "), out);
        assertTrue(out.contains("inventory (selected 0): {0=1 solomining:gate_catalyst}"), out);
    }

    @Test
    void trackerPingsTheNearestGate() throws Exception {
        String out = HostRun.run(dir, "join Steve", "/solomining spawnat 20 65 0", "give solomining:gate_tracker",
                "useitem", "info");
        assertTrue(out.contains("Gate Rank E at 20 65 0, 20 blocks away."), out);
        assertTrue(out.contains("{0=1 solomining:gate_tracker}"), out);
    }

    @Test
    void bladeHitRunsItsSetEffectAndArmourTooltipShowsTheBonus() throws Exception {
        // info prints the tooltip of slot 1, the helmet; the poison in Alex's info comes from
        // Steve's attack with the blade.
        String out = HostRun.run(dir, "join Steve", "join Alex", "as Steve", "give solomining:brood_blade",
                "give solomining:tyrant_helmet", "info", "attack 2", "as Alex", "info");
        assertTrue(out.contains("tooltip of 1: Set bonus: fire resistance"), out);
        assertTrue(out.contains("effects: [poison x1, 60 ticks]"), out);
    }

    @Test
    void failedUpdateCheckIsLoggedOnceAndTheStartGoesOn() throws Exception {
        String out = HostRun.run(dir, "join Steve", "tick 20", "/solomining stats");
        // split with limit -1 keeps trailing empty parts, so the piece count minus one counts the
        // messages: one message gives two pieces and a count of 1.
        assertEquals(1, out.split("update check failed", -1).length - 1, out);
        assertTrue(out.contains("Hunter rank E (0 points)"), out);
    }
}
