/*
 * Checks the hunter shop, armour set bonus, blade hit effect, loot and custom mob config, hunter
 * stats, and the static rank and gear tier helpers. Scripted tests start from LOBBY or a kept-open
 * host and parse the host's text output. The shop test runs the host twice in one folder, editing
 * solomining_shop.json between the runs so the second run reads the changed offer. The last test
 * calls HunterProgress and GearTier directly, with no host.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrodex.solomining.HostRun.Live;
import com.melrodex.solomining.dungeon.DungeonBuilder;
import com.melrodex.solomining.dungeon.DungeonInstance;
import com.melrodex.solomining.dungeon.PortalRank;
import com.melrodex.solomining.progress.HunterProgress;
import com.melrodex.solomining.shop.GearTier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J26-J29: hunter shop, gear sets, loot and custom mobs config, stats; in the host as the README starts it. */
class ShopGearTest {
    /**
     * Joins, summons a gate at 10 65 10, stands on it for 61 ticks, and holds the tyrant blade in
     * slot 1.
     */
    static final String LOBBY = "join Steve\n/solomining spawnat 10 65 10\ntp 10 65 10\ntick 61\ngive solomining:tyrant_blade\nhold 1";

    @TempDir
    Path dir;

    @Test
    void j26ShopSellsByPageRankAndPriceAndReadsItsConfig() throws Exception {
        // repeat(32) appends 32 separate give lines, and the joined script is split on newlines
        // into one command each.
        String out = HostRun.run(dir, (LOBBY + "\ngive solomining:hunter_coin 10\nuse 99997 180 100000\nclick 0\nclick 4\nclick 3\nclick 47"
                + "\ngive solomining:essence_stone 64".repeat(32) + "\ninfo\nclick 18\nentities 3\nuseentity 2").split("\n"));
        // Splitting on the message and subtracting one counts its occurrences: the shop must open
        // exactly twice.
        assertEquals(2, out.split("opened Hunter Shop \\(54 slots\\)").length - 1, out);
        assertTrue(out.contains("Bought 1× item.minecraft.golden_apple for 4× Hunter Coin.") && out.contains("Hunter's Bargain"), out);
        assertTrue(out.contains("This needs hunter rank B; you are rank E."), out);
        assertTrue(out.contains("Not enough: you have 0 of 2 Essence Stone."), out);
        // Ten coins minus the price of four leave 6 in slot 2, and the golden apple lands in slot
        // 3.
        assertTrue(out.contains("2=6 solomining:hunter_coin, 3=1 minecraft:golden_apple"), out);
        assertTrue(out.contains("0=1 minecraft:leather_helmet") && out.contains("18=1 minecraft:wooden_sword"), out);
        assertTrue(out.contains("minecraft:item \"entity.minecraft.item\" at 100000.5 181.6 100000.5, 1 minecraft:wooden_sword"), out);

        Path shop = dir.resolve("run/config/solomining_shop.json");
        // replaceFirst swaps only the first golden apple entry, so the second run can check that
        // the shop reads its config.
        Files.writeString(shop, Files.readString(shop).replaceFirst("\"minecraft:golden_apple\"", "\"minecraft:diamond\""));
        // The second run uses the spot 30 65 30 instead of 10 65 10.
        out = HostRun.run(dir, (LOBBY.replace("10 65 10", "30 65 30") + "\ngive solomining:hunter_coin 4\nuseentity 2\nclick 0\ninfo").split("\n"));
        assertTrue(out.contains("1=1 solomining:tyrant_blade, 2=1 minecraft:diamond}"), out);
    }

