/*
 * Plays whole dungeon runs through HostRun.Live, keeping one host open per config and sending it
 * batches of action lines, so that later actions can use coordinates or ids printed by earlier
 * ones. Each host's config is SHORT plus test-specific keys, and most runs start with ENTER, which
 * spawns a gate at 10 65 0 and clicks it. Reward chest and room positions come from DungeonBuilder
 * applied to the dungeon that saved() reads back from the world state. Assertions test printed
 * messages, "info" output about dimension and inventory, and block or entity listings.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrodex.solomining.HostRun.Live;
import com.melrodex.solomining.dungeon.DungeonBuilder;
import com.melrodex.solomining.dungeon.DungeonInstance;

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
    /**
     * Starts with a comma because live joins it straight after SHORT.
     */
    static final String ROOMS = ", \"valleyMode\": false";
    /**
     * ENTER clicks the gate it just spawned, so the player enters through use, not by walking into
     * it.
     */
    static final String ENTER = "join Steve\n/solomining spawnat 10 65 0\nuse 10 65 0";

    /**
     * Subfolders let one test start several hosts, as j14 and j19 do. j20 starts a second host in
     * the same subfolder to restart on the saved world.
     */
    @TempDir
    Path dir;

    /** A host in dir/sub with the short-run config plus these keys. */
    private Live live(String sub, String config) throws Exception {
        // The JSON is "{" + SHORT + config + "}", so config must be empty or begin with a comma,
        // like ROOMS.
        return new Live(dir.resolve(sub), null, "{" + SHORT + config + "}");
    }

    @Test
    void j16FullRunClearsWithRewardExitAndPoints() throws Exception {
        // The first rank threshold is 1, so the single hunter point from this run is expected to
        // show as "Hunter rank D" in the stats.
        try (Live host = live("a", ROOMS + ", \"dungeonBossHealthMultiplier\": 0.2, \"hunterRankPoints\": [1, 50, 60, 70, 80]")) {
            host.act(ENTER + "\n/solomining ready\ntick 20");
            assertTrue(host.act("render").contains("Rank E · Normal Gate"));
            // A second killAll after 40 ticks catches monsters that only appear once the first
            // wave is dead, such as the boss this test expects. killAll stops early when no living
            // monster is listed.
            String fight = host.killAll() + host.act("tick 40") + host.killAll();
            assertTrue(fight.contains("The boss has appeared") && fight.contains("Gate Cleared")
                    && fight.contains("Run summary") && fight.contains("hunter points +1"), fight);
            // saved() waits 201 ticks for the periodic save and then reads the first dungeon, so
            // the chest position comes from the current run.
            BlockPos chest = DungeonBuilder.rewardChestPos(host.saved());
            // Opens the chest, then stands 4.5 blocks east of it for 61 ticks; the last info must
            // report the overworld.
            String end = host.act("use " + chest.getX() + " " + chest.getY() + " " + chest.getZ() + "\ninfo\n/solomining stats\n"
                    + "tp " + (chest.getX() + 4.5) + " " + chest.getY() + " " + (chest.getZ() + 0.5) + "\ntick 61\ninfo");
            assertTrue(end.contains("opened") && end.contains("Hunter rank D") && end.contains("xp level")
                    && end.contains("in minecraft:overworld"), end);
        }
    }

    @Test
    void j13EnterByClickAndByWalkingIntoTheBuiltLobby() throws Exception {
        try (Live host = live("a", ROOMS)) {
            // The block queries check the lobby around 100000 180 100000, including the floor
            // under it, which must not be air. Alex then enters by walking into the gate at 10.5
            // 65 0.5 instead of clicking it.
            String in = host.act(ENTER + "\ninfo\nblock 100000 179 100000\nblock 100000 180 99997\nblock 100000 180 100003\n"
                    + "block 99997 180 100000\n/solomining exit\njoin Alex\ntp 10.5 65 0.5\ntick 61\ninfo\nentities 12");
            // A split length of 2 means "Hunter Trader" occurs exactly once, because text always
            // follows the entity listing.
            assertTrue(in.contains("[advancement Steve] Through the Gate") && in.contains("in solomining:dungeon")
                    && in.contains("dungeon_exit_crystal") && in.contains("solomining:ready_pedestal")
                    && in.contains("solomining:exit_portal") && in.contains("solomining:hunter_shop")
                    && !in.contains("100000, 179, 100000: minecraft:air") && in.contains("[advancement Alex] Through the Gate")
                    && in.split("Hunter Trader").length == 2, in);
        }
    }

    @Test
    void j14ReadyByCommandPedestalAndTimeoutBuildsTheValleyOrRooms() throws Exception {
        // Without ROOMS the run builds the valley, and the build message must come before the
        // start.
        try (Live valley = live("a", "")) {
            String built = valley.act(ENTER + "\n/solomining ready\ntick 200");
            assertTrue(built.contains("Building the gate... ") && built.contains("Normal Gate started"), built);
        }
        // Every lobby player must be ready, with a 3-second timeout, which is 60 ticks.
        try (Live rooms = live("b", ROOMS + ", \"requireAllLobbyPlayersReady\": true, \"lobbyReadyTimeoutSeconds\": 3")) {
            // Only Alex readies, by using the pedestal at 100000 180 99997, so after 5 ticks the
            // count is 1 of 2 and nothing has started.
            String lobby = rooms.act(ENTER + "\njoin Alex\nuse 10 65 0\nuse 100000 180 99997\ntick 5");
            assertTrue(lobby.contains("Alex is ready (1/2)") && !lobby.contains("Gate started"), lobby);
            // After 65 ticks in total the timeout has passed, and Alex stands at the run's start
            // position, 100000.5 120.0 100220.5.
            assertTrue(rooms.act("tick 60\nas Alex\ninfo").contains("at 100000.5 120.0 100220.5"));
        }
    }

    @Test
    void j15MonstersEliteBossAbilitiesPhasesAffixesBossBarGlowAndPointer() throws Exception {
        // A mini-boss threshold of 0 lets an elite appear even at rank E. The forced SWIFT affix
        // shows up as "Swift".
        try (Live host = live("a", ROOMS + ", \"miniBossFromRankScore\": 0, \"forcedGateAffixes\": [\"SWIFT\"],"
                + " \"announceBossAbilities\": true, \"dungeonBossHealthMultiplier\": 0.5, \"useDungeonBossBar\": true")) {
            String run = host.act(ENTER + "\n/solomining ready\ntick 20\nentities 400\nrender");
            assertTrue(run.contains("Swift") && run.contains("glowing") && run.contains("Nearest monster: ")
                    && run.contains("[draw] boss bar SYSTEM // Rank E"), run);
            String fight = host.killAll();
            assertTrue(fight.contains("ELITE APPEARED") && fight.contains("Elite Slayer") && fight.contains("The boss has appeared")
                    && fight.contains("gathering power") && fight.contains("The Boss Is Enraged") && fight.contains("Gate Cleared"), fight);
            // The mini-boss chest is looked up from the saved dungeon and must exist as a chest
            // block after the elite is killed.
            BlockPos chest = DungeonBuilder.miniBossRewardChestPos(host.saved());
            assertTrue(host.act("block " + chest.getX() + " " + chest.getY() + " " + chest.getZ()).contains("minecraft:chest"));
        }
    }

    @Test
    void j17TimeUpAndRedGateSurrenderFailTheRun() throws Exception {
        // A one-minute limit with no per-rank extra: 1201 ticks is one tick past 1200, which is 60
        // seconds.
        try (Live host = live("a", ROOMS + ", \"dungeonTimeLimitMinutes\": 1, \"dungeonTimeLimitMinutesPerRank\": 0")) {
            assertTrue(host.act(ENTER + "\n/solomining ready\ntick 1201\ninfo").contains("Time is up! The gate run failed."));
            // Reads the red gate's coordinates from the test command's reply so that the next
            // batch can click it.
            Matcher red = Pattern.compile("Red Gate \\(Rank E\\) at (\\S+) (\\S+) (\\S+)\\.").matcher(host.act("/solomining test E red"));
            assertTrue(red.find());
            // The first exit surrenders the red gate; the second then returns the player to the
            // overworld.
            String out = host.act("use " + red.group(1) + " " + red.group(2) + " " + red.group(3)
                    + "\n/solomining ready\ntick 5\n/solomining exit\n/solomining exit\ninfo");
            assertTrue(out.contains("You surrendered the red gate.") && out.contains("Every hunter surrendered")
                    && out.contains("in minecraft:overworld"), out);
        }
    }

    @Test
    void j18LeaveByCommandPortalCrystalThenReturnRescueAndClose() throws Exception {
        try (Live host = live("a", ROOMS)) {
            // Leaves three ways (command, walking into the portal at 100000.5 180 100003.5, and
            // using the exit crystal), with a return after each. The script then closes the gate
            // and tries a rescue while standing in the dungeon dimension.
            String out = host.act(ENTER + "\n/solomining exit\ninfo\n/solomining return\ntp 100000.5 180 100003.5\ntick 61\ninfo\n"
                    + "/solomining return\ngive solomining:dungeon_exit_crystal\nuseitem\ninfo\n/solomining return\n/solomining close\n"
                    + "tp 0 100 0 solomining:dungeon\n/solomining rescue\ninfo");
            // A split length of 4 means three "You left the gate." messages, one per way out. The
            // final info must show the overworld and an empty inventory, so the used crystal is
            // gone.
            assertTrue(out.split("You left the gate\\.").length == 4 && out.contains("You are back in the gate lobby.")
                    && out.contains("The gate was closed.") && out.contains("You belong to no gate here")
                    && out.endsWith("in minecraft:overworld, food 20, xp level 0, SURVIVAL\n> effects: []\n> inventory (selected 0): {}\n"), out);
        }
    }

    @Test
    void j19DeathIsCancelledAndTheDeathModeApplied() throws Exception {
        // modes and seen are paired by index, and each mode gets its own subfolder.
        String[] modes = {"rescue", "drop", "hardcore"};
        String[] seen = {"YOU WERE RESCUED", "YOU DIED", "ELIMINATED"};
        for (int i = 0; i < 3; i++) {
            try (Live host = live(modes[i], ROOMS + ", \"dungeonDeathMode\": \"" + modes[i] + "\"")) {
                String out = host.act(ENTER + "\n/solomining ready\ntick 5\nhurt 100\ntick 5\ninfo");
                // Rescue and drop keep the player in the dungeon, while hardcore ends in the
                // overworld. Only rescue leaves an exit crystal in the inventory.
                assertTrue(out.contains(seen[i]) && out.contains(i < 2 ? "in solomining:dungeon" : "in minecraft:overworld")
                        && out.contains("dungeon_exit_crystal") == (i == 0), out);
            }
        }
    }

    @Test
    void j20ReconnectVoidAndARestartMidRun() throws Exception {
        // With returnToWorldOnRejoin off, a rejoining player stays in the dungeon run.
        String config = ROOMS + ", \"returnToWorldOnRejoin\": false";
        try (Live host = live("a", config)) {
            // After rejoining, the player is moved to y 60, below the run's start height of 120.5,
            // and the void rescue must bring them back to the overworld with an empty inventory.
            String out = host.act(ENTER + "\n/solomining ready\nleave Steve\njoin Steve\ntick 30\ninfo\ntp 100000.5 60 100220.5\ntick 4\ninfo");
            assertTrue(out.contains("Steve joined at 100000.5 120.5 100220.5 in solomining:dungeon")
                    && out.contains("You rejoined your gate run.") && out.contains("You fell into the void and were rescued.")
                    && out.endsWith("in minecraft:overworld, food 20, xp level 0, SURVIVAL\n> effects: []\n> inventory (selected 0): {}\n"), out);
        }
        // A new host in the same folder restarts the same world. The same config is written again,
        // and the run must still be live with about 19 minutes left.
        try (Live again = live("a", config)) {
            String out = again.act("join Steve\n/solomining return\ntick 1\nrender");
            assertTrue(out.contains("You are back in your gate.") && out.contains("Time left: 19:"), out);
        }
    }

    @Test
    void j21OnlyOresBreakNoPlacingNoDropsAndTheLobbyStays() throws Exception {
        // Dungeon monsters are zombies, like the overworld's gate-collapse invasion.
        Files.writeString(Files.createDirectories(dir.resolve("a/run/config")).resolve("solomining_custom_mobs.json"), "{\"normalMobs\": [{\"themes\": []}]}");
        try (Live host = live("a", ROOMS)) {
            // First kills a zombie from the overworld collapse (it drops rotten flesh). Then it
            // enters, tries to break the lobby floor, readies, breaks a non-ore block in the run,
            // and tries to place cobblestone.
            String out = host.act("join Steve\ngive minecraft:diamond_sword\n/solomining spawnat 5 65 5\n/solomining expire\nattack nearest 4\n"
                    + "tick 2\nentities 8\n/solomining spawnat 10 65 0\nuse 10 65 0\nbreak 100000 179 100000\n/solomining ready\ntick 61\n"
                    + "break 100000 119 100221\ntick 61\ngive minecraft:cobblestone\nhold 2\nuse 100000 119 100221");
            assertTrue(out.contains(" minecraft:rotten_flesh") && out.contains("The lobby cannot be broken.") && out.contains("Only ores can be mined in a gate.")
                    && out.contains("You cannot place blocks in a gate."), out);
            // Captures a dungeon zombie's id and its "x y z" position from a wide entity listing.
            Matcher zombie = Pattern.compile("#(\\d+) minecraft:zombie \"[^\"]*\" at (\\S+ \\S+ \\S+),").matcher(host.act("entities 600"));
            assertTrue(zombie.find());
            // Killing it inside the gate must not drop rotten flesh, unlike the overworld zombie
            // earlier.
            String kill = host.act("tp " + zombie.group(2) + "\nattack " + zombie.group(1) + " 4\ntick 2\nentities 4");
            assertTrue(kill.contains("(dead)") && !kill.contains("rotten_flesh"), kill);
            // (?s) lets .* span the multi-line reply. If findOre returns "none", the break fails
            // and the match fails.
            assertTrue(host.act("break " + findOre(host, host.saved())).matches("(?s).*> broke minecraft:\\w+_ore at .*"));
        }
    }

    /** "X Y Z" of the first ore in a wall band (11 to 18 out, 1 to 8 up) of a room. */
    private static String findOre(Live host, DungeonInstance d) throws Exception {
        // Scans room by room and height by height from 1 to 8, sending one batch of block queries
        // per height. The first ore reported wins.
        for (BlockPos c : DungeonBuilder.roomCenters(d)) {
            for (int y = 1; y < 9; y++) {
                StringBuilder scan = new StringBuilder();
                for (int x = -18; x <= 18; x++) {
                    for (int z = -18; z <= 18; z++) {
                        // The largest of |x| and |z| must be 11 to 18, which gives a square ring
                        // of 37 × 37 − 21 × 21 = 928 positions per height.
                        scan.append(Math.max(Math.abs(x), Math.abs(z)) > 10 ? "block " + (c.getX() + x) + " " + (c.getY() + y) + " " + (c.getZ() + z) + "\n" : "");
                    }
                }
                Matcher m = Pattern.compile("> (-?\\d+), (-?\\d+), (-?\\d+): minecraft:\\w+_ore").matcher(host.act(scan.toString()));
                if (m.find()) {
                    return m.group(1) + " " + m.group(2) + " " + m.group(3);
                }
            }
        }
        // No ore in any ring gives "none", which the caller's break cannot match.
        return "none";
    }
}
