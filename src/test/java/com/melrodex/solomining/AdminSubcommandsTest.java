/*
 * Each test sends script lines such as join, tp, tick, as and slash commands to HostRun in a
 * temporary directory and checks only the text it returns, so a change in a message's wording
 * breaks these asserts. HostRun.run returns the output of one whole run, while HostRun.Live keeps
 * the host open so that act can send more lines after earlier output has been read.
 */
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

    /** The admin owns the gate (party access lets only owner and party in) and no gate is made in the gate level. */
    @Test
    void spawnatBuildsAGateOfTheAdminAtThePosition() throws Exception {
        // A transition of 0 seconds lets the later tp into the gate plane enter the lobby with no
        // tick lines in between.
        HostRun.config(dir, "{\"portalAccessMode\": \"party\", \"portalTransitionSeconds\": 0}");
        String out = HostRun.run(dir, "join Steve", "/solomining spawnat 5 65 5", "block 5 65 5", "/solomining where",
                "tp 5.5 65 5.5", "/solomining spawnat 100000 180 100000");
        assertTrue(out.contains("A gate was summoned: Normal Gate (Rank E) at 5 65 5."), out);
        assertTrue(out.contains("5, 65, 5: solomining:mining_portal"), out);
        assertTrue(out.contains("Gate Rank E at 5 65 5, 7 blocks away."), out);
        // Only output after the tp is checked, so the first spawnat's message cannot satisfy the
        // lobby asserts; if "$ tp" were absent, indexOf gives -1 and substring throws.
        String lobby = out.substring(out.indexOf("$ tp"));
        assertTrue(lobby.contains("You entered the gate lobby.") && lobby.contains("Gates cannot be summoned in this dimension."), out);
        assertFalse(lobby.contains("A gate was summoned"), out);
    }

    @Test
    void testGateHasTheAskedRankLandscapeAndRuler() throws Exception {
        // One monster, so the boss comes soon.
        try (HostRun.Live host = new HostRun.Live(dir, null, """
                {"dungeonMinMainRooms": 3, "dungeonMaxMainRooms": 3, "dungeonMonsterCountMultiplier": 0.1,
                 "dungeonMonsterCountBonus": -100, "partyExtraMonsterMinPerReadyPlayer": 0,
                 "partyExtraMonsterMaxPerReadyPlayer": 0}""")) {
            // The three groups capture the gate's x, y and z, which the next step needs because
            // the test subcommand chooses the position itself.
            Matcher gate = Pattern.compile("A gate was summoned: Normal Gate \\(Rank B\\) at (\\S+) (\\S+) (\\S+)\\.")
                    .matcher(host.act("join Steve\n/solomining test B normal dunes 2"));
            assertTrue(gate.find(), host.all.toString());
            // Adding 0.5 to x and z puts Steve in the middle of the portal block, and tick 61
            // waits one tick past a 60-tick transition before ready is sent.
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
        // Alex runs the first two commands, and the chat markers show both are refused; after as
        // Steve, the rest fail on rank, gate type and room.
        String out = HostRun.run(dir, "join Steve", "join Alex", "/solomining spawnat 5 65 5", "/solomining test B",
                "as Steve", "/solomining test Q", "/solomining test B cursed", "/solomining spawnat 200 400 200");
        assertTrue(out.contains("[chat Alex] solomining spawnat 5 65 5<--[HERE]"), out);
        assertTrue(out.contains("[chat Alex] solomining test B<--[HERE]"), out);
        assertTrue(out.contains("Unknown rank Q. Ranks: E, D, C, B, A, S, S+, S*"), out);
        assertTrue(out.contains("Unknown gate type cursed."), out);
        assertTrue(out.contains("There is no room for a gate near 200 400 200."), out);
        assertFalse(out.contains("A gate was summoned"), out);
    }
}
