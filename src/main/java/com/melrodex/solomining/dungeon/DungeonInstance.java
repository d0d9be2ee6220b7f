/*
 * Holds the mutable state of a single dungeon run in public fields that other classes read and
 * write directly. DungeonHud, for example, reads the phase, the rank, the counters and the boss
 * flags. Fields start with a fresh random id, the lobby phase, rank E, a normal gate, the deep
 * cave theme and empty collections, so the collections are never null on a new instance. The two
 * helper methods are linear membership checks over lists.
 */
package com.melrodex.solomining.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DungeonInstance {
    /**
     * A new random id per instance. DungeonHud uses it as the boss bar's key and UUID.
     */
    public UUID id = UUID.randomUUID();
    public UUID portalId;
    public String levelId = "minecraft:overworld";

    public PosData lobbyPos;
    public PosData dungeonPos;
    public PosData exitPos;

    public DungeonPhase phase = DungeonPhase.LOBBY;
    public PortalRank rank = PortalRank.E;
    public DungeonGateType gateType = DungeonGateType.NORMAL;

    public DungeonTheme theme = DungeonTheme.DEEP_CAVE;
    public boolean themeChosen;
    public boolean rankFixed;
    public String layout;
    public BossVariant bossVariant = BossVariant.SINGLE_EMPOWERED;

    public long lobbyCreatedGameTime;
    public long startedGameTime;
    public long instanceIndex = -1L;
    public long runTicks;
    public long finishedGameTime;

    public int deaths;
    public String deathMode;
    public List<UUID> eliminated = new ArrayList<>();
    public int timeWarningsSent;

    public int targetMonsterCount;
    /**
     * During the boss and elite phases, DungeonHud reads this as the number of bosses or elites
     * left rather than ordinary monsters. Negative values are shown as zero.
     */
    public int remainingMonsters;

    public boolean miniBossRequired;
    public boolean miniBossSpawned;
    public boolean miniBossDefeated;
    public boolean miniBossRewardUnlocked;

    public boolean bossSpawned;
    /**
     * A value above zero while bossSpawned is false is read by the HUD as the boss intro still
     * running.
     */
    public long bossIntroEndGameTime;
    public boolean bossIntroPlayed;
    public long nextBossSkillGameTime;
    public int bossSkillCasts;
    public String bossPhase;
    public String lastBossAbility;
    public String pendingBossAbility;
    public long pendingBossAbilityGameTime;
    public boolean roomsBuilt;

    /**
     * Ordered lists with no duplicate check here. DungeonHud walks participants to find online
     * players.
     */
    public List<UUID> participants = new ArrayList<>();
    public List<UUID> readyPlayers = new ArrayList<>();
    public List<UUID> spawnedEntities = new ArrayList<>();
    public List<UUID> miniBossEntities = new ArrayList<>();
    public List<UUID> bossEntities = new ArrayList<>();

    public Map<UUID, PlayerSnapshot> snapshots = new HashMap<>();
    public Map<UUID, Long> spawnChunks = new HashMap<>();
    public List<HiddenTrap> hiddenTraps = new ArrayList<>();
    public List<DungeonSecret> secrets = new ArrayList<>();
    public List<LootMob> lootMobs = new ArrayList<>();
    public List<UUID> optionalEntities = new ArrayList<>();
    public List<GateEvent> events = new ArrayList<>();
    public boolean jackpot;
    public boolean lobbyBuilt;
    public List<String> affixes = new ArrayList<>();
    public int thiefZone = -1;
    public boolean thiefSpawned;
    public boolean thiefCaught;
    public PosData lastBossPos;
    public List<UUID> bossFighters = new ArrayList<>();
    public List<UUID> bossHitPlayers = new ArrayList<>();
    public List<UUID> ariseDone = new ArrayList<>();

    /**
     * Linear scan, so its cost grows with the participant count.
     */
    public boolean isParticipant(UUID playerId) {
        return participants.contains(playerId);
    }

    public boolean isReady(UUID playerId) {
        return readyPlayers.contains(playerId);
    }
}
