/*
 * Stand-in for Minecraft's MinecraftServer: holds the levels by key, the online players, the loaded
 * advancements, game rules, difficulty and tick count. The host constructs it, adds its levels and
 * players, and calls tickLevels() once per tick between the tick events.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Advancements advancements = new Advancements();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData();
    private int tickCount;

    /** A server whose world folder is worldPath (the host uses run/world). */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    // ---- levels ----

    /** Adds a level under its dimension key (replacing one with the same key). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level with the key, or null. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    /** One tick of the game: the tick count rises and every level ticks (time, then entities). */
    public void tickLevels() {
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    // ---- world data ----

    /** A folder inside the world folder, e.g. world/data for LevelResource.DATA. */
    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Advancements getAdvancements() {
        return advancements;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** The players online, in join order. */
    public static class PlayerList {
        private final List<ServerPlayer> players = new ArrayList<>();

        public void addPlayer(ServerPlayer player) {
            if (!players.contains(player)) {
                players.add(player);
            }
        }

        public void removePlayer(ServerPlayer player) {
            players.remove(player);
        }

        public List<ServerPlayer> getPlayers() {
            return Collections.unmodifiableList(players);
        }

        /** The online player with the UUID, or null. */
        public ServerPlayer getPlayer(UUID id) {
            for (ServerPlayer player : players) {
                if (player.getUUID().equals(id)) {
                    return player;
                }
            }
            return null;
        }

        /** The online player with the name (ignoring case), or null. */
        public ServerPlayer getPlayerByName(String name) {
            for (ServerPlayer player : players) {
                if (player.getName().getString().equalsIgnoreCase(name)) {
                    return player;
                }
            }
            return null;
        }
    }

    /** The advancements loaded from the data folders, by id. */
    public static class Advancements {
        private final Map<Identifier, AdvancementHolder> byId = new LinkedHashMap<>();

        public void add(AdvancementHolder advancement) {
            byId.put(advancement.id(), advancement);
        }

        /** The advancement with the id, or null. */
        public AdvancementHolder get(Identifier id) {
            return byId.get(id);
        }
    }

    /** World settings saved with the world: the difficulty. */
    public static class WorldData {
        private Difficulty difficulty = Difficulty.NORMAL;

        public Difficulty getDifficulty() {
            return difficulty;
        }
    }
}
