/*
 * Checks overworld gates by running a fresh host once per script through HostRun. The config is
 * pinned at version 6 so that its keys survive, and the test reads either the printed output or
 * the saved state file through portal. Scripts cover natural spawn timers per group, summoning by
 * command and catalyst, locating, leaking and collapse, plaza limits, operator permission,
 * unbreakable frames, another mod using the API, and shared party gates. Some tests run twice in
 * the same folder, and the second run sees the world the first one saved.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 7: gates in the world (J4-J9, J11, J12; J10 is tested with issue 5). */
class GatesTest {
    /**
     * Minimum and maximum of one minute fix the natural delay, so tick counts can aim just before
     * and after it.
     */
    private static final String NATURAL = "\"naturalPortalMinMinutes\": 1, \"naturalPortalMaxMinutes\": 1,"
            + " \"naturalPortalAllowNearbyPlayers\": false";
    @TempDir
    Path dir;

    /** Starts the host (with these mods) and these config keys, at the current version so no migration resets them. */
    private String run(String mods, String config, String... lines) throws Exception {
        // Any extra keys follow the version after a comma; an empty config leaves only the
        // version.
        HostRun.config(dir, "{\"configVersion\": 6" + (config.isEmpty() ? "" : ", " + config) + "}");
        return HostRun.runWithMods(dir, mods, lines);
    }

    /**
     * Reads the portals array from the saved state and first asserts that it holds count gates. It
     * then returns the i-th gate, or null when count is 0, so every call also checks the total.
     */
    private JsonObject portal(int i, int count) throws Exception {
        JsonArray portals = JsonParser.parseString(Files.readString(dir.resolve("run/world/data/solomining-state.json")))
                .getAsJsonObject().getAsJsonArray("portals");
        assertEquals(count, portals.size(), portals.toString());
        return count == 0 ? null : portals.get(i).getAsJsonObject();
    }

    @Test
    void j4NaturalGatesComeOnePerGroupTimer() throws Exception {
        // Two groups double the one-minute delay: nothing by tick 2380, a gate each by 2420.
        String out = run(null, NATURAL, "join Steve", "join Alex", "tick 2380", "tick 40");
        // The output from the echoed "$ tick 40" on covers only the last 40 ticks, in which both
        // gates must appear.
        String late = out.substring(out.indexOf("$ tick 40"));
        assertFalse(out.substring(0, out.indexOf("$ tick 40")).contains("appeared"), out);
        assertTrue(late.matches("(?s).*\\[toast] Solo Mining — A gate appeared: \\w+ Gate \\(Rank E\\) at .*"), out);
        for (int i = 0; i < 2; i++) {
            // 10 frame blocks above the ground and the 6 of the plane
            assertEquals(16, portal(i, 2).getAsJsonArray("placedBlocks").size());
            // Each group gets its own gate, so each natural gate admits one player here.
            assertEquals(1, portal(i, 2).getAsJsonArray("allowedPlayers").size());
        }
    }

    @Test
    void j5SpawnCommandAndCatalystSummonGates() throws Exception {
        // One gate comes from the command and one from using a catalyst, so the split length is 3
        // and one of the two catalysts is left.
        String out = run(null, "", "join Steve", "/solomining spawn", "give solomining:gate_catalyst 2", "useitem", "info");
        assertEquals(3, out.split("A gate was summoned:").length, out);
        assertTrue(out.contains("inventory (selected 0): {0=1 solomining:gate_catalyst}"), out);
        portal(0, 2);
    }

    @Test
    void j6PingWhereAndTrackerFindTheGate() throws Exception {
        // Ping, where and the tracker are each used once before any gate exists. After spawnat 3
        // 65 10, the distances are checked from the join spot, from 0 65 5 and from 0 65 7.
        String out = run(null, "", "join Steve", "give solomining:gate_tracker", "/solomining ping", "/solomining where",
                "useitem", "/solomining spawnat 3 65 10", "/solomining where", "tp 0 65 5", "/solomining ping",
                "tp 0 65 7", "useitem", "render");
        // A split length of 4 means exactly three "no gate" replies, one for each lookup made
        // before the spawn.
        assertEquals(4, out.split("There is no gate in this dimension.|There is no active gate nearby.").length, out);
        assertTrue(out.contains("Gate Rank E at 3 65 10, 10 blocks away."), out);
        assertTrue(out.contains("Gate Rank E at 3 65 10, 5 blocks away."), out);
        assertTrue(out.contains("Gate Rank E at 3 65 10, 4 blocks away.\n> use 1 solomining:gate_tracker"), out);
        assertTrue(out.contains("[draw] text \"Normal Gate (Rank E)\""), out);
    }

    @Test
    void j7GatesLeakThenCollapseOrExpireAtOnce() throws Exception {
        // Gates expire after one minute. The first 620 ticks pass half of that life, and 600 more
        // pass the full 1200 ticks. Then a second gate is expired at once, and a final expire
        // finds nothing.
        String out = run(null, "\"portalExpireMinutes\": 1", "join Steve", "/solomining spawn", "tick 620",
                "entities 80", "tick 600", "entities 80", "/solomining spawnat 5 65 5", "/solomining expire",
                "block 5 65 5", "entities 8", "/solomining expire");
        // The slice between the two tick echoes holds only the half-life period, in which monster
        // #2 must emerge.
        String leak = out.substring(out.indexOf("$ tick 620"), out.indexOf("$ tick 600"));
        assertTrue(leak.matches("(?s).*leaking monsters!.*#2 solomining:\\w+ .*anims \\{emerge=emerge}.*"), out);
        String collapse = out.substring(out.indexOf("$ tick 600"), out.indexOf("$ /solomining spawnat"));
        assertTrue(collapse.contains("[advancement Steve] Gate Collapse"), out);
        // A split length of 11 means 10 "minecraft:zombie" mentions in the collapse slice.
        assertEquals(11, collapse.split("minecraft:zombie").length, out);
        assertTrue(out.contains("The nearest unused gate expires now.\n$ block 5 65 5\n> 5, 65, 5: minecraft:air"), out);
        assertTrue(out.contains("minecraft:explosion="), out);
        assertTrue(out.contains("There is no unused gate nearby."), out);
        // After collapse and the forced expiry, the saved state holds no gates.
        portal(0, 0);
    }

