package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.melrodex.solomining.dungeon.DungeonBuilder;
import com.melrodex.solomining.dungeon.DungeonInstance;
import com.melrodex.solomining.dungeon.SoloMiningState;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13-J21: a dungeon run from entry to exit, in the host as the README starts it. */
class DungeonRunTest {
    /** Short runs: one weak monster, rooms instead of the valley, no natural gates. */
    static final String SHORT = "\"configVersion\": 6, \"dungeonMonsterCountMultiplier\": 0.1, \"dungeonMonsterCountBonus\": -100,"
            + " \"partyExtraMonsterMinPerReadyPlayer\": 0, \"partyExtraMonsterMaxPerReadyPlayer\": 0, \"bossIntroTicks\": 20,"
            + " \"globalMonsterHealthMultiplier\": 0.05, \"globalMonsterDamageMultiplier\": 0.05, \"enableNaturalPortalSpawns\": false";
    static final String ROOMS = ", \"valleyMode\": false";
    static final String ENTER = "join Steve\n/solomining spawnat 10 65 0\nuse 10 65 0";
    static final Pattern MOB = Pattern.compile("#(\\d+) (?!minecraft:(player|villager|item))\\S+ \"[^\"]*\" at (\\S+) (\\S+) (\\S+), health (?!0\\.0/)");

    @TempDir
    Path dir;

    /** The host driven one action at a time, so later actions can use what earlier ones printed. */
    final class Live implements AutoCloseable {
        final Process process;
        final BufferedReader out;
        final Writer in;
        final StringBuilder all = new StringBuilder();

        final Path home;

        Live(String sub, String config) throws Exception {
            home = dir.resolve(sub);
            Files.createDirectories(home.resolve("run/config"));
            Files.writeString(home.resolve("run/config/solomining.json"), "{" + SHORT + config + "}");
            process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), "-Dsolomining.updateUrl=http://127.0.0.1:9/",
                    "net.minecraft.server.Main").directory(home.toFile()).redirectErrorStream(true).start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** Runs the lines and returns what they printed (a "tick 0" marks the end). */
        String act(String lines) throws Exception {
            in.write(lines + "\ntick 0\n");
            in.flush();
            StringBuilder text = new StringBuilder();
            for (String l = out.readLine(); l != null && !l.startsWith("> ticked 0 "); l = out.readLine()) {
                text.append(l.equals("$ tick 0") ? "" : l + "\n");
            }
            all.append(text);
            return text.toString();
        }

        /** Walks up to every living monster and hits it until none is left. */
        String killAll() throws Exception {
            String text = "";
            for (int round = 0; round < 12; round++) {
                Matcher m = MOB.matcher(act("entities 400"));
                if (!m.find()) {
                    break;
                }
                text += act("tp " + m.group(3) + " " + m.group(4) + " " + m.group(5) + "\nattack " + m.group(1) + " 40\ntick 30");
            }
            return text;
        }

        DungeonInstance saved() throws Exception {
            act("tick 201");
            return new Gson().fromJson(Files.readString(home.resolve("run/world/data/solomining-state.json")),
                    SoloMiningState.class).dungeons.get(0);
        }