    @Test
    void j27FullSetPassiveEveryTwentyTicksAndBladeHitEffect() throws Exception {
        String out = HostRun.run(dir, ("join Steve\njoin Alex\nas Steve\ngive solomining:tyrant_helmet\ngive solomining:tyrant_chestplate"
                + "\ngive solomining:tyrant_leggings\ngive solomining:tyrant_boots\nhold 0\nuseitem\nhold 1\nuseitem\nhold 2\nuseitem"
                + "\nhold 3\nuseitem\ntick 19\ninfo\ntick 1\ninfo\ntick 40\ninfo\ngive solomining:brood_blade\nhold 0\nattack 2\nas Alex\ninfo").split("\n"));
        // Splitting on "$ info" puts each info's output at indexes 1 to 4: after 19 ticks, after
        // 20, after 60, and Alex's after the blade hit.
        String[] infos = out.split("\\$ info");
        // No effect shows yet at tick 19, though the bonus is listed; at tick 20 fire resistance
        // appears with 40 ticks. It still shows 40 ticks at tick 60, so it is renewed every 20
        // ticks.
        assertTrue(infos[1].contains("effects: []") && infos[1].contains("Set bonus: fire resistance"), out);
        assertTrue(infos[2].contains("effects: [fire_resistance x1, 40 ticks]"), out);
        assertTrue(infos[3].contains("effects: [fire_resistance x1, 40 ticks]"), out);
        assertTrue(infos[4].contains("effects: [poison x1, 60 ticks]"), out);
    }

    @Test
    void j28LootConfigFillsEliteBossAndSecretChestsAndCustomMobSpawns() throws Exception {
        Files.createDirectories(dir.resolve("run/config"));
        // Every rule has chance 1.0, so each eligible chest must get its item. ghast_tear needs
        // rank B, so the rank E boss chest must lack it.
        Files.writeString(dir.resolve("run/config/solomining_loot.json"), "{\"configVersion\": 2, \"entries\": [" + String.join(",", rule("echo_shard", "elite", "E"),
                rule("nether_star", "boss", "E"), rule("heart_of_the_sea", "secret", "E"), rule("ghast_tear", "boss", "B")) + "]}");
        // The yeti is listed for deep_cave only, so the gate is expected to roll that theme for it
        // to spawn.
        Files.writeString(dir.resolve("run/config/solomining_custom_mobs.json"),
                "{\"normalMobs\": [{\"entity\": \"solomining:frost_yeti\", \"themes\": [\"deep_cave\"]}], \"bossMobs\": []}");
        // Mimic chance 0 keeps the vault chest a chest so it can be opened.
        try (Live host = live(", \"miniBossFromRankScore\": 0, \"mimicChance\": 0.0")) {
            Matcher gate = Pattern.compile("at (-?\\d+ 65 -?\\d+)\\.").matcher(host.act("join Steve\n/solomining test E normal taiga"));
            assertTrue(gate.find());
            host.act("tp " + gate.group(1) + "\ntick 61\ngive solomining:tyrant_blade\nhold 1\n/solomining ready\ntick 250");
            assertTrue(host.act("entities 400").contains("solomining:frost_yeti"), host.all.toString());
            // Two kill rounds with 100 ticks between clear the monsters, then the boss, so the
            // reward chests exist.
            host.killAll();
            host.act("tick 100");
            host.killAll();
            DungeonInstance run = host.saved();
            // orElseThrow fails the test if no secret has a chest.
            BlockPos vault = run.secrets.stream().filter(secret -> secret.chest != null).findFirst().orElseThrow().chest.toBlockPos();
            String elite = host.open(DungeonBuilder.miniBossRewardChestPos(run));
            String boss = host.open(DungeonBuilder.rewardChestPos(run));
            assertTrue(elite.contains("1 minecraft:echo_shard") && !elite.contains("nether_star"), host.all.toString());
            // The boss chest must get only the boss rule's item, not the elite's.
            assertTrue(boss.contains("1 minecraft:nether_star") && !boss.contains("ghast_tear") && !boss.contains("echo_shard"), boss);
            assertTrue(host.open(vault).contains("1 minecraft:heart_of_the_sea"), host.all.toString());
        }
    }

