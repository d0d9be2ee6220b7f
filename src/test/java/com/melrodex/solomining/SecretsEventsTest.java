/*
 * Runs valley dungeons in a host kept open per test and checks hidden traps, secrets, the treasure
 * thief, gate events, the arise moment after the boss, and particle effects. Each test writes BASE
 * plus its own keys as config and enters a test gate with enter. It then reads the positions of
 * traps, secrets and events from host.saved() and teleports to them, matching the text each
 * scripted step returns. Tests that loop over themes or attempts use a fresh subfolder for each
 * host, so one world never carries into the next.
 */
package com.melrodex.solomining;

import static com.melrodex.solomining.HostRun.MOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrodex.solomining.HostRun.Live;
import com.melrodex.solomining.dungeon.DungeonBuilder;
import com.melrodex.solomining.dungeon.DungeonInstance;
import com.melrodex.solomining.dungeon.DungeonSecret;
import com.melrodex.solomining.dungeon.GateEvent;
import com.melrodex.solomining.dungeon.HiddenTrap;
import com.melrodex.solomining.dungeon.PosData;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22-J25 in valley runs: one weak monster and a weak boss; the saved state tells where things lie. */
class SecretsEventsTest {
    /**
     * BASE ends right after "mimicChance": with no value, so every config passed to live must
     * begin with that value and may add more keys. For example, live("a", "0") yields ...
     * "mimicChance": 0}.
     */
    static final String BASE = "{\"configVersion\": 6, \"dungeonMonsterCountMultiplier\": 0.1, \"dungeonMonsterCountBonus\": -100,"
            + " \"partyExtraMonsterMinPerReadyPlayer\": 0, \"partyExtraMonsterMaxPerReadyPlayer\": 0, \"dungeonBuildMillisPerTick\": 500,"
            + " \"bossIntroTicks\": 20, \"globalMonsterHealthMultiplier\": 0.05, \"globalMonsterDamageMultiplier\": 0.05,"
            + " \"dungeonBossHealthMultiplier\": 0.05, \"enableNaturalPortalSpawns\": false, \"treasureThiefChance\": 1.0, \"mimicChance\": ";

    @TempDir
    Path dir;

    /** The host kept open in dir/sub with the base config and the mimic chance and keys that follow it. */
    private Live live(String sub, String config) throws Exception {
        // Each subfolder gets its own world, so hosts opened in a loop don't share state.
        return new Live(dir.resolve(sub), null, BASE + config + "}");
    }

    /** Enters a test gate of the rank and readies; returns the dungeon as saved. */
    private static DungeonInstance enter(Live host, String rank) throws Exception {
        // The gate's position is the three words between ") at " and the final dot of the summon
        // message. Using it enters the lobby, and the output after readying and 100 ticks must say
        // the gate started.
        Matcher gate = Pattern.compile("\\) at (\\S+ \\S+ \\S+)\\.").matcher(host.act("join Steve\n/solomining test " + rank));
        assertTrue(gate.find() && host.act("use " + gate.group(1) + "\n/solomining ready\ntick 100").contains("Gate started"), host.all.toString());
        // The state is read after the run starts, so it already lists the dungeon's traps, secrets
        // and events.
        return host.saved();
    }

    /** Flies over the trapped part of the valley until the treasure thief appears; returns its id. */
    private static String findThief(Live host, DungeonInstance d) throws Exception {
        // The bounding box of the hidden traps. getAsInt throws on an empty list, so the dungeon
        // must have at least one trap.
        int x0 = d.hiddenTraps.stream().mapToInt(t -> t.pos.x).min().getAsInt(), z0 = d.hiddenTraps.stream().mapToInt(t -> t.pos.z).min().getAsInt();
        int x1 = d.hiddenTraps.stream().mapToInt(t -> t.pos.x).max().getAsInt(), z1 = d.hiddenTraps.stream().mapToInt(t -> t.pos.z).max().getAsInt();
        String seen = "";
        // A grid search at height 140 in 32-block steps, from 80 blocks outside the box on every
        // side, ticking 10 at each point. Both loops stop once any output says the thief appears.
        // For a box with x from 0 to 40, x runs -80, -48, ... up to 112.
        for (int x = x0 - 80; x <= x1 + 80 && !seen.contains("thief appears"); x += 32) {
            for (int z = z0 - 80; z <= z1 + 80 && !seen.contains("thief appears"); z += 32) seen += host.act("tp " + x + " 140 " + z + "\ntick 10");
        }
        // The thief's numeric id is read from a wide entity list; seen is printed if none is
        // found.
        Matcher m = Pattern.compile("#(\\d+) solomining:treasure_goblin").matcher(host.act("entities 600"));
        assertTrue(m.find(), seen);
        return m.group(1);
    }

