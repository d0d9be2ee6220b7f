/*
 * Holds the mod's main settings and stores them as pretty-printed JSON through Gson. They cover
 * portal spawning, lobby and party rules, monster and boss scaling, dungeon generation, the valley
 * layout, traps, gate features and instance placement. load parses the file into a new INSTANCE,
 * runs migrate from the stored configVersion, stamps CONFIG_VERSION and always writes the file
 * back through save. migrate changes a value only by copying it from a fresh default instance or
 * setting a fixed literal, so older files have specific keys reset while every other user setting
 * survives. Unlike the shop config, load does not repair null lists or other values after parsing.
 */
package com.melrodex.solomining.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrodex.solomining.SoloMiningMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class SoloMiningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, at class initialization, in the Fabric config directory; load and save share
     * this path.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("solomining.json");
    /** Current config version; older files are migrated on load. */
    private static final int CONFIG_VERSION = 6;

    /**
     * Replaced as a whole by load, so references copied before load keep the old object.
     */
    public static SoloMiningConfig INSTANCE = new SoloMiningConfig();

    /**
     * Remains 0 when the JSON lacks this key, so every migrate step applies to such a file; load
     * replaces it with CONFIG_VERSION before saving.
     */
    public int configVersion = 0;
    public boolean enableNaturalPortalSpawns = true;
    /**
     * This value and naturalPortalMaxMinutes are reset together to their defaults (25 and 45) by
     * the version-5 migrate step, replacing whatever an older file held; newer files keep the pair
     * as written.
     */
    public int naturalPortalMinMinutes = 25;
    public int naturalPortalMaxMinutes = 45;
    /**
     * Reset to its default of 15 by the version-4 migrate step for files older than version 4.
     */
    public int naturalPortalCheckIntervalSeconds = 15;
    public int naturalPortalPlayersPerPortal = 3;
    /**
     * Dimension IDs where natural portals may appear.
     */
    public List<String> portalAllowedDimensions = new ArrayList<>(List.of("minecraft:overworld"));
    public boolean restrictManualPortalsToAllowedDimensions = true;
    public int naturalPortalMinDistance = 18;
    public int naturalPortalMaxDistance = 42;
    public boolean naturalPortalAllowNearbyPlayers = true;
    /** Notification range in blocks. */
    public int naturalPortalNearbyNotifyRadius = 96;
    public int portalExpireMinutes = 15;
    public int portalPingMarkerSeconds = 5;
    public boolean spawnInvasionOnExpiredPortal = true;
    public boolean expiredPortalExplosion = true;
    public int expiredPortalMonsterCount = 10;
    public float expiredPortalExplosionPower = 3.0F;
    public boolean expiredPortalExplosionDamagesBlocks = false;
    /**
     * Stored as a plain string; neither load nor migrate checks it against a set of values, and
     * the same holds for groupRankMode, dungeonDeathMode, dungeonLayout and bossIntroEffect.
     */
    public String portalAccessMode = "open";
    public int portalNearbyAccessRadius = 48;

    /**
     * Maximum number of live gate portals on the gate plaza.
     */
    public int gatePlazaMaxPortals = 6;

    public boolean gatePlazaForCatalystPortals = false;

    public boolean gatePlazaQuietExpiry = true;
    public int lobbyReadyTimeoutSeconds = 90;
    public boolean requireAllLobbyPlayersReady = false;
    public int minimumPlayersToStart = 1;
    public String groupRankMode = "highest";
    public int partyRankUpgradeMinMembers = 3;
    public double partyDamageBonusPerReadyPlayer = 0.06D;
    public double globalMonsterHealthMultiplier = 1.18D;
    public double globalMonsterDamageMultiplier = 1.12D;
    public double dungeonBossHealthMultiplier = 5.0D;
    public double dungeonBossDamageMultiplier = 1.45D;
    public double worldBossDungeonBossHealthMultiplier = 0.14D;
    public double worldBossDungeonBossDamageMultiplier = 0.35D;
    public int partyExtraMonsterMinPerReadyPlayer = 1;
    public int partyExtraMonsterMaxPerReadyPlayer = 5;
    public boolean loyalCompanionsIntegration = true;
    public double loyalCompanionMonsterDamageBonus = 0.05D;
    public double loyalCompanionMonsterHealthBonus = 0.05D;
    public double companionMaxDamagePerHit = 3.0D;
    public boolean lockArmorAfterDungeonStart = true;
    public int portalTransitionSeconds = 3;
    public int portalCooldownSeconds = 3;
    public boolean hunterShopTrader = true;
    public boolean giveExitCrystalOnEnter = true;
    public boolean takeExitCrystalOnLeave = true;
    public boolean allowExitDuringDungeon = true;
    public int highlightRemainingMonsters = 5;
    public int remainingMonsterPointer = 10;
    public boolean runSummary = true;
    public int dungeonMinMainRooms = 6;
    public int dungeonMaxMainRooms = 16;
    public int dungeonBranchRoomsBase = 2;
    /**
     * Reset to its default of 1.4 by the version-4 migrate step, together with
     * naturalPortalCheckIntervalSeconds.
     */
    public double dungeonMonsterCountMultiplier = 1.4D;
    public int dungeonMonsterCountBonus = 0;
    public int dungeonBuildMillisPerTick = 8;
    public int dungeonPreloadChunkRadius = 4;
    public boolean dungeonChunkTickets = true;
    public int dungeonChunkTicketRadius = 1;
    public int dungeonChunkTicketLimit = 320;
    public int dungeonHandoverTicks = 30;
    public boolean dungeonHandoverFade = true;
    public boolean returnToWorldOnRejoin = true;
    public boolean keepDungeonAliveWhenPlayersLogout = true;
    public boolean cleanupFinishedInstances = true;
    public int instanceCleanupMinutes = 10;
    public int abandonedLobbyCleanupMinutes = 30;
    public boolean recycleInstanceSlots = true;
    public boolean dungeonDeathRescue = true;
    public int dungeonDeathRescueHealthPercent = 50;
    public int dungeonDeathRescueGraceSeconds = 6;
    public String dungeonDeathMode = "rescue";
    public boolean dungeonDeathDropsNeverDespawn = true;
    public boolean dungeonDeathLosesExperience = true;
    /** Base dungeon time limit in minutes. */
    public int dungeonTimeLimitMinutes = 20;
    public int dungeonTimeLimitMinutesPerRank = 5;
    public boolean showDungeonTimer = true;
    public boolean adminCommandsRequireOp = true;
    public int adminCommandPermissionLevel = 2;
    public int armorLockMessageCooldownSeconds = 8;
    public boolean protectDungeonBlocks = true;
    public boolean removeNaturalDungeonMonsters = true;
    public boolean removeNaturalDungeonCreatures = true;
    public boolean keepDungeonWeatherClear = true;
    /**
     * Locks the boss room until the other monsters are dead. Off by default.
     */
    public boolean bossRoomLockedUntilMobsCleared = false;
    /** Boss-Auftritt mit Verdunkelung. */
    public boolean bossIntroDarkness = true;
    public int bossIntroTicks = 80;
    /** Effect used for the boss intro. */
    public String bossIntroEffect = "darkness";
    public boolean allowDungeonOreMining = true;
    public boolean disableDefaultDungeonMonsterDrops = true;
    public boolean useToastMessages = true;
    public boolean fallbackToastMessagesToChat = true;
    public boolean enableGateTypes = true;
    public double treasureGateLootMultiplier = 1.45D;
    public double bossGateBossHealthMultiplier = 1.25D;
    public double bossGateBossDamageMultiplier = 1.15D;
    public double redGateMonsterHealthMultiplier = 1.12D;
    public double redGateMonsterDamageMultiplier = 1.10D;
    public double specialGateLootMultiplier = 1.85D;
    public boolean enableDungeonHud = true;
    public boolean useDungeonBossBar = false;
    public boolean enableSoloLevelingSystemMessages = true;
    public boolean enhancedRewardLoot = true;
    public int bonusLootRollsPerRank = 2;
    public double bossCoreDropChanceSPlus = 0.35D;
    public double gateFragmentDropChance = 0.45D;

    public boolean enableBossSkills = true;
    public int bossSkillCooldownSeconds = 10;
    public int bossSkillMinionBaseCount = 3;
    public int bossSkillHazardRadius = 3;
    public int bossEnragePhaseHealthPercent = 50;
    public int bossDesperatePhaseHealthPercent = 25;
    public int bossAbilityTelegraphTicks = 30;
    public double bossAbilityDamage = 4.0D;
    public double bossAbilityRadius = 14.0D;
    public boolean announceBossAbilities = false;
    public boolean announceBossPhases = true;
    public boolean enableRoomTerrainFeatures = true;
    public int roomTerrainFeaturesPerRoom = 3;
    public boolean valleyMode = true;
    /** Layout-Modus der Dungeons. */
    public String dungeonLayout = "random";
    /** Erzwingt ein Thema statt Zufall; leer = Zufall. */
    public String forcedTheme = "";
    /** Erzwingt eine Landschaft statt Zufall; leer = Zufall. */
    public String forcedLandscape = "";
    public int valleyBorderHeight = 42;
    /** Höhe der Bergrücken zwischen den Zonen. */
    public int valleyRidgeHeight = 20;
    public int valleyMargin = 30;
    /** Natürlicher, unebener Talboden. */
    public boolean valleyNaturalGround = true;
    public int valleyGroundRoughness = 2;
    public int valleyPassWidth = 7;
    /**
     * This value, valleyRidgeHeight and valleySlopeLength are the three valley-shape values that
     * the version-2 migrate step resets to their defaults for older files.
     */
    public int valleyFlatRadius = 6;
    /**
     * Reset together with valleyRidgeHeight and valleyFlatRadius by the version-2 migrate step; no
     * later step touches valley settings.
     */
    public int valleySlopeLength = 11;
    public boolean valleyFlora = true;
    public double valleyFloraDensity = 1.0D;
    public boolean valleyZoneFeatures = true;
    public int valleyZoneFeaturesPerZone = 3;
    public boolean valleyZoneLandmarks = true;
    public boolean valleyZoneGroundVariety = true;
    /** Unsichtbare Barriere um das Tal. */
    public boolean valleyInvisibleBarrier = true;
    public int valleyBarrierInset = 14;
    public int valleyBarrierExtraHeight = 10;
    /** Rescues players who fall into the void. */
    public boolean rescuePlayersFallingIntoVoid = true;
    public int voidRescueDepth = 40;
    /** Erweiterte Dungeon-Fallen. */
    public boolean enableAdvancedDungeonTraps = true;
    /** Zusätzliche Fallen je Schwierigkeitsrang. */
    public int extraTrapCountPerRank = 1;
    /** Versteckte Dungeon-Fallen. */
    public boolean hiddenDungeonTraps = true;
    /** Show hints for hidden traps. */
    public boolean hiddenTrapHints = true;
    /** Damage dealt by a hidden trap. */
    public double hiddenTrapDamage = 3.0D;
    /** Seconds before a triggered hidden trap is armed again. */
    public int hiddenTrapRearmSeconds = 25;
    /** Geheime Tresore in Dungeons. */
    public boolean dungeonSecrets = true;
    /** Chance for a secret vault. */
    public double secretVaultChance = 1.0D;
    /** Anzahl geheimer Höhlen im Tal. */
    public int valleyCaves = 2;
    /** Gate-Affixe. */
    public boolean gateAffixes = true;
    /** Affix names to force (empty = random roll). */
    public List<String> forcedGateAffixes = new ArrayList<>();
    /** Red gates lock the exit. */
    public boolean redGateLocksExit = true;

    /** Monsters guard the caves. */
    public boolean caveMonsters = true;
    /** Chance per cave of a guardian. */
    public double caveGuardianChance = 0.6D;
    /** Chance of a mimic. */
    public double mimicChance = 0.3D;
    /** Number of buried treasure sites. */
    public int buriedTreasureSites = 2;
    /** Chance of a treasure thief. */
    public double treasureThiefChance = 0.35D;
    /** Time a treasure thief needs, in seconds. */
    public int treasureThiefSeconds = 40;
    /** Number of interruptions for a treasure thief. */
    public int treasureThiefInterrupts = 3;

    /** Gate-Events. */
    public boolean gateEvents = true;
    /** Event names to force (empty = random roll). */
    public List<String> forcedGateEvents = new ArrayList<>();
    /** Jackpot-Chance bei neuen Gates. */
    public double jackpotGateChance = 0.03D;
    /** Maximum monsters escaping from a gate leak. */
    public int gateLeakMaxMonsters = 4;
    /** Hunter-Ränge. */
    public boolean hunterRanks = true;
    /** Score thresholds for the hunter ranks. */
    public int[] hunterRankPoints = {4, 12, 28, 55, 100};

    /**
     * Hunter-rank locks in the shop.
     */
    public boolean shopHunterRankLocks = true;

    public boolean gateCreatures = true;
    /** Share of gate creatures. */
    public double gateCreatureShare = 0.4D;
    public boolean ariseEasterEgg = true;
    /** Time limit in minutes for the speedrun advancement. */
    public int speedrunAdvancementMinutes = 10;

    public boolean gateBosses = true;
    public boolean eliteCreatures = true;
    public boolean bossTitle = true;
    /** Light beams above gate portals. */
    public boolean gateLightBeams = true;

    public boolean enableMiniBosses = true;
    public int miniBossFromRankScore = 4;
    /** Gates from rank S always get a mini-boss. */
    public boolean miniBossGuaranteedFromRankS = true;
    public boolean miniBossRewardChest = true;
    public double miniBossHealthMultiplier = 2.75D;
    public double miniBossDamageMultiplier = 1.5D;
    /** Extra loot rolls for a mini-boss. */
    public int miniBossExtraLootRolls = 4;
    public int instanceSpacing = 512;
    public int instanceBaseX = 100000;
    public int instanceBaseZ = 100000;
    public int lobbyY = 180;
    public int dungeonY = 120;

    /**
     * Gson builds the object through the private no-argument constructor, so keys missing from the
     * file keep the field defaults; a file without valleyCaves, for example, gets 2. An empty file
     * makes fromJson return null, which is replaced by a default instance. A read or parse
     * exception is logged and gives defaults in memory only; the file is neither migrated nor
     * saved over, so the user's settings stay in it to be mended. When the file is missing,
     * migrate is skipped and the defaults are stamped and saved.
     */
    public static void load() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                INSTANCE = GSON.fromJson(reader, SoloMiningConfig.class);
                if (INSTANCE == null) {
                    INSTANCE = new SoloMiningConfig();
                }
            } catch (Exception exception) {
                SoloMiningMod.LOGGER.warn("Failed to load Solo Mining config, using defaults.", exception);
                INSTANCE = new SoloMiningConfig();
                return;
            }
            migrate(INSTANCE);
        }
        INSTANCE.configVersion = CONFIG_VERSION;
        save();
    }

    /**
     * Resets selected values of older configs to the current defaults.
     */
    private static void migrate(SoloMiningConfig config) {
        // Steps run in ascending order, each testing the stored version on its own. A version-3
        // file skips the first two steps and gets only the version-4 and version-5 resets: check
        // interval 15, monster count multiplier 1.4 and portal window 25 to 45 minutes. A
        // version-0 file gets all four. Each step builds its own default instance just to read
        // current defaults; building it never touches INSTANCE.
        if (config.configVersion < 2) {
            // Reset the valley terrain shape to the current defaults.
            SoloMiningConfig defaults = new SoloMiningConfig();
            config.valleyRidgeHeight = defaults.valleyRidgeHeight;
            config.valleyFlatRadius = defaults.valleyFlatRadius;
            config.valleySlopeLength = defaults.valleySlopeLength;
            SoloMiningMod.LOGGER.info("Solo Mining: Config auf Version 2 gehoben — Tal-Geländeform (Bergrücken zwischen den Zonen) zurückgesetzt.");
        }
        if (config.configVersion < 3) {
            // The boss room lock is switched off.
            config.bossRoomLockedUntilMobsCleared = false;
            SoloMiningMod.LOGGER.info("Solo Mining: Config auf Version 3 gehoben — Boss-Gitter aus, Warden-Auftritt an.");
        }
        if (config.configVersion < 4) {
            // Reset the portal check interval and the monster count multiplier.
            SoloMiningConfig defaults = new SoloMiningConfig();
            config.naturalPortalCheckIntervalSeconds = defaults.naturalPortalCheckIntervalSeconds;
            config.dungeonMonsterCountMultiplier = defaults.dungeonMonsterCountMultiplier;
            SoloMiningMod.LOGGER.info("Solo Mining: Config auf Version 4 gehoben — Portalfenster (min/max Minuten) und höhere Monsterzahl aktiv.");
        }
        if (config.configVersion < 5) {
            // Reset the natural portal window to the current defaults.
            SoloMiningConfig defaults = new SoloMiningConfig();
            config.naturalPortalMinMinutes = defaults.naturalPortalMinMinutes;
            config.naturalPortalMaxMinutes = defaults.naturalPortalMaxMinutes;
            SoloMiningMod.LOGGER.info("Solo Mining: Config auf Version 5 gehoben — Portalfenster auf 25-45 Minuten, Gruppendrosselung aktiv.");
        }
    }

    /**
     * The Gson JSON goes through ConfigComments.apply with the main header, the main section map
     * and the main entries before it is written. createDirectories lets the first save work when
     * the config directory does not exist yet. Only IOException is caught; it is logged and
     * swallowed, so a failed write leaves the in-memory INSTANCE as it is and the caller is not
     * told.
     */
    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, ConfigComments.apply(GSON.toJson(INSTANCE),
                ConfigComments.MAIN_HEADER, ConfigComments.MAIN_SECTIONS, ConfigComments.MAIN));
        } catch (IOException exception) {
            SoloMiningMod.LOGGER.warn("Failed to save Solo Mining config.", exception);
        }
    }

    /**
     * Private, so instances come only from this class and from Gson, which can call a private
     * no-argument constructor reflectively. migrate also creates instances here to read the
     * current default values.
     */
    private SoloMiningConfig() {
    }
}
