package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // One monster, so the boss comes soon.
        try (HostRun.Live host = new HostRun.Live(dir, null, """
                {"dungeonMinMainRooms": 3, "dungeonMaxMainRooms": 3, "dungeonMonsterCountMultiplier": 0.1,
                 "dungeonMonsterCountBonus": -100, "partyExtraMonsterMinPerReadyPlayer": 0,
                 "partyExtraMonsterMaxPerReadyPlayer": 0}""")) {
            Matcher gate = Pattern.compile("You summoned a Normal Gate \\(Rank B\\) at (\\S+) (\\S+) (\\S+)\\.")
                    .matcher(host.act("join Steve\n/solomining test B normal dunes 2"));
            assertTrue(gate.find(), host.all.toString());
            String out = host.act("tp " + (Integer.parseInt(gate.group(1)) + 0.5) + " " + gate.group(2) + " "
                    + (Integer.parseInt(gate.group(3)) + 0.5) + "\ntick 61\n"
                    + "/solomining ready\ntick 300\nrender\ngive minecraft:diamond_sword\nhold 1\nattack nearest 30\ntick 200");
            assertTrue(out.contains("\"Rank B · Normal Gate\""), out);
            assertTrue(out.contains("\"Dunes"), out);
            assertTrue(out.contains("[title Steve] Sand Sphinx"), out);
        }
    }

    @Test
    void nonOpsBadNamesAndNoRoomAreRefused() throws Exception {
        String out = HostRun.run(dir, "join Steve", "join Alex", "/solomining spawnat 5 65 5", "/solomining test B",
                "as Steve", "/solomining test Q", "/solomining test B cursed", "/solomining spawnat 200 400 200");
        assertTrue(out.contains("[chat Alex] solomining spawnat 5 65 5<--[HERE]"), out);
        assertTrue(out.contains("[chat Alex] solomining test B<--[HERE]"), out);
        assertTrue(out.contains("Unknown rank Q. Ranks: E, D, C, B, A, S, S+, S*"), out);
        assertTrue(out.contains("Unknown gate type cursed."), out);
        assertTrue(out.contains("There is no room for a gate near 200 400 200."), out);
        assertFalse(out.contains("You summoned"), out);
    }
}