    @Test
    void j29StatsShowRankTotalsAndPerRankRecords() throws Exception {
        try (Live host = live("")) {
            host.act(LOBBY + "\n/solomining ready\ntick 250");
            host.killAll();
            host.act("tick 100");
            host.killAll();
            // After the first clear, exiting and summoning a red test gate sets up a second run,
            // which is left by exiting; it counts as a failure.
            Matcher gate = Pattern.compile("Red Gate \\(Rank E\\) at (-?\\d+ 65 -?\\d+)\\.")
                    .matcher(host.act("/solomining exit\ntick 20\n/solomining test E red"));
            assertTrue(gate.find(), host.all.toString());
            host.act("tp " + gate.group(1) + "\ntick 61\n/solomining ready\ntick 250\n/solomining exit\n/solomining exit\ntick 20");
            String out = host.act("join Alex\n/solomining stats Steve\n/solomining stats Nobody\nas Steve\n/solomining stats");
            assertTrue(out.contains("[chat Alex] Hunter stats of Steve") && out.contains("[chat Steve] Hunter stats of Steve"), out);
            // One clear gives 1 point, and D starts at 4 points, matching rankFor(4) below.
            assertTrue(out.contains("Hunter rank E (1 points), next: D at 4 points"), host.all.toString());
            assertTrue(out.contains("Clears: 1, failures: 1, deaths: ") && out.contains("Rank E clears: 1, best time 0:"), out);
            assertTrue(out.contains("[chat Alex] No player was found"), out);
        }
    }

    @Test
    void rankLadderAndGearTierOrder() {
        // Rank thresholds: 3 is still E, 4 is D, 30 is B, 100 is S. nextThreshold(30) is 55, and
        // -1 at 100 marks the top.
        assertEquals(PortalRank.E, HunterProgress.rankFor(3));
        assertEquals(PortalRank.D, HunterProgress.rankFor(4));
        assertEquals(PortalRank.B, HunterProgress.rankFor(30));
        assertEquals(PortalRank.S, HunterProgress.rankFor(100));
        assertEquals(55, HunterProgress.nextThreshold(30));
        assertEquals(-1, HunterProgress.nextThreshold(100));
        // parseRank ignores surrounding spaces and case, and returns null for an unknown letter.
        assertEquals(PortalRank.C, HunterProgress.parseRank(" c "));
        assertNull(HunterProgress.parseRank("Z"));
        // Leather is tier 1, stone 2, diamond 4, and the netherite template 5. byTier(2) is CHAIN,
        // and no tier has value 5.
        assertEquals(1, GearTier.materialTier(new ItemStack(Items.LEATHER_HELMET)));
        assertEquals(2, GearTier.materialTier(new ItemStack(Items.STONE_SWORD)));
        assertEquals(4, GearTier.materialTier(new ItemStack(Items.DIAMOND_PICKAXE)));
        assertEquals(5, GearTier.materialTier(new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE)));
        assertEquals(GearTier.CHAIN, GearTier.byTier(2));
        assertNull(GearTier.byTier(5));
    }

    /**
     * One loot entry: a vanilla item with chance 1.0, one chest kind and a minimum rank.
     */
    private static String rule(String item, String chest, String minRank) {
        return "{\"item\": \"minecraft:" + item + "\", \"chance\": 1.0, \"chests\": [\"" + chest + "\"], \"minRank\": \"" + minRank + "\"}";
    }

    /** The host kept open in dir; short runs: one monster, weak harmless bosses without skills; plus these config keys. */
    private Live live(String config) throws Exception {
        // The string has no closing brace before config, so extra keys must begin with a comma, as
        // in ", \"mimicChance\": 0.0", or be empty.
        return new Live(dir, null, "{\"dungeonMonsterCountBonus\": -100, \"partyExtraMonsterMaxPerReadyPlayer\": 0,"
                + " \"partyExtraMonsterMinPerReadyPlayer\": 0, \"dungeonBossHealthMultiplier\": 0.05, \"miniBossHealthMultiplier\": 0.05,"
                + " \"enableBossSkills\": false, \"globalMonsterDamageMultiplier\": 0.0, \"dungeonBossDamageMultiplier\": 0.0" + config + "}");
    }
}