    /**
     * Block-centre coordinates with a height offset: pos (3, 64, -2) with dy 1 gives "3.5 65
     * -1.5".
     */
    static String at(PosData p, int dy) {
        return (p.x + 0.5) + " " + (p.y + dy) + " " + (p.z + 0.5);
    }

    /**
     * Whole-block coordinates, for commands that target a block rather than a standing spot.
     */
    static String block(PosData p) {
        return p.x + " " + p.y + " " + p.z;
    }

    @Test
    void j22HiddenTrapsOfEveryKindArmWhenSteppedOnAndSpringOnPlayersNear() throws Exception {
        // For each trap kind, the particle or effect text that shows it sprang; SNARE and FROST
        // both slow, so they are told apart by the slowness level.
        Map<String, String> sign = Map.of("SPIKES", "minecraft:crit", "ARROWS", "minecraft:arrow", "SNARE", "slowness x5",
                "FROST", "slowness x2", "FLAME", "minecraft:flame", "GAS", "nausea");
        Set<String> sprung = new TreeSet<>();
        // Each theme contributes its own trap kinds, and together the three themes must cover all
        // six; a kind already proven is skipped.
        for (String theme : new String[]{"DEEP_CAVE", "ICE_WASTELAND", "SAND_TEMPLE"}) {
            // Rank D with many traps per rank: every kind of the theme's pool comes up in all but rare runs.
            try (Live host = live(theme, "0, \"extraTrapCountPerRank\": 20, \"forcedTheme\": \"" + theme + "\"")) {
                for (HiddenTrap trap : enter(host, "D").hiddenTraps) {
                    if (sprung.contains(trap.kind)) continue;
                    // Stepping on the trap's own block arms it. After 12 ticks the player's
                    // effects and the nearby entities must show smoke plus the kind's sign.
                    String out = host.act("entities 0\ntp " + at(trap.pos, 0) + "\ntick 12\ninfo\nentities 6");
                    if (out.contains("minecraft:smoke") && out.contains(sign.get(trap.kind))) sprung.add(trap.kind);
                    host.act("tick 120");
                }
            }
        }
        // The set of proven kinds must equal the six keys of sign.
        assertEquals(sign.keySet(), sprung);
    }

