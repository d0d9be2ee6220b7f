package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 12: the loader applies the mod's mixins (J35, J37's cap) and the optional mods' bridges work (J36-J38). */
class MixinCompatTest {
    /**
     * The thread name every shader line must report; a step run on any other thread leaves its
     * expected line unmatched.
     */
    private static final String WORKER = "Solo Mining Shader Compiler";

    @TempDir
    Path dir;

    @Test
    void shaderStepsRunOnTheCompileThread() throws Exception {
        String out = HostRun.run(dir);
        // Each assertion passes the whole output as its message, so a failure prints everything
        // the host wrote.
        assertTrue(out.contains("compiled host_gui (core/gui.fsh) on " + WORKER), out);
        // decompileShader compiles inside itself: the nested compile runs inline on the same thread.
        assertTrue(out.contains("decompiled on " + WORKER + " (its compile on " + WORKER + ")"), out);
        assertTrue(out.contains("reflected on " + WORKER + ", closed on " + WORKER), out);
        // A compile failure must reach the renderer's side as an IllegalArgumentException, not
        // just be logged on the worker.
        assertTrue(out.contains("compile error reached the renderer as java.lang.IllegalArgumentException"), out);
    }

    @Test
    void partyMemberIsToldOfAndAdmittedToTheLeadersGateAStrangerIsNot() throws Exception {
        // Party access mode is what separates Alex from Bob in the checks below. The config is
        // written before the run so the host reads it at start.
        HostRun.config(dir, "{\"useToastMessages\": false, \"portalAccessMode\": \"party\", \"naturalPortalMinDistance\": 0,"
                + " \"naturalPortalMaxDistance\": 0, \"portalTransitionSeconds\": 0}");
        // Alex joins Steve's party before Steve summons the gate, so Alex is a member and Bob, who
        // never joins a party, is the stranger.
        List<String> lines = new ArrayList<>(List.of("join Steve", "join Alex", "join Bob", "as Alex", "party Steve",
                "as Steve", "/solomining spawn"));
        // The gate forms within one block of the spawn: each walks over those nine spots.
        for (String who : List.of("Bob", "Alex")) {
            lines.add("as " + who);
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    lines.add("tp " + (x + 0.5) + " 65 " + (z + 0.5));
                }
            }
        }
        // Bob's walk is scripted before Alex's, so Bob's refusal happens before Alex enters the
        // lobby.
        String out = HostRun.runWithMods(dir, "partylink", lines.toArray(String[]::new));
        // Alex must get the summon notice and lobby entry; Bob must get neither, only the refusal.
        assertTrue(out.contains("[chat Alex] [Solo Mining] A gate was summoned:"), out);
        assertFalse(out.contains("[chat Bob] [Solo Mining] A gate was summoned:"), out);
        assertTrue(out.contains("[chat Bob] [Solo Mining] This gate is not yours."), out);
        assertTrue(out.contains("[chat Alex] [Solo Mining] You entered the gate lobby."), out);
        assertFalse(out.contains("[chat Bob] [Solo Mining] You entered the gate lobby."), out);
    }

    @Test
    void companionHitOnAGateMonsterIsCappedAPlayersIsNotAndTheCompanionStays() throws Exception {
        // The player gets a gate and readies, then tames a polar bear and sets it on the nearest
        // monster. Eleven ticks later the player strikes with the sword, and "entities 8" finally
        // lists what is near.
        String out = HostRun.runWithMods(dir, "loyalcompanions", "join Steve", "give minecraft:diamond_sword",
                "/solomining spawnat 10 65 0", "tp 10.5 66 0.5", "tick 100", "/solomining ready", "tick 200",
                "tame minecraft:polar_bear", "sic nearest", "tick 11", "attack nearest", "entities 8");
        // Health lost per hit, in order: the companion's (polar bear, attack 6), then the player's sword.
        Map<String, Double> health = new HashMap<>();
        List<Double> lost = new ArrayList<>();
        // The first hit on an id measures its loss from the max health; later hits measure from
        // the previous value. For example, "health 17/20" then "health 9/20" gives losses 3 and 8.
        Matcher m = Pattern.compile("hit (#\\d+) .*?health ([\\d.]+)/([\\d.]+)").matcher(out);
        while (m.find()) {
            double now = Double.parseDouble(m.group(2));
            lost.add(health.getOrDefault(m.group(1), Double.parseDouble(m.group(3))) - now);
            health.put(m.group(1), now);
        }
        // Exactly two hits are expected: the companion's first, then the player's.
        assertEquals(2, lost.size(), out);
        // The companion's hit must land and lose at most 3 health (3.01 allows for rounding),
        // while the player's sword must take more than 3.
        assertTrue(lost.get(0) > 0.0 && lost.get(0) <= 3.01, out);
        assertTrue(lost.get(1) > 3.0, out);
        // Only the text after the final entities command is searched, so the bear's earlier
        // mentions don't count; it must still be listed at the end.
        assertTrue(out.substring(out.indexOf("$ entities")).contains("minecraft:polar_bear"), out);
    }

    /**
     * J38 with the worldbosses stand-in: its blade raises a run to S+, and its varkhul (the custom-mobs default boss
     * of deep_cave from S+) rules with the world-boss health multiplier; without the mod neither exists.
     */
    @Test
    void worldBossGearRaisesTheRankAndVarkhulRulesOnlyWithTheMod() throws Exception {
        // Three main rooms, almost no monsters, the deep_cave theme, and no affixes or mini
        // bosses. Global health and damage are scaled to 0.05, and world-boss health is doubled.
        String config = "{\"configVersion\": 6, \"dungeonMinMainRooms\": 3, \"dungeonMaxMainRooms\": 3,"
                + " \"dungeonMonsterCountMultiplier\": 0.1, \"dungeonMonsterCountBonus\": -100,"
                + " \"partyExtraMonsterMinPerReadyPlayer\": 0, \"partyExtraMonsterMaxPerReadyPlayer\": 0,"
                + " \"forcedTheme\": \"deep_cave\", \"portalTransitionSeconds\": 0, \"gateAffixes\": false,"
                + " \"enableMiniBosses\": false, \"globalMonsterHealthMultiplier\": 0.05,"
                + " \"globalMonsterDamageMultiplier\": 0.05, \"worldBossDungeonBossHealthMultiplier\": 2.0}";
        // The same fight script runs in both hosts, so the outputs differ only by whether the mod
        // is loaded.
        String fight = "/solomining ready\ntick 300\nattack nearest 10\ntick 200\nentities 200";
        // Separate folders "on" and "off" keep the two hosts' worlds and configs apart.
        try (HostRun.Live host = new HostRun.Live(dir.resolve("on"), "worldbosses", config)) {
            String out = host.act("join Steve\ngive worldbosses:worldbreaker_blade\ngive minecraft:diamond_sword\nhold 1\n"
                    + "/solomining spawnat 10 65 0\ntp 10.5 65 0.5\n" + fight);
            assertTrue(out.contains("Rank S+ Normal Gate started"), out);
            // 300 health x (6.5 + 1.9 at S+) x 0.05 global x 2.0 world boss x 0.5 (the entry) x the softened boss factor 1.1..1.74
            Matcher boss = Pattern.compile("worldbosses:varkhul \"Varkhul\" at .*?, health [\\d.]+/([\\d.]+)").matcher(out);
            assertTrue(boss.find(), out);
            double health = Double.parseDouble(boss.group(1));
            assertTrue(health >= 138.0 && health <= 218.3, out);
        }
        try (HostRun.Live host = new HostRun.Live(dir.resolve("off"), null, config)) {
            // Without the mod the blade cannot add to the rank, so the S+ gate is summoned with
            // the test command. Its block coordinates are read from the summon message.
            Matcher gate = Pattern.compile("summoned: Normal Gate \\(Rank S\\+\\) at (\\S+) (\\S+) (\\S+)\\.")
                    .matcher(host.act("join Steve\ngive worldbosses:worldbreaker_blade\ngive minecraft:diamond_sword\n/solomining test S+ normal"));
            // The unknown-item message proves the mod's item is absent in this host; host.all
            // holds its whole output so far.
            assertTrue(host.all.toString().contains("unknown item worldbosses:worldbreaker_blade") && gate.find(), host.all.toString());
            // Adding 0.5 to x and z places the player at the centre of the gate's block.
            String out = host.act("tp " + (Integer.parseInt(gate.group(1)) + 0.5) + " " + gate.group(2) + " "
                    + (Integer.parseInt(gate.group(3)) + 0.5) + "\n" + fight);
            // A boss must still appear, but no entity of the mod's namespace may appear anywhere
            // in the output.
            assertTrue(out.contains("The boss has appeared") && !out.contains("worldbosses:"), out);
        }
    }
}