    @Test
    void j8PlazaTakesGatesUpToItsMaximum() throws Exception {
        // The plaza holds two gates. The three spawns are made 60 blocks away after the plaza is
        // set at 0 65 0, and the third must be refused as full.
        String out = run(null, "\"gatePlazaForCatalystPortals\": true, \"gatePlazaMaxPortals\": 2", "join Steve",
                "/solomining plaza info", "/solomining plaza set 20", "/solomining plaza info", "tp 60 65 60",
                "/solomining spawn", "/solomining spawn", "/solomining spawn", "/solomining plaza info",
                "/solomining plaza clear", "/solomining plaza info");
        assertTrue(out.contains("Gate plaza set at 0 65 0, radius 20.\n$ /solomining plaza info\n[toast] Solo Mining"
                + " — Gate plaza in minecraft:overworld at 0 65 0, radius 20: 0/2 gates."), out);
        assertTrue(out.contains("The gate plaza is full.\n$ /solomining plaza info\n[toast] Solo Mining"
                + " — Gate plaza in minecraft:overworld at 0 65 0, radius 20: 2/2 gates."), out);
        assertTrue(out.contains("The gate plaza was removed.\n$ /solomining plaza info\n[toast] Solo Mining"
                + " — There is no gate plaza."), out);
    }

    @Test
    void j9AdminCommandsNeedOpUnlessTurnedOff() throws Exception {
        // Alex, the last player to join, tries spawn and plaza set without op and spawn at op
        // level 1; all three are refused. Only the spawn at op level 2 leaves a gate.
        String out = run(null, "", "join Steve", "join Alex", "/solomining spawn", "/solomining plaza set",
                "op Alex 1", "/solomining spawn", "op Alex 2", "/solomining spawn");
        assertEquals(4, out.split("\n\\[chat Alex] Incorrect argument for command").length, out);
        assertTrue(out.contains("solomining plaza set<--[HERE]"), out);
        portal(0, 1);
        // The second run uses the same folder. With the op check off, Alex's expire acts on the
        // gate saved by the first run and triggers a collapse.
        out = run(null, "\"adminCommandsRequireOp\": false", "join Steve", "join Alex", "/solomining expire");
        assertTrue(out.contains("[advancement Alex] Gate Collapse"), out);
    }

    @Test
    void j11GateFrameAndPlaneCannotBeBroken() throws Exception {
        // Tries to break the portal plane and three frame blocks; a query then confirms that
        // another plane block is still there.
        String out = run(null, "", "join Steve", "/solomining spawnat 5 65 5", "break 5 65 5", "break 4 66 5",
                "break 4 67 5", "break 7 68 5", "block 6 67 5");
        for (String block : new String[] {"mining_portal[axis=x] at 5, 65, 5", "gate_frame at 4, 66, 5",
                "gate_frame_lamp at 4, 67, 5", "gate_frame at 7, 68, 5"}) {
            assertTrue(out.contains("solomining:" + block + " is unbreakable"), out);
        }
        assertTrue(out.contains("6, 67, 5: solomining:mining_portal[axis=x]"), out);
    }

    /** J12: the test-only mod gatecaller (loaded by the host's loader) runs the README's caller on the started server. */
    @Test
    void j12AnotherModSpawnsListsAndClosesGatesThroughTheApi() throws Exception {
        // The gatecaller mod summons a rank A elite gate at 5 65 0, lists and closes it, and then
        // tries an unknown rank Z.
        String out = run(null, "", "join Steve", "/gatecaller A", "block 5 66 0", "/gatecaller Z");
        assertTrue(out.contains("A gate was summoned: Elite Gate (Rank A) at 5 65 0."), out);
        assertTrue(out.contains("elite gate of rank A at 5, 65, 0") && out.contains("closed: true, again: false"), out);
        // The block above the gate's base is air once the gate is closed.
        assertTrue(out.contains("> 5, 66, 0: minecraft:air"), out);
        assertTrue(out.contains("refused: Unknown rank: Z (expected one of [E, D, C, B, A, S, S+, S*]); 0 gates"), out);
    }

    /** One group: the one-minute delay is not doubled, and the gate is the whole party's. */
    @Test
    void aPartySharesOneTimerAndGate() throws Exception {
        // The partylink mod forms one party. 1220 ticks passes the undoubled one-minute delay, and
        // the party's single gate must admit both players.
        String out = run("partylink", NATURAL, "join Steve", "join Alex", "party Steve", "tick 1220");
        assertTrue(out.contains("Alex is in Steve's party of 2"), out);
        assertEquals(2, portal(0, 1).getAsJsonArray("allowedPlayers").size());
    }

    @Test
    void naturalGatesWaitWhileThePlazaIsFull() throws Exception {
        // With room for one plaza gate, Alex moves 50 blocks away and 4000 ticks pass. Only one
        // gate may exist, and it must be at the plaza.
        String out = run(null, NATURAL + ", \"gatePlazaMaxPortals\": 1", "join Steve", "/solomining plaza set 10",
                "join Alex", "tp 50 65 50", "tick 4000");
        assertTrue(portal(0, 1).get("atPlaza").getAsBoolean(), out);
    }
}