        @Override
        public void close() throws Exception {
            in.write("stop\n");
            in.flush();
            for (String l = out.readLine(); l != null; l = out.readLine()) {
                all.append(l).append('\n');
            }
            process.waitFor();
        }
    }

    @Test
    void j16FullRunClearsWithRewardExitAndPoints() throws Exception {
        try (Live host = new Live("a", ROOMS + ", \"dungeonBossHealthMultiplier\": 0.2, \"hunterRankPoints\": [1, 50, 60, 70, 80]")) {
            host.act(ENTER + "\n/solomining ready\ntick 20");
            assertTrue(host.act("render").contains("Rank E · Normal Gate"));
            String fight = host.killAll() + host.act("tick 40") + host.killAll();
            assertTrue(fight.contains("The boss has appeared") && fight.contains("Gate Cleared")
                    && fight.contains("Run summary") && fight.contains("hunter points +1"), fight);
            BlockPos chest = DungeonBuilder.rewardChestPos(host.saved());
            String end = host.act("use " + chest.getX() + " " + chest.getY() + " " + chest.getZ() + "\ninfo\n/solomining stats\n"
                    + "tp " + (chest.getX() + 4.5) + " " + chest.getY() + " " + (chest.getZ() + 0.5) + "\ntick 61\ninfo");
            assertTrue(end.contains("opened") && end.contains("Hunter rank D") && end.contains("xp level")
                    && end.contains("in minecraft:overworld"), end);
        }
    }

    @Test
    void j13EnterByClickAndByWalkingIntoTheBuiltLobby() throws Exception {
        try (Live host = new Live("a", ROOMS)) {
            String in = host.act(ENTER + "\ninfo\nblock 100000 179 100000\nblock 100000 180 99997\nblock 100000 180 100003\n"
                    + "block 99997 180 100000\n/solomining exit\njoin Alex\ntp 10.5 65 0.5\ntick 61\ninfo\nentities 12");
            assertTrue(in.contains("[advancement Steve] Through the Gate") && in.contains("in solomining:dungeon")
                    && in.contains("dungeon_exit_crystal") && in.contains("solomining:ready_pedestal")
                    && in.contains("solomining:exit_portal") && in.contains("solomining:hunter_shop")
                    && !in.contains("100000, 179, 100000: minecraft:air") && in.contains("[advancement Alex] Through the Gate")
                    && in.split("Hunter Trader").length == 2, in);
        }
    }

    @Test
    void j14ReadyByCommandPedestalAndTimeoutBuildsTheValleyOrRooms() throws Exception {
        try (Live valley = new Live("a", "")) {
            String built = valley.act(ENTER + "\n/solomining ready\ntick 200");
            assertTrue(built.contains("Building the gate... ") && built.contains("Normal Gate started"), built);
        }
        try (Live rooms = new Live("b", ROOMS + ", \"requireAllLobbyPlayersReady\": true, \"lobbyReadyTimeoutSeconds\": 3")) {
            String lobby = rooms.act(ENTER + "\njoin Alex\nuse 10 65 0\nuse 100000 180 99997\ntick 5");
            assertTrue(lobby.contains("Alex is ready (1/2)") && !lobby.contains("Gate started"), lobby);
            assertTrue(rooms.act("tick 60\nas Alex\ninfo").contains("at 100000.5 120.0 100220.5"));
        }
    }

    @Test
    void j15MonstersEliteBossAbilitiesPhasesAffixesBossBarGlowAndPointer() throws Exception {
        try (Live host = new Live("a", ROOMS + ", \"miniBossFromRankScore\": 0, \"forcedGateAffixes\": [\"SWIFT\"],"
                + " \"announceBossAbilities\": true, \"dungeonBossHealthMultiplier\": 0.5, \"useDungeonBossBar\": true")) {
            String run = host.act(ENTER + "\n/solomining ready\ntick 20\nentities 400\nrender");
            assertTrue(run.contains("Swift") && run.contains("glowing") && run.contains("Nearest monster: ")
                    && run.contains("[draw] boss bar SYSTEM // Rank E"), run);
            String fight = host.killAll();
            assertTrue(fight.contains("ELITE APPEARED") && fight.contains("Elite Slayer") && fight.contains("The boss has appeared")
                    && fight.contains("gathering power") && fight.contains("The Boss Is Enraged") && fight.contains("Gate Cleared"), fight);
            BlockPos chest = DungeonBuilder.miniBossRewardChestPos(host.saved());
            assertTrue(host.act("block " + chest.getX() + " " + chest.getY() + " " + chest.getZ()).contains("minecraft:chest"));
        }
    }

    @Test
    void j17TimeUpAndRedGateSurrenderFailTheRun() throws Exception {
        try (Live host = new Live("a", ROOMS + ", \"dungeonTimeLimitMinutes\": 1, \"dungeonTimeLimitMinutesPerRank\": 0")) {
            assertTrue(host.act(ENTER + "\n/solomining ready\ntick 1201\ninfo").contains("Time is up! The gate run failed."));
            Matcher red = Pattern.compile("Red Gate \\(Rank E\\) at (\\S+) (\\S+) (\\S+)\\.").matcher(host.act("/solomining test E red"));
            assertTrue(red.find());
            String out = host.act("use " + red.group(1) + " " + red.group(2) + " " + red.group(3)
                    + "\n/solomining ready\ntick 5\n/solomining exit\n/solomining exit\ninfo");
            assertTrue(out.contains("You surrendered the red gate.") && out.contains("Every hunter surrendered")
                    && out.contains("in minecraft:overworld"), out);
        }
    }

    @Test
    void j18LeaveByCommandPortalCrystalThenReturnRescueAndClose() throws Exception {
        try (Live host = new Live("a", ROOMS)) {
            String out = host.act(ENTER + "\n/solomining exit\ninfo\n/solomining return\ntp 100000.5 180 100003.5\ntick 61\ninfo\n"
                    + "/solomining return\ngive solomining:dungeon_exit_crystal\nuseitem\ninfo\n/solomining return\n/solomining close\n"
                    + "tp 0 100 0 solomining:dungeon\n/solomining rescue\ninfo");
            assertTrue(out.split("You left the gate\\.").length == 4 && out.contains("You are back in the gate lobby.")
                    && out.contains("The gate was closed.") && out.contains("You belong to no gate here")
                    && out.endsWith("in minecraft:overworld, food 20, xp level 0, SURVIVAL\n> effects: []\n> inventory (selected 0): {}\n"), out);
        }
    }

    @Test
    void j19DeathIsCancelledAndTheDeathModeApplied() throws Exception {
        String[] modes = {"rescue", "drop", "hardcore"};
        String[] seen = {"YOU WERE RESCUED", "YOU DIED", "ELIMINATED"};
        for (int i = 0; i < 3; i++) {
            try (Live host = new Live(modes[i], ROOMS + ", \"dungeonDeathMode\": \"" + modes[i] + "\"")) {
                String out = host.act(ENTER + "\n/solomining ready\ntick 5\nhurt 100\ntick 5\ninfo");
                assertTrue(out.contains(seen[i]) && out.contains(i < 2 ? "in solomining:dungeon" : "in minecraft:overworld")
                        && out.contains("dungeon_exit_crystal") == (i == 0), out);
            }
        }
    }

    @Test
    void j20ReconnectVoidAndARestartMidRun() throws Exception {
        String config = ROOMS + ", \"returnToWorldOnRejoin\": false";
        try (Live host = new Live("a", config)) {
            String out = host.act(ENTER + "\n/solomining ready\nleave Steve\njoin Steve\ntick 30\ninfo\ntp 100000.5 60 100220.5\ntick 4\ninfo");
            assertTrue(out.contains("Steve joined at 100000.5 120.5 100220.5 in solomining:dungeon")
                    && out.contains("You rejoined your gate run.") && out.contains("You fell into the void and were rescued.")
                    && out.endsWith("in minecraft:overworld, food 20, xp level 0, SURVIVAL\n> effects: []\n> inventory (selected 0): {}\n"), out);
        }
        try (Live again = new Live("a", config)) {
            String out = again.act("join Steve\n/solomining return\ntick 1\nrender");
            assertTrue(out.contains("You are back in your gate.") && out.contains("Time left: 19:"), out);
        }
    }

    @Test
    void j21OnlyOresBreakNoPlacingAndTheLobbyStays() throws Exception {
        try (Live host = new Live("a", ROOMS)) {
            String out = host.act(ENTER + "\nbreak 100000 179 100000\n/solomining ready\ntick 61\nbreak 100000 119 100221\ntick 61\n"
                    + "give minecraft:cobblestone\nhold 1\nuse 100000 119 100221");
            assertTrue(out.contains("The lobby cannot be broken.") && out.contains("Only ores can be mined in a gate.")
                    && out.contains("You cannot place blocks in a gate."), out);
        }
    }
}