    @Test
    void j22HatchVaultDigSitesCavesAndTheCaughtThiefAreAllSecretsFound() throws Exception {
        // Mimic chance 0 keeps vault chests real, and the long thief time keeps the thief from
        // escaping during the test.
        try (Live host = live("a", "0, \"treasureThiefSeconds\": 900")) {
            DungeonInstance d = enter(host, "E");
            String out = host.act("give minecraft:brush\nhold 1");
            for (DungeonSecret s : d.secrets) {
                // For a vault, the block at the secret's position is broken to open the passage,
                // then the chest is used from one block above it.
                if (s.kind.equals("VAULT")) out += host.act("break " + block(s.pos) + "\ntp " + at(s.chest, 1) + "\nuse " + block(s.chest) + "\ninfo");
                if (s.kind.equals("CAVE")) out += host.act("tp " + at(s.pos, 0) + "\ntick 10");
                if (!s.kind.equals("DIG")) continue;
                StringBuilder look = new StringBuilder();
                // Lists a 5×5 square around the dig site on three layers, y-1 to y+1. i = 0 gives
                // (x-2, y-1, z-2); i = 74 gives (x+2, y+1, z+2).
                for (int i = 0; i < 75; i++) look.append("block ").append(s.pos.x + i % 5 - 2).append(' ').append(s.pos.y + i / 25 - 1)
                        .append(' ').append(s.pos.z + i / 5 % 5 - 2).append('\n');
                // Each listed block reporting a suspicious block is used with the brush held in
                // slot 1.
                for (Matcher dig = Pattern.compile("(\\S+), (\\S+), (\\S+): minecraft:suspicious").matcher(host.act(look + "")); dig.find(); ) {
                    out += host.act("use " + dig.group(1) + " " + dig.group(2) + " " + dig.group(3));
                }
            }
            // Brushing may yield any of the six listed items in any count.
            assertTrue(out.contains("A secret passage opens!") && out.contains("open menu: 27 slots {") && out.contains("hunter_coin")
                    && out.contains("Hidden cave discovered") && Pattern.compile("brushed minecraft:suspicious_\\w+ at .*, got \\[\\d+ "
                    + "minecraft:(emerald|gold_nugget|bone|raw_iron|raw_gold|diamond)\\]").matcher(out).find(), out);
            String thief = findThief(host, d);
            Pattern where = Pattern.compile("#" + thief + " \\S+ \"Treasure Thief\" at (\\S+) \\S+ ([^,]+)");
            Matcher before = where.matcher(host.act("entities 600"));
            assertTrue(before.find());
            // The player lands three blocks on the thief's lower-z side. After 20 ticks the thief
            // must have moved over one block further along +z, away from the player.
            Matcher after = where.matcher(host.act("tp " + before.group(1) + " 121 " + (Double.parseDouble(before.group(2)) - 3)
                    + "\ntick 20\nentities 600"));
            assertTrue(after.find() && Double.parseDouble(after.group(2)) > Double.parseDouble(before.group(2)) + 1, "flees");
            String caught = host.act("attack " + thief + " 20\ntick 10\nentities 30");
            assertTrue(caught.contains("You caught the treasure thief!") && caught.contains("minecraft:item"), caught);
            String end = host.killAll();
            Matcher found = Pattern.compile("Secrets (\\d+)/(\\d+)").matcher(end);
            // Equal found and total counts mean every secret, the caught thief included, was
            // counted, and the Secret Hunter advancement must follow.
            assertTrue(found.find() && found.group(1).equals(found.group(2)) && end.contains("[advancement Steve] Secret Hunter"), end);
        }
    }

    @Test
    void j22MimicWakesCavesFillFromRankBAndTheThiefEscapes() throws Exception {
        // Mimic chance 1 makes every vault chest a mimic, and a 10-second thief time lets the
        // thief escape within the 260 ticks below.
        try (Live host = live("b", "1, \"treasureThiefSeconds\": 10")) {
            DungeonInstance d = enter(host, "B");
            String out = "", caves = "";
            for (DungeonSecret s : d.secrets) {
                if (s.kind.equals("VAULT")) out += host.act("break " + block(s.pos) + "\ntp " + at(s.chest, 1) + "\nuse " + block(s.chest)
                        + "\nattack nearest 20\ntick 10\nentities 600");
                // At rank B the hidden cave must hold monsters, so MOB must match near its first
                // room, four blocks above the saved spot.
                if (s.kind.equals("CAVE")) caves += host.act("tp " + at(s.rooms.get(0), 4) + "\ntick 10\nentities 10");
            }
            assertTrue(out.contains("The chest was a mimic!") && out.contains("\"Mimic\"") && out.contains("minecraft:item")
                    && MOB.matcher(caves).find(), out + caves);
            findThief(host, d);
            String gone = host.act("tick 260");
            assertTrue(gone.contains("The treasure thief is escaping!") && gone.contains("The treasure thief escaped."), gone);
        }
    }

