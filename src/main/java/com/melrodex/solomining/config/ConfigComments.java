/*
 * Turns already pretty-printed JSON config text into a commented file by adding `//` header lines,
 * section headlines and per-key explanations around the untouched JSON lines. `apply` walks the
 * JSON line by line and uses `topLevelKey` to spot keys indented by exactly two spaces. For each
 * such key it looks up a headline and an explanation in the maps it is given, and runs the
 * explanation through `wrap` to break it into lines. The rest of the class is data: header lists
 * and key-to-text maps for the main config, the Hunter Shop, extra chest loot and extra gate
 * monsters. The main maps are filled by a static initializer through the `section` and `comment`
 * helpers; the other three are fixed `Map.of` literals.
 */
package com.melrodex.solomining.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Editable JSON config files with explanations.
 *
 * <p>The comments are written straight into the file as {@code //} line comments, above the
 * option they describe. The comment block is regenerated from the constants below every time
 * the text is built, so hand-written notes in comment lines do not survive.
 *
 * <p>Comments sit above <em>top level</em> keys only (plus section headlines before the first
 * key of a section). Nested details belong to long text comments above the key.
 */
final class ConfigComments {

    /** Soft wrap width for generated comments. */
    private static final int WRAP = 96;

    /**
     * Private constructor with no body, so the class only ever serves as a holder of static data
     * and helpers and cannot be instantiated.
     */
    private ConfigComments() {
    }

    /**
     * Prepends {@code head} and inserts section headlines and per-key comments into the
     * already pretty-printed {@code json} text.
     *
     * @param sections key -> section headline placed above that key
     * @param comments key -> comment text (plain text, will be indented and wrapped)
     */
    static String apply(String json, List<String> head, Map<String, String> sections, Map<String, String> comments) {
        // All output goes into one builder in the order it should appear in the file: header
        // block, then each JSON line with any headline and comment placed directly above it.
        StringBuilder out = new StringBuilder();
        // Each header entry becomes its own `// ` line, and an empty entry yields a bare `// `
        // line. Header lists use empty strings this way to separate their paragraphs.
        for (String line : head) {
            out.append("// ").append(line).append('\n');
        }
        // The blank line that separates the header from the JSON is added only when there is a
        // header. An empty list makes the output start straight at the opening brace.
        if (!head.isEmpty()) {
            out.append('\n');
        }
        // The limit of -1 keeps trailing empty strings. Text ending in a newline therefore yields
        // a final empty element, which is written out as an extra blank line and later removed by
        // the trailing-newline cleanup. For example, "{\n}\n" splits into "{", "}" and "", giving
        // "{\n}\n\n" before the cleanup.
        for (String line : json.split("\n", -1)) {
            // Only two-space-indented key lines get a non-null key. Braces, values that continue
            // onto later lines and nested keys at four or more spaces pass straight through with
            // nothing added.
            String key = topLevelKey(line);
            if (key != null) {
                // The section is looked up before the comment, so a headline always sits above the
                // explanation of the same key rather than between the explanation and the key.
                String section = sections.get(key);
                if (section != null) {
                    // The leading newline puts a blank line before every headline, including the
                    // first one directly after the opening brace. The two-space indent lines the
                    // headline up with the top-level keys.
                    out.append('\n').append("  // ===== ").append(section).append(" =====\n");
                }
                // A key missing from the map gets no comment, and so does any key whose spelling
                // differs in any way, because the lookup is exact and case-sensitive. Such a key
                // is still written out normally.
                String comment = comments.get(key);
                if (comment != null) {
                    // Every wrapped piece, including empty pieces from blank paragraphs, gets the
                    // same two-space indent and `// ` prefix. A paragraph break in the text
                    // therefore becomes an empty comment line inside the block.
                    for (String part : wrap(comment)) {
                        out.append("  // ").append(part).append('\n');
                    }
                }
            }
            // The JSON line itself is always appended exactly as received. `apply` only inserts
            // lines and never changes or drops any of the input.
            out.append(line).append('\n');
        }
        // The regex collapses any run of newlines at the very end into a single one, so the file
        // always ends with exactly one line break. Empty JSON with an empty header becomes just
        // "\n". Newlines elsewhere are left alone.
        return out.toString().replaceAll("\n+$", "\n");
    }

    /** A top-level key is exactly 2-space indented (nested keys have 4). */
    private static String topLevelKey(String line) {
        // The line must begin with exactly two spaces followed by a double quote. Keys nested one
        // level deeper start with four spaces and fail this test, so they never get headlines or
        // comments. Lines without a quote in that position, such as "  }" or value-only lines,
        // also return null.
        if (!line.startsWith("  \"") || line.startsWith("   ")) {
            return null;
        }
        // The search for the closing quote starts at index 3, just past the opening quote at index
        // 2. For `  "valleyMode": true,` the closing quote is at index 13, and substring(3, 13)
        // gives "valleyMode". With no closing quote on the line, the line is treated as not being
        // a key.
        int end = line.indexOf('"', 3);
        return end < 0 ? null : line.substring(3, end);
    }

    /** Word wrap that keeps explicit newlines (used for paragraph breaks in the comment text). */
    private static List<String> wrap(String text) {
        // Lines are gathered in order across all paragraphs. Callers print one comment line per
        // entry, so the list size equals the number of comment lines produced.
        List<String> lines = new ArrayList<>();
        // Splitting on "\n" treats each explicit newline as a hard break, which lists such as the
        // portalAccessMode values rely on to appear one per line. Trailing empty segments are
        // dropped by this split, but empty segments between two newlines stay and become blank
        // lines.
        for (String paragraph : text.split("\n")) {
            // A new builder per paragraph makes sure words from one paragraph never continue onto
            // the line of the previous one.
            StringBuilder line = new StringBuilder();
            // Splitting on a single space keeps runs of spaces. "a  b" yields an empty word
            // between them, which is appended after a separator space and so restores the double
            // space.
            for (String word : paragraph.split(" ")) {
                // A line is flushed only if adding a space and the next word would exceed WRAP.
                // For example, a line of 90 characters with a 5-letter word gives 90 + 1 + 5 = 96,
                // which still fits, while a 6-letter word gives 97 and starts a new line. Because
                // the check needs a non-empty line, a single word longer than 96 characters is
                // placed alone on its own over-long line rather than split. The limit counts text
                // only, so printed lines are five characters longer because of the indent and
                // prefix.
                if (line.length() > 0 && line.length() + 1 + word.length() > WRAP) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A separator space goes only between words, so no line starts with a space after
                // a flush.
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            // The last partial line of each paragraph is always added, even when it is empty. An
            // empty paragraph therefore still takes up one line.
            lines.add(line.toString());
        }
        return lines;
    }

    // =====================================================================
    // Main configuration
    // =====================================================================

    static final List<String> MAIN_HEADER = List.of(
            "Solo Mining - main configuration",
            "",
            "Every option has a short explanation above it. Lines starting with // are comments and",
            "are ignored when the file is loaded. Edit the values, save, and restart the game or server.",
            "If a value is missing or invalid, the default is used. Delete this file to reset everything.",
            "Comments are rewritten on every save, so do not put your own notes here.",
            "",
            "Ranks used below: E, D, C, B, A, S, S+ (written S_PLUS), S* (written S_STAR).",
            "Times: 20 ticks = 1 second."
    );

    /**
     * Both maps are declared above the static initializer on purpose. Static initialization runs
     * in source order, so if these fields came after the block, `section` and `comment` would call
     * put on null and class loading would fail. They are plain mutable HashMaps: the order of the
     * puts has no effect on output, because placement follows the order of keys in the JSON text.
     */
    static final Map<String, String> MAIN_SECTIONS = new HashMap<>();
    /**
     * The keys must match the top-level JSON field names of the main config exactly. A misspelled
     * key here just gives no comment and raises no error.
     */
    static final Map<String, String> MAIN = new HashMap<>();

    /**
     * Keyed by the first key of a section, so the headline appears wherever that key falls in the
     * JSON. Calling this twice for the same key keeps only the later title.
     */
    private static void section(String firstKey, String title) {
        MAIN_SECTIONS.put(firstKey, title);
    }

    /**
     * Each key holds one explanation. A second call for the same key replaces the earlier text
     * rather than adding to it.
     */
    private static void comment(String key, String text) {
        MAIN.put(key, text);
    }

    static {
        // Runs once at class initialization, before any caller can read MAIN or MAIN_SECTIONS. The
        // headline-then-comment calls below only group the source; the printed order comes from
        // the JSON.
        comment("configVersion", "Internal file version used to upgrade old config files. Do not change.");

        // This headline is printed above enableNaturalPortalSpawns, and in the output it sits
        // above that key's own explanation, since `apply` writes the section first.
        section("enableNaturalPortalSpawns", "Natural gates");
        comment("enableNaturalPortalSpawns", "Gates open on their own near players from time to time. Off = gates only come from the Gate Catalyst or /solomining spawn.");
        comment("naturalPortalMinMinutes", "Earliest time in minutes after the last gate before the next natural gate can appear.");
        comment("naturalPortalMaxMinutes", "Latest time in minutes after the last gate. The next gate is guaranteed to appear somewhere between the minimum and this value.");
        comment("naturalPortalCheckIntervalSeconds", "How often (in seconds) the mod checks whether a gate is due. This does not change how often gates appear, only how precisely the timer is met.");
        // Text longer than 96 characters, like this one, is wrapped into several comment lines by
        // word, with no manual breaks needed.
        comment("naturalPortalPlayersPerPortal", "Gate throttling on servers. A PartyLink party always counts as one group. Without PartyLink, each group waits min(groups, this value) times longer, so a busy server does not get one gate per player. 1 = no throttling.");
        // Escaped quotes inside these strings are printed as plain double quotes inside the `//`
        // line. They are not escaped again, since the comment text is written as is.
        comment("portalAllowedDimensions", "Dimensions in which gates may open, as full IDs (for example \"minecraft:overworld\" or \"somemod:dimension\"). Empty list = everywhere. Nether and End are excluded by default because the gate would land on the bedrock roof or over the void.");
        comment("restrictManualPortalsToAllowedDimensions", "Also apply the dimension list to gates from the Gate Catalyst and /solomining spawn. Off = only natural gates are restricted.");
        comment("naturalPortalMinDistance", "Minimum distance in blocks between the player and a natural gate.");
        comment("naturalPortalMaxDistance", "Maximum distance in blocks between the player and a natural gate.");
        comment("naturalPortalAllowNearbyPlayers", "Players standing near a new natural gate are notified and may join it too.");
        comment("naturalPortalNearbyNotifyRadius", "Radius in blocks for the option above (minimum 8).");
        comment("portalExpireMinutes", "How long an unused gate stays open before it expires.");
        comment("portalPingMarkerSeconds", "How long the particle column above a pinged gate (/solomining ping) keeps pulsing.");
        comment("spawnInvasionOnExpiredPortal", "A wave of monsters pours out when a gate expires unused.");
        comment("expiredPortalExplosion", "An expiring gate explodes. Independent of the invasion.");
        comment("expiredPortalMonsterCount", "Number of monsters in the invasion wave.");
        comment("expiredPortalExplosionPower", "Explosion strength (TNT = 4.0).");
        comment("expiredPortalExplosionDamagesBlocks", "Whether the explosion destroys blocks. Off = it only hurts.");

        section("portalAccessMode", "Gate access and gate plaza");
        // Each \n here starts a new paragraph in `wrap`, so the heading sentence and every
        // access-mode value land on their own comment lines. Any of these lines that is longer
        // than 96 characters is still wrapped further.
        comment("portalAccessMode", "Who may enter a gate:\n\"open\" = anyone.\n\"nearby\" = the owner, their party, players who were near when it opened, and anyone within portalNearbyAccessRadius when entering.\n\"party\" = only the owner and their party (checked when entering, so a party formed later counts).\nUnknown values fall back to \"open\".");
        comment("portalNearbyAccessRadius", "Radius in blocks for portalAccessMode = \"nearby\".");
        comment("gatePlazaMaxPortals", "Gate plaza: maximum number of unused gates standing there at once. The plaza itself is set in-game with /solomining plaza set. When it is full, gates wait instead of being lost.");
        comment("gatePlazaForCatalystPortals", "Gates from the Gate Catalyst also open at the plaza instead of next to the player.");
        comment("gatePlazaQuietExpiry", "Gates at the plaza expire silently, without explosion or invasion.");

        section("lobbyReadyTimeoutSeconds", "Waiting room and group");
        comment("lobbyReadyTimeoutSeconds", "After this many seconds in the waiting room the run starts automatically, as long as enough players are ready.");
        comment("requireAllLobbyPlayersReady", "The run only starts when every player in the waiting room is ready.");
        comment("minimumPlayersToStart", "Minimum number of ready players needed to start a run.");
        // The two \n breaks keep "highest" and "average" on separate lines. The long "average"
        // line is wrapped after that.
        comment("groupRankMode", "How the gate rank is chosen from the gear of the ready players:\n\"highest\" = the best-equipped player decides.\n\"average\" = the rounded average, so one player in diamond does not drag a friend in leather into an S gate.");
        comment("partyRankUpgradeMinMembers", "With at least this many ready players the gate rank goes up by one step.");
        comment("partyDamageBonusPerReadyPlayer", "Extra monster damage for every ready player after the first (0.06 = +6% each).");
        comment("partyExtraMonsterMinPerReadyPlayer", "Minimum number of extra monsters for every ready player after the first.");
        comment("partyExtraMonsterMaxPerReadyPlayer", "Maximum number of extra monsters for every ready player after the first.");

        section("globalMonsterHealthMultiplier", "Monster strength");
        comment("globalMonsterHealthMultiplier", "Health multiplier for every gate monster, on top of the rank scaling.");
        comment("globalMonsterDamageMultiplier", "Damage multiplier for every gate monster, on top of the rank scaling.");
        comment("dungeonBossHealthMultiplier", "Additional health multiplier for the boss.");
        comment("dungeonBossDamageMultiplier", "Additional damage multiplier for the boss.");
        comment("worldBossDungeonBossHealthMultiplier", "Health multiplier when the boss is a World Bosses mob. Those are already very strong, so this is below 1.");
        comment("worldBossDungeonBossDamageMultiplier", "Damage multiplier when the boss is a World Bosses mob.");

        section("loyalCompanionsIntegration", "Loyal Companions integration");
        comment("loyalCompanionsIntegration", "Use Loyal Companions if it is installed. Off = companions are treated like any other mob.");
        comment("loyalCompanionMonsterDamageBonus", "Extra monster damage when companions are present (0.05 = +5%).");
        comment("loyalCompanionMonsterHealthBonus", "Extra monster health when companions are present (0.05 = +5%).");
        comment("companionMaxDamagePerHit", "Maximum damage a companion can deal to a gate monster per hit, so companions cannot clear a gate on their own. 0 or less = no limit.");

        section("lockArmorAfterDungeonStart", "Inside the gate");
        comment("lockArmorAfterDungeonStart", "Armor cannot be changed once the run has started. The gate rank is based on your gear, so swapping to better armor afterwards is blocked.");
        comment("armorLockMessageCooldownSeconds", "Seconds between two \"armor is locked\" messages.");
        comment("portalTransitionSeconds", "How long you have to stand in a gate surface before you are teleported. The nether portal screen effect plays meanwhile.");
        comment("portalCooldownSeconds", "After a teleport, gate surfaces ignore you for this many seconds.");
        comment("hunterShopTrader", "A villager trader stands at the Hunter Shop stall in the waiting room. Off = use the stall block directly.");
        comment("giveExitCrystalOnEnter", "Every player gets a Dungeon Exit Crystal when entering a gate.");
        comment("takeExitCrystalOnLeave", "The Exit Crystal is taken away again when leaving the gate.");
        comment("allowExitDuringDungeon", "Players may leave while a run is in progress (Exit Crystal, /solomining exit). Red Gates block this anyway, see redGateLocksExit.");
        comment("highlightRemainingMonsters", "When this many normal monsters or fewer are left, they glow through walls so you can find them. 0 = off.");
        comment("remainingMonsterPointer", "When this many normal monsters or fewer are left, an arrow in the action bar points to the nearest one, with its distance. 0 = off.");
        comment("runSummary", "Show a short run summary in chat after the boss: time, monsters, deaths, secrets found, Hunter points.");

        section("dungeonMinMainRooms", "Size of a gate");
        comment("dungeonMinMainRooms", "Number of combat zones at rank E. Each rank adds one, S+ and S* add two more.");
        comment("dungeonMaxMainRooms", "Upper limit for the number of combat zones, including all rank bonuses.");
        comment("dungeonBranchRoomsBase", "Side zones (dead ends with loot or traps) at rank E. Grows with the rank.");
        comment("dungeonMonsterCountMultiplier", "Multiplier on the number of monsters. More monsters = more server load.");
        comment("dungeonMonsterCountBonus", "Fixed number of extra monsters in every gate.");

        section("dungeonBuildMillisPerTick", "Building and loading");
        comment("dungeonBuildMillisPerTick", "Milliseconds per server tick spent building a gate valley (a tick has 50 ms). Higher = the gate is ready sooner but the server stutters more; lower = smoother but longer wait.");
        comment("dungeonPreloadChunkRadius", "Chunks around the start point loaded before players are teleported in, so the world is already there when you arrive. Radius in chunks.");
        comment("dungeonChunkTickets", "Keep the chunks of a running gate loaded while someone is inside. Without it, monsters far away are lost and the gate can complete itself. Only turn off if chunk load is a real problem.");
        comment("dungeonChunkTicketRadius", "Radius in chunks kept loaded around each zone. 0 = only the zone's own chunk.");
        comment("dungeonChunkTicketLimit", "Maximum number of chunks kept loaded per gate.");
        comment("dungeonHandoverTicks", "Short pause at 100% before the teleport into the valley, in ticks.");
        comment("dungeonHandoverFade", "Fade to darkness during the teleport into the valley. Off = hard cut.");

        section("returnToWorldOnRejoin", "Logging out and cleanup");
        comment("returnToWorldOnRejoin", "Players who log out inside a gate wake up in the normal world on their next login. The run is kept and /solomining return brings them back. Off = back into the waiting room or the running gate. Red Gates always keep you inside.");
        comment("keepDungeonAliveWhenPlayersLogout", "Currently has no effect. Runs are always kept and paused while nobody is inside.");
        comment("cleanupFinishedInstances", "Remove finished, failed and abandoned gates after a grace period. Off = every gate stays in the world forever and the world folder keeps growing.");
        comment("instanceCleanupMinutes", "Grace period in minutes after the last player has left a finished gate.");
        comment("abandonedLobbyCleanupMinutes", "Grace period in minutes for a waiting room that was never started.");
        comment("recycleInstanceSlots", "Build new gates on the space of removed ones instead of further out. Saves disk space; leftovers of a larger old valley may remain visible beyond the border.");

        section("dungeonDeathRescue", "Death inside a gate");
        comment("dungeonDeathRescue", "Master switch for the death handling below. Off = normal vanilla death inside gates.");
        comment("dungeonDeathRescueHealthPercent", "Health in percent of maximum after being rescued.");
        comment("dungeonDeathRescueGraceSeconds", "Seconds of Resistance after being rescued, so you are not killed again instantly.");
        // Six \n-separated paragraphs become at least six comment lines, with the longer mode
        // descriptions wrapped further at 96 characters.
        comment("dungeonDeathMode", "What dying in a gate costs:\n\"rescue\" = nothing, you continue at the start of the valley.\n\"drop\" = all items drop where you died, you continue at the start of the valley.\n\"hardcore\" = all items drop and you are out of this run for good; only a teammate can recover your items.\n\"random\" = chosen per gate, harsher at higher ranks (hardcore only from rank A).\nThe mode is fixed when a gate is created and shown in the waiting room. The gamerule keepInventory always wins.");
        comment("dungeonDeathDropsNeverDespawn", "Items dropped on death inside a gate never despawn.");
        comment("dungeonDeathLosesExperience", "With \"drop\" and \"hardcore\", dying also costs your experience.");

        section("dungeonTimeLimitMinutes", "Time limit");
        comment("dungeonTimeLimitMinutes", "Base time limit of a run in minutes. 0 = no limit. The clock only runs while someone is inside the gate. When it runs out, the run fails.");
        comment("dungeonTimeLimitMinutesPerRank", "Extra minutes per rank step (E = 0 ... S* = 7).");
        comment("showDungeonTimer", "Show the remaining time in the info box.");

        section("adminCommandsRequireOp", "Commands");
        comment("adminCommandsRequireOp", "/solomining spawn, close, expire and plaza require operator rights. Self-help commands (ready, exit, return, rescue, ping, where, stats) stay open to everyone.");
        comment("adminCommandPermissionLevel", "Permission level needed for the admin commands (2 = normal operator).");

        section("protectDungeonBlocks", "Gate world rules");
        comment("protectDungeonBlocks", "Blocks inside gates cannot be broken or placed, except ores (see allowDungeonOreMining).");
        comment("removeNaturalDungeonMonsters", "Remove monsters that did not come from the gate itself (other mods, spawners).");
        comment("removeNaturalDungeonCreatures", "Also remove animals and other creatures that did not come from the gate. Named, leashed, ridden and owned animals and companions are always kept.");
        comment("keepDungeonWeatherClear", "No rain or thunder inside gates.");
        comment("allowDungeonOreMining", "Ore veins are placed in the valley and may be mined.");
        comment("disableDefaultDungeonMonsterDrops", "Gate monsters do not drop their normal vanilla loot; rewards come from the reward chests.");
        comment("useToastMessages", "Show mod messages as pop-ups in the top right corner.");
        comment("fallbackToastMessagesToChat", "If a pop-up cannot be shown (for example a vanilla client on a server), send the message to chat instead.");
        comment("enableDungeonHud", "Show the info box at the top of the screen while inside a gate.");
        comment("useDungeonBossBar", "Use the full-width vanilla boss bar instead of the compact info box.");
        comment("enableSoloLevelingSystemMessages", "\"System\" style messages at quest start and gate clear.");

        section("bossRoomLockedUntilMobsCleared", "Boss");
        comment("bossRoomLockedUntilMobsCleared", "Old iron-bar cage around the boss zone. Replaced by the boss entrance below; leave off.");
        comment("bossIntroDarkness", "When the last normal monster falls, darkness covers all players and the boss appears inside it.");
        comment("bossIntroTicks", "Length of the boss entrance in ticks (clamped to 20-200).");
        comment("bossIntroEffect", "Effect used for the entrance: \"darkness\", \"blindness\" or \"both\". Use \"blindness\" if a client mod removes the Warden darkness.");
        comment("gateBosses", "Every area has its own boss (Brood Queen, Frost Colossus, Sand Pharaoh, Magma Tyrant, Elder Treant, Void Lord). Off = strengthened vanilla mobs as before. Bosses from solomining_custom_mobs.json still take priority.");
        comment("bossTitle", "Show the boss name as a big title when it appears.");
        comment("gateLightBeams", "A beam of light in the rank colour rises above every gate, so you can find it from far away.");
        comment("enableBossSkills", "Bosses use special abilities.");
        comment("bossSkillCooldownSeconds", "Base cooldown between two boss abilities. Shorter at higher ranks and in later boss phases.");
        comment("bossSkillMinionBaseCount", "Minions summoned by summoning abilities; one more per extra ready player.");
        comment("bossSkillHazardRadius", "Radius in blocks of block-based hazards (ice, sand, webs).");
        comment("bossEnragePhaseHealthPercent", "Below this health percentage the boss becomes enraged: faster and with new abilities.");
        comment("bossDesperatePhaseHealthPercent", "Below this health percentage the boss enters its last, most dangerous phase.");
        comment("bossAbilityTelegraphTicks", "Warning time in ticks (particles and sound) before an ability hits. 0 = no warning.");
        comment("bossAbilityDamage", "Base damage of boss abilities before rank and phase scaling.");
        comment("bossAbilityRadius", "Radius in blocks of area abilities.");
        comment("announceBossAbilities", "Chat or pop-up line for every boss ability. Off = only particles and sound warn you.");
        comment("announceBossPhases", "Message when the boss changes phase.");

        section("enableGateTypes", "Gate types and loot");
        comment("enableGateTypes", "Gates come in different types (normal, treasure, elite, boss, red, special S*). Off = only normal gates.");
        comment("treasureGateLootMultiplier", "Loot multiplier for Treasure Gates.");
        comment("bossGateBossHealthMultiplier", "Currently has no effect; Boss Gates use their built-in values.");
        comment("bossGateBossDamageMultiplier", "Currently has no effect; Boss Gates use their built-in values.");
        comment("redGateMonsterHealthMultiplier", "Health multiplier for monsters in Red Gates.");
        comment("redGateMonsterDamageMultiplier", "Damage multiplier for monsters in Red Gates.");
        comment("specialGateLootMultiplier", "Loot multiplier for the special S* gate.");
        comment("enhancedRewardLoot", "Extra loot rolls in the boss reward chest, depending on the rank.");
        comment("bonusLootRollsPerRank", "Extra loot rolls per rank step.");
        comment("bossCoreDropChanceSPlus", "Chance for a Boss Core in the reward chest from rank S+ (0.35 = 35%).");
        comment("gateFragmentDropChance", "Chance for a Gate Fragment below rank C. From rank C it always drops.");

        section("enableRoomTerrainFeatures", "Valley shape (advanced)");
        comment("enableRoomTerrainFeatures", "Only for the old room layout (valleyMode = false): hills, streams and pillars in rooms.");
        comment("roomTerrainFeaturesPerRoom", "Only for the old room layout: terrain features per room.");
        comment("valleyMode", "Gates are one open valley under the sky, with combat zones connected by passes. Off = the old closed rooms with walls and ceiling.");
        comment("dungeonLayout", "Layout of the zones: \"random\" (depends on rank) or one of CORRIDOR, ZIGZAG, SERPENTINE, SPIRAL, STAIRCASE, HORSESHOE. Larger layouts take longer to build.");
        comment("forcedTheme", "Always use this area type, for example \"SAND_TEMPLE\". Empty = random. Types: DEEP_CAVE, ICE_WASTELAND, SAND_TEMPLE, VOLCANIC_DEPTHS, OVERGROWN_RUIN, ABYSSAL_VOID.");
        comment("forcedLandscape", "Always use this landscape, for example \"CANYON\". Only applies if it fits the area type. Empty = random.");
        comment("valleyBorderHeight", "Height of the outer mountain ring above the valley floor.");
        comment("valleyRidgeHeight", "Average height of the ridges between two zones.");
        comment("valleyMargin", "Space in blocks between the outermost zone and the border mountains.");
        comment("valleyNaturalGround", "Valley floor made of grass, dirt, sand or snow instead of built stone.");
        comment("valleyGroundRoughness", "How uneven the floor inside a zone is (0 = completely flat).");
        comment("valleyPassWidth", "Width in blocks of the passes between zones.");
        comment("valleyFlatRadius", "How far it stays flat around zones and passes before the slopes start. Small = narrow gorges, large = wide open valley.");
        comment("valleySlopeLength", "Over how many blocks the slope rises from the floor to the ridge.");
        comment("valleyFlora", "Trees, plants, cacti and ponds in the valley.");
        comment("valleyFloraDensity", "Multiplier for all vegetation. 0 = bare, 2 = twice as dense.");
        comment("valleyZoneFeatures", "Rock ridges, platforms, hollows, pillars and ruins on the combat zones.");
        comment("valleyZoneFeaturesPerZone", "Features per zone (0-8); the boss zone gets one more.");
        comment("valleyZoneLandmarks", "Each zone gets its own landmark (arch, stone circle, camp, fossil ...).");
        comment("valleyZoneGroundVariety", "Each zone gets its own ground pattern.");
        comment("valleyInvisibleBarrier", "Invisible wall around the valley so nobody climbs out and falls into the void.");
        comment("valleyBarrierInset", "How far outside the outermost zone the invisible wall stands. Must be smaller than valleyMargin.");
        comment("valleyBarrierExtraHeight", "How far the invisible wall reaches above the border mountains.");
        comment("rescuePlayersFallingIntoVoid", "Players falling into the void of the gate world are brought back to the normal world.");
        comment("voidRescueDepth", "How many blocks below the valley floor a fall counts as falling into the void.");

        section("enableAdvancedDungeonTraps", "Traps and secrets");
        comment("enableAdvancedDungeonTraps", "Traps in the valley.");
        comment("extraTrapCountPerRank", "Additional traps per rank step.");
        comment("hiddenDungeonTraps", "Traps are invisible: they click when stepped on and trigger half a second later. Off = the old visible traps.");
        comment("hiddenTrapHints", "Rare faint particles above hidden traps, so attentive players can spot them.");
        comment("hiddenTrapDamage", "Base damage of a hidden trap; plus half a point per rank step.");
        comment("hiddenTrapRearmSeconds", "Seconds until a triggered trap is armed again. 0 = triggers only once.");
        comment("dungeonSecrets", "Secrets in the valley: hidden vault, buried treasure, mimic, treasure thief, caves.");
        comment("secretVaultChance", "Chance per run for a hidden vault under a hatch in the ground (1.0 = always).");
        comment("valleyCaves", "Maximum number of caves in the mountains per run (one more from rank B). 0 = none.");
        comment("caveMonsters", "From rank B caves are longer, have side chambers and monsters.");
        comment("caveGuardianChance", "Chance from rank S that a Cave Guardian waits in the deepest cave chamber.");
        comment("mimicChance", "Chance that the chest in the hidden vault is a Mimic.");
        comment("buriedTreasureSites", "Maximum number of dig sites with suspicious sand or gravel per run.");
        comment("treasureThiefChance", "Chance per run that a Treasure Goblin appears.");
        comment("treasureThiefSeconds", "How long the Treasure Goblin stays before it tries to vanish with its loot.");
        comment("treasureThiefInterrupts", "How often a hit can stop the Treasure Goblin while it charges its escape (2 seconds of swirling particles). Each stop gives you 10 more seconds. 0 = it vanishes at once.");
        comment("gateAffixes", "Gate modifiers (Swift, Armored, Giants ...): one from rank C, two from A, three from S+.");
        comment("forcedGateAffixes", "Always use these modifiers instead of random ones, for example [\"SWIFT\", \"GIANTS\"]. Empty = random.");
        comment("gateEvents", "Event zones in the valley: a trial shrine (survive three waves for a blessing and loot), an ambush, and three seal stones that must glow at the same time. One per gate, two from rank C, three from rank A. All optional.");
        comment("forcedGateEvents", "Always use these event zones instead of random ones, for example [\"shrine\", \"ambush\", \"seals\"]. Empty = random.");
        comment("jackpotGateChance", "Chance per gate (0-1) for a Jackpot Gate with twice the loot in the boss chest. Announced when you enter.");
        comment("gateLeakMaxMonsters", "Gate break: after half of its lifetime an unused gate becomes unstable and one monster per minute breaks out, up to this many. 0 = off.");
        comment("redGateLocksExit", "Red Gates: once the run has started there is no way out until the boss falls or time runs out. Logging out does not get you out either. Off = Red Gates are only stronger.");

        section("hunterRanks", "Progression");
        comment("hunterRanks", "Hunter Rank: every cleared gate gives points (rank E 1, D 2 ... S* 8, Red Gate +1). See /solomining stats.");
        comment("hunterRankPoints", "Points needed for Hunter Rank D, C, B, A and S.");
        comment("shopHunterRankLocks", "Some shop offers require a minimum Hunter Rank.");
        comment("gateCreatures", "The mod's own monsters (Cave Crawler, Frost Ripper, Dune Scorpion ...) appear in gates.");
        comment("gateCreatureShare", "Share of the mod's own monsters among normal enemies, 0 to 1.");
        comment("ariseEasterEgg", "A small secret after defeating the boss.");
        comment("speedrunAdvancementMinutes", "Hidden advancement: clear a gate of rank S or higher within this many minutes.");

        // The headline is attached to enableMiniBosses, not to eliteCreatures, whose explanation
        // comes first here. Where eliteCreatures appears relative to this headline depends only on
        // the key order in the JSON.
        section("enableMiniBosses", "Elite guardian");
        comment("eliteCreatures", "The elite guardian is one of the area's own monsters at 1.5 times the size. Off = vanilla elite guardians.");
        comment("enableMiniBosses", "An elite guardian appears before the boss in higher-ranked gates.");
        comment("miniBossFromRankScore", "Rank from which elite guardians can appear (0 = E, 1 = D, 2 = C, 3 = B, 4 = A, 5 = S, 6 = S+, 7 = S*).");
        comment("miniBossGuaranteedFromRankS", "From rank S there is always an elite guardian.");
        comment("miniBossRewardChest", "The elite guardian leaves its own reward chest.");
        comment("miniBossHealthMultiplier", "Health multiplier of the elite guardian.");
        comment("miniBossDamageMultiplier", "Damage multiplier of the elite guardian.");
        comment("miniBossExtraLootRolls", "Loot rolls in the elite guardian's chest.");

        // Like every section, this headline is printed only if instanceSpacing is actually present
        // as a top-level key. Without it, the other keys of the section still get their comments
        // but appear with no headline.
        section("instanceSpacing", "Gate world layout (advanced, do not change on an existing world)");
        comment("instanceSpacing", "Distance in blocks between two gates in the gate world.");
        comment("instanceBaseX", "X coordinate of the first gate in the gate world.");
        comment("instanceBaseZ", "Z coordinate of the first gate in the gate world.");
        comment("lobbyY", "Height of the waiting rooms.");
        comment("dungeonY", "Height of the valley floor.");
    }

    // =====================================================================
    // Hunter Shop
    // =====================================================================

    static final List<String> SHOP_HEADER = List.of(
            "Solo Mining - Hunter Shop",
            "",
            "Everything the trader in the waiting room sells. Items are registry IDs, so items from other",
            "mods work too (\"modid:item\"). Unknown IDs are skipped with a warning in the log.",
            "",
            "Each entry in \"offers\":",
            "  enabled       - false hides the offer",
            "  page          - tab: SUPPLIES, GATE, GEAR or EXCHANGE",
            "  slot          - position 0-44 on the page, -1 = next free slot",
            "  result        - item you get, resultCount - how many",
            "  cost          - item you pay with, costCount - how many",
            "  label         - optional display name, empty = the item's own name",
            "  minHunterRank - Hunter Rank needed (E, D, C, B, A, S), empty = everyone",
            "",
            "Each entry in \"gearPrices\" (the Gear tab always sells exactly one tier above what you have):",
            "  tier          - 1 = leather/wood, 2 = chain/stone, 3 = iron, 4 = diamond (netherite is never sold)",
            "  cost          - currency item, armorCost / toolCost - price per armor piece / per tool or weapon",
            "  minHunterRank - Hunter Rank needed for this tier, empty = everyone"
    );

    /**
     * Map.of gives an immutable map, and it throws IllegalArgumentException on a repeated key. A
     * duplicate here would therefore fail the whole class initialization, MAIN data included.
     * Map.of takes at most ten key-value pairs, so a longer list would need Map.ofEntries. The
     * per-entry fields of "offers" and "gearPrices" are described in SHOP_HEADER instead, because
     * `apply` never comments nested keys.
     */
    static final Map<String, String> SHOP = Map.of(
            "configVersion", "Internal file version. New default offers are added on update without touching your prices. Do not change.",
            "enabled", "Turn the shop on or off.",
            "title", "Title of the shop window. Empty = the translated default name.",
            "offers", "Offers on the Supplies, Gate, and Exchange tabs (see the header for the fields).",
            "gearPageEnabled", "Show the Gear tab.",
            "gearPrices", "Prices for the Gear tab per tier (see the header for the fields)."
    );

    // =====================================================================
    // Extra chest loot
    // =====================================================================

    static final List<String> LOOT_HEADER = List.of(
            "Solo Mining - extra chest loot",
            "",
            "Extra items on top of the normal gate loot: enchanted books, potions, smithing templates,",
            "anything you like (also from other mods). Every entry is rolled once per chest.",
            "",
            "Fields of each entry:",
            "  enabled              - false switches the entry off",
            "  item                 - item ID, for example \"minecraft:book\" or \"somemod:item\"",
            "  minCount, maxCount   - how many",
            "  chance               - base chance 0-1 (0.25 = 25%)",
            "  chancePerRank        - added per rank step (E = 0 ... S* = 7); 0.05 at rank A (4) adds 20%",
            "  chests               - \"boss\" (reward chest), \"elite\" (elite guardian chest),",
            "                         \"secret\" (hidden vault, mimic, treasure goblin); empty = all",
            "  minRank, maxRank     - rank range: E, D, C, B, A, S, S_PLUS, S_STAR",
            "  themes               - area types: deep_cave, ice_wasteland, sand_temple, volcanic_depths,",
            "                         overgrown_ruin, abyssal_void; empty = all",
            "  gateTypes            - NORMAL, TREASURE, ELITE, BOSS, RED, S_STAR_SPECIAL; empty = all",
            "  requiresMod          - only if this mod is installed, empty = always",
            "  enchantRandomly      - \"\" = no, \"table\" = like an enchanting table,",
            "                         \"treasure\" = can also roll treasure enchantments like Mending (no curses)",
            "  enchantLevel         - enchanting power (like table levels, 30 = best table), plus",
            "  enchantLevelPerRank  - this much per rank step",
            "  enchantments         - fixed enchantments, for example {\"minecraft:mending\": 1}",
            "                         (a plain book becomes an enchanted book)",
            "  potion               - potion type for potions and tipped arrows, for example \"minecraft:strong_healing\"",
            "",
            "Tip: \"minecraft:book\" with enchantRandomly gives a random enchanted book."
    );

    /**
     * Same immutable Map.of rules as the shop map. The fields inside "entries" are nested and can
     * only be explained through LOOT_HEADER.
     */
    static final Map<String, String> LOOT = Map.of(
            "configVersion", "Internal file version. New default entries are added on update without touching yours. Do not change.",
            "enabled", "Turn the extra loot on or off. Off = only the normal gate loot.",
            "entries", "The extra loot entries (see the header for the fields)."
    );

    // =====================================================================
    // Extra gate monsters
    // =====================================================================

    static final List<String> MOBS_HEADER = List.of(
            "Solo Mining - extra gate monsters",
            "",
            "Adds monsters (also from other mods) to the gates. Entries whose mod is not installed are skipped.",
            "",
            "Fields of each entry:",
            "  entity           - entity ID, for example \"minecraft:zombie\" or \"somemod:bear\"",
            "  requiresMod      - mod ID that must be installed, empty = none",
            "  themes           - area types where it appears: deep_cave, ice_wasteland, sand_temple,",
            "                     volcanic_depths, overgrown_ruin, abyssal_void, or \"all\"",
            "  fromRank, toRank - rank range: E, D, C, B, A, S, S_PLUS, S_STAR",
            "  weight           - how often it is picked compared to other entries",
            "  healthMultiplier, damageMultiplier - extra strength on top of the normal gate scaling"
    );

    /**
     * Only the three top-level keys are commented. The per-entry fields inside normalMobs and
     * bossMobs sit deeper than two spaces, so they are explained in MOBS_HEADER.
     */
    static final Map<String, String> MOBS = Map.of(
            "enabled", "Use the entries below.",
            "normalMobs", "Extra normal monsters.",
            "bossMobs", "Extra bosses."
    );
}
