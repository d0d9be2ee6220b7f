package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 5: the admin subcommands spawnat and test. */
class AdminSubcommandsTest {
    @TempDir
    Path dir;

    @Test
    void spawnatBuildsAGateAtThePosition() throws Exception {
        String out = HostRun.run(dir, "join Steve", "/solomining spawnat 5 65 5", "block 5 65 5");
        assertTrue(out.contains("You summoned a Normal Gate (Rank E) at 5 65 5."), out);
        assertTrue(out.contains("5, 65, 5: solomining:mining_portal"), out);
    }

    @Test
    void testGateHasTheAskedRankLandscapeAndRuler() throws Exception {
        // Random spots 500+ blocks out are off the flat ground, so the gate takes the first spot
        // of the near grid: 3 blocks back on both axes. One monster, so the boss comes soon.
        Path config = dir.resolve("run/config/solomining.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, """
                {"naturalPortalMinDistance": 500, "naturalPortalMaxDistance": 600, "dungeonMinMainRooms": 3,
                 "dungeonMaxMainRooms": 3, "dungeonMonsterCountMultiplier": 0.1, "dungeonMonsterCountBonus": -100,
                 "partyExtraMonsterMinPerReadyPlayer": 0, "partyExtraMonsterMaxPerReadyPlayer": 0}""");
        String out = HostRun.run(dir, "join Steve", "/solomining test B normal dunes 2", "tp -2.5 65 -2.5",
                "tick 61", "/solomining ready", "tick 300", "render", "give minecraft:diamond_sword", "hold 1",
                "attack nearest 30", "tick 200");
        assertTrue(out.contains("You summoned a Normal Gate (Rank B) at -3 65 -3."), out);
        assertTrue(out.contains("\"Rank B · Normal Gate\""), out);
        assertTrue(out.contains("\"Dunes"), out);
        assertTrue(out.contains("[title Steve] Sand Sphinx"), out);
    }

    @Test
    void nonOpsBadNamesAndNoRoomAreRefused() throws Exception {
        String out = HostRun.run(dir, "join Steve", "join Alex", "/solomining spawnat 5 65 5", "/solomining test B",
                "as Steve", "/solomining test Q", "/solomining test B cursed", "/solomining spawnat 200 65 200");
        assertTrue(out.contains("[chat Alex] solomining spawnat 5 65 5<--[HERE]"), out);
        assertTrue(out.contains("[chat Alex] solomining test B<--[HERE]"), out);
        assertTrue(out.contains("Unknown rank Q. Ranks: E, D, C, B, A, S, S+, S*"), out);
        assertTrue(out.contains("Unknown gate type cursed."), out);
        assertTrue(out.contains("There is no room for a gate near 200 65 200."), out);
        assertFalse(out.contains("You summoned"), out);
    }
}