    @Test
    void j23ShrineWavesAmbushRingAndSealStonesGiveTheirRewards() throws Exception {
        // Loops until one gate is tested. For five attempts a gate whose event sits on the elite's
        // chest spot is skipped; from the sixth the check is off, so the loop always ends by
        // return.
        for (int attempt = 0; ; attempt++) {
            try (Live host = live("a" + attempt, "0, \"forcedGateEvents\": [\"shrine\", \"ambush\", \"seals\"]")) {
                DungeonInstance d = enter(host, "E");
                // An event placed on the elite's chest spot is locked by the elite's reward lock: take another gate.
                if (attempt < 5 && d.events.stream().anyMatch(e -> e.center.toBlockPos().equals(DungeonBuilder.miniBossRewardChestPos(d)))) {
                    continue;
                }
                String out = "";
                for (GateEvent e : d.events) {
                    // Each seal is visited two blocks below its saved position; seal events have
                    // no monsters to fight.
                    for (PosData seal : e.seals) out += host.act("tp " + at(seal, -2) + "\ntick 10");
                    // Only the event's own monsters (those around its place) are fought, so the run goes on.
                    for (int i = 0; i < 30 && !e.kind.equals("seals") && !out.contains(e.kind.equals("shrine") ? "trial is" : "beaten back"); i++) {
                        Matcher mob = MOB.matcher(out += host.act("tp " + at(e.center, 1) + "\ntick 10\nentities 12"));
                        // The search starts at the latest entity listing, so a monster from an
                        // earlier listing is not attacked again.
                        out += mob.find(out.lastIndexOf("$ entities")) ? host.act("attack " + mob.group(1) + " 3") : "";
                    }
                    // Using the event's centre block finishes it, for instance opening the seals'
                    // treasure chest, whose 27-slot menu is checked below.
                    out += host.act("use " + block(e.center) + "\ninfo");
                }
                assertTrue(out.contains("The shrine awakens") && out.contains("Wave 3 of 3") && out.contains("The shrine trial is complete!")
                        && out.contains("strength x1") && out.contains("Ambush! Defeat the attackers.") && out.contains("The ambush is beaten back.")
                        && out.contains("All seals glow: a treasure chest appears.") && out.contains("open menu: 27 slots {"), out);
                return;
            }
        }
    }

    @Test
    void j24AriseWhereTheBossFellOncePerPlayer() throws Exception {
        try (Live host = live("a", "0")) {
            enter(host, "E");
            // Two kill rounds with 40 ticks between clear the monsters and then the boss, which
            // must end in "Gate Cleared".
            assertTrue((host.killAll() + host.act("tick 40") + host.killAll()).contains("Gate Cleared"));
            // Sneaking at the boss's last position for 50 ticks is not enough; 20 more ticks bring
            // ARISE. Sneaking again afterwards must not bring it a second time.
            String early = host.act("tp " + at(host.saved().lastBossPos, 0) + "\nsneak on\ntick 50");
            String arise = host.act("tick 20");
            String again = host.act("sneak off\ntick 1\nsneak on\ntick 80");
            assertTrue(!early.contains("ARISE") && arise.contains("[title Steve] ARISE") && arise.contains("[advancement Steve] Arise")
                    && !again.contains("ARISE"), early + arise + again);
        }
    }

    @Test
    void j25LightBeamsOverGatesAndAurasAroundLivingMiniBosses() throws Exception {
        try (Live host = live("a", "0, \"miniBossFromRankScore\": 0")) {
            // A white dust particle near a freshly summoned gate is taken as its light beam.
            assertTrue(host.act("join Steve\n/solomining spawnat 10 65 0\ntick 20\nentities 5").contains("dust#FFFFFF="));
            enter(host, "E");
            // With miniBossFromRankScore 0, even this rank E gate must bring an elite once the
            // player attacks.
            String elite = host.act("attack nearest 5\ntick 5\nentities 600");
            // MOB's group 1 is the entity id and groups 3 to 5 its coordinates; only the latest
            // listing is searched.
            Matcher m = MOB.matcher(elite.substring(elite.indexOf("$ entities")));
            assertTrue(elite.contains("An elite monster has appeared!") && m.find(), elite);
            // The player stands four blocks toward -z from the elite, close enough to list its
            // aura particles.
            String aura = host.act("tp " + m.group(3) + " " + m.group(4) + " " + (Double.parseDouble(m.group(5)) - 4) + "\ntick 10\nentities 1");
            String dead = host.act("attack " + m.group(1) + " 20\nentities 1\ntick 20\nentities 1");
            // After the elite dies, no dust particle may appear in the text after the last tick.
            assertTrue(aura.contains("dust#FFFFFF=") && !dead.substring(dead.lastIndexOf("$ tick")).contains("dust#"), aura + dead);
        }
    }
}
