package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 4: the living types are registered, and a gate native and the treasure thief spawn, get hit and die. */
class CreaturesTest {
    @TempDir
    Path dir;

    @Test
    void aNativeAndTheThiefSpawnThroughTheDungeonAndDie() throws Exception {
        // A three-zone corridor (zones 56 blocks apart from the start at z 100220) with one native
        // monster and the thief in the middle zone, which shows when the player comes near.
        HostRun.config(dir, """
                {"forcedTheme": "SAND_TEMPLE", "dungeonLayout": "CORRIDOR", "dungeonMinMainRooms": 3,
                 "dungeonMaxMainRooms": 3, "dungeonBranchRoomsBase": 0, "treasureThiefChance": 1.0,
                 "gateCreatureShare": 1.0, "dungeonMonsterCountMultiplier": 0.1, "dungeonMonsterCountBonus": -100,
                 "partyExtraMonsterMinPerReadyPlayer": 0, "partyExtraMonsterMaxPerReadyPlayer": 0}""");
        // The sword comes after the start, so it does not raise the rank (a side zone from rank C on).
        String out = HostRun.run(dir, "join Steve", "/solomining spawnat 5 65 5", "tp 5.5 65 5.5", "tick 61",
                "/solomining ready", "tick 200", "give minecraft:diamond_sword", "hold 1", "attack nearest 20",
                "tp 100000.5 125 100276.5", "tick 20", "entities 1", "attack nearest 20", "entities 1");
        assertTrue(out.contains("entity types of mods: 42, 41 of them with default attributes"), out);
        assertTrue(out.contains("Rank E Normal Gate started: Sand Temple, 1 monsters"), out);
        assertTrue(Pattern.compile("hit #\\d+ solomining:(?!treasure_goblin)\\w+ .*\\(dead\\)").matcher(out).find(), out);

        assertTrue(out.contains("A treasure thief appears!"), out);
        assertTrue(Pattern.compile("hit #\\d+ solomining:treasure_goblin .*\\(dead\\)").matcher(out).find(), out);
        assertTrue(out.substring(out.lastIndexOf("particles seen")).contains("minecraft:wax_on=24"), out);
    }
}
