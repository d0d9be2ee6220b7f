/*
 * Keeps a JSON-backed, weighted list of extra mob types for portal dungeons, split into normal and
 * boss pools, and builds one mob from a pool on request. load() replaces the shared INSTANCE from
 * the file, then saves it back with comments. createNormal and createBoss filter a pool by theme,
 * rank range, required mod and usable weight, then roll one entry by weight. The chosen entity id
 * becomes a fresh Mob with clamped stat multipliers, and every failure yields an empty Optional.
 */
package com.melrodex.solomining.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.dungeon.DungeonTheme;
import com.melrodex.solomining.dungeon.PortalRank;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Optional weighted mob pool for Solo Mining Portal Dungeons.
 *
 * Entries with requiresMod set are only used when that mod is loaded.
 */
public final class CustomDungeonMobs {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("solomining_custom_mobs.json");

    /**
     * load() replaces this object wholesale, so callers should read INSTANCE each time rather than
     * keep a reference to it.
     */
    public static CustomDungeonMobs INSTANCE = new CustomDungeonMobs();

    public boolean enabled = true;
    /**
     * Gson builds through the no-arg constructor, so lists missing from the file keep these
     * defaults. An explicit null is turned into an empty list by load().
     */
    public List<Entry> normalMobs = defaultNormalMobs();
    public List<Entry> bossMobs = defaultBossMobs();

    private CustomDungeonMobs() {
    }

    public static void load() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                // Gson returns null for an empty file, and the next check replaces that with
                // defaults.
                INSTANCE = GSON.fromJson(reader, CustomDungeonMobs.class);
                if (INSTANCE == null) {
                    INSTANCE = new CustomDungeonMobs();
                }
                if (INSTANCE.normalMobs == null) {
                    INSTANCE.normalMobs = new ArrayList<>();
                }
                if (INSTANCE.bossMobs == null) {
                    INSTANCE.bossMobs = new ArrayList<>();
                }
            } catch (Exception exception) {
                // Any read or parse error falls back to defaults in memory only; the file is not
                // saved over, so the user's entries stay in it to be mended.
                SoloMiningMod.LOGGER.warn("Failed to load Solo Mining custom mob config, using defaults.", exception);
                INSTANCE = new CustomDungeonMobs();
                return;
            }
        }
        // Runs for a missing or a loaded file, so a first start writes the default file and a
        // loaded file is rewritten from the in-memory state.
        save();
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // The pretty-printed JSON goes through ConfigComments.apply with the mob header and
            // comment set before it is written. Write errors are only logged.
            Files.writeString(CONFIG_PATH, ConfigComments.apply(GSON.toJson(INSTANCE), ConfigComments.MOBS_HEADER, Map.of(), ConfigComments.MOBS));
        } catch (IOException exception) {
            SoloMiningMod.LOGGER.warn("Failed to save Solo Mining custom mob config.", exception);
        }
    }

    public static Optional<SpawnChoice> createNormal(ServerLevel level, DungeonTheme theme, PortalRank rank, Random random) {
        // A disabled pool returns empty right away, before any filtering or entity lookup.
        if (!INSTANCE.enabled) {
            return Optional.empty();
        }
        return createFromPool(level, INSTANCE.normalMobs, theme, rank, random);
    }

    public static Optional<SpawnChoice> createBoss(ServerLevel level, DungeonTheme theme, PortalRank rank, Random random) {
        if (!INSTANCE.enabled) {
            return Optional.empty();
        }
        return createFromPool(level, INSTANCE.bossMobs, theme, rank, random);
    }

    private static Optional<SpawnChoice> createFromPool(ServerLevel level, List<Entry> entries, DungeonTheme theme, PortalRank rank, Random random) {
        if (entries == null || entries.isEmpty()) {
            return Optional.empty();
        }

        List<Entry> matches = new ArrayList<>();
        int totalWeight = 0;
        for (Entry entry : entries) {
            // An entry is skipped if its theme or rank range does not match, or if its required
            // mod is non-blank and not loaded. It is also skipped if its weight is zero or less or
            // it names no entity.
            if (!entry.matches(theme, rank)
                    || entry.requiresMod != null && !entry.requiresMod.isBlank()
                            && !FabricLoader.getInstance().isModLoaded(entry.requiresMod)
                    || entry.weight <= 0 || entry.entity == null || entry.entity.isBlank()) {
                continue;
            }
            matches.add(entry);
            totalWeight += entry.weight;
        }
        // nextInt needs a positive bound, so a pool with no usable entries stops here.
        if (matches.isEmpty() || totalWeight <= 0) {
            return Optional.empty();
        }

        // Subtracts each weight from a roll in [0, total) until the roll goes negative. Example
        // with weights 4 and 3: roll 3 gives -1 on the first entry, while roll 5 gives 1 and then
        // -2, picking the second.
        int roll = random.nextInt(totalWeight);
        // Because the roll is always below the total, the loop picks an entry before it ends; this
        // starting value is never the final answer.
        Entry chosen = matches.get(0);
        for (Entry entry : matches) {
            roll -= entry.weight;
            if (roll < 0) {
                chosen = entry;
                break;
            }
        }

        // A malformed id parses to null and an unregistered one finds no type. Both cases log the
        // id and return empty instead of rolling again.
        Identifier id = Identifier.tryParse(chosen.entity);
        Optional<EntityType<?>> type = id == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (type.isEmpty()) {
            SoloMiningMod.LOGGER.warn("Solo Mining custom mob '{}' does not exist or is not registered.", chosen.entity);
            return Optional.empty();
        }

        // The mob is created but not added to the level here; the SpawnChoice carries it out
        // unspawned.
        Entity entity = type.get().create(level, EntitySpawnReason.TRIGGERED);
        if (!(entity instanceof Mob mob)) {
            SoloMiningMod.LOGGER.warn("Solo Mining custom mob '{}' is not a Mob and cannot be used in dungeons.", chosen.entity);
            return Optional.empty();
        }
        // Multipliers are floored at 0.05, so 0 or a negative value becomes 0.05 instead of
        // zeroing the stat.
        return Optional.of(new SpawnChoice(mob, Math.max(0.05, chosen.healthMultiplier), Math.max(0.05, chosen.damageMultiplier)));
    }

    /**
     * Shipped examples, each tied to its mod through requiresMod, so the filter skips them on a
     * server without that mod.
     */
    private static List<Entry> defaultNormalMobs() {
        List<Entry> entries = new ArrayList<>();

        Entry wildBear = new Entry();
        wildBear.entity = "wildcreatures:bear";
        wildBear.requiresMod = "wildcreatures";
        wildBear.themes = List.of("deep_cave");
        wildBear.fromRank = "B";
        wildBear.weight = 4;
        wildBear.healthMultiplier = 1.25;
        wildBear.damageMultiplier = 1.15;
        entries.add(wildBear);

        Entry icePanther = new Entry();
        icePanther.entity = "wildcreatures:panther";
        icePanther.requiresMod = "wildcreatures";
        icePanther.themes = List.of("ice_wasteland");
        icePanther.fromRank = "A";
        icePanther.weight = 3;
        icePanther.healthMultiplier = 1.15;
        icePanther.damageMultiplier = 1.25;
        entries.add(icePanther);

        return entries;
    }

    /**
     * The only boss default, limited to ranks from S_PLUS up to the default upper bound.
     */
    private static List<Entry> defaultBossMobs() {
        List<Entry> entries = new ArrayList<>();

        Entry varkhul = new Entry();
        varkhul.entity = "worldbosses:varkhul";
        varkhul.requiresMod = "worldbosses";
        varkhul.themes = List.of("deep_cave", "sand_temple");
        varkhul.fromRank = "S_PLUS";
        varkhul.weight = 1;
        varkhul.healthMultiplier = 0.50;
        varkhul.damageMultiplier = 0.75;
        entries.add(varkhul);

        return entries;
    }

    /**
     * A bare entry in the file gets these defaults: a zombie in every theme across the whole rank
     * range, with weight 1 and unchanged stats.
     */
    public static final class Entry {
        public String entity = "minecraft:zombie";
        public String requiresMod = "";
        public List<String> themes = List.of("deep_cave", "ice_wasteland", "sand_temple");
        public String fromRank = "E";
        public String toRank = "S_STAR";
        public int weight = 1;
        public double healthMultiplier = 1.0;
        public double damageMultiplier = 1.0;

        /**
         * Rank bounds are inclusive and compared by score. An unparsable bound falls back to E or
         * S_STAR, which widens the range rather than excluding the entry.
         */
        private boolean matches(DungeonTheme theme, PortalRank rank) {
            if (rank.score < parseRank(fromRank, PortalRank.E).score) {
                return false;
            }
            if (rank.score > parseRank(toRank, PortalRank.S_STAR).score) {
                return false;
            }
            // A null or empty theme list means every theme.
            if (themes == null || themes.isEmpty()) {
                return true;
            }
            String themeId = theme.id();
            for (String configured : themes) {
                if (configured == null) {
                    continue;
                }
                // Configured names are trimmed and lowercased before they are compared with
                // theme.id(), and all matches any theme. Null list items are ignored.
                String normalized = configured.trim().toLowerCase(Locale.ROOT);
                if (normalized.equals("all") || normalized.equals(themeId)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static PortalRank parseRank(String raw, PortalRank fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        // Accepts shorthand and ignores case and surrounding spaces. For example, " s+ " becomes
        // S_PLUS and S* becomes S_STAR.
        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace("+", "_PLUS")
                .replace("*", "_STAR");
        // Folds the doubled suffix produced when the input is already spelled S_PLUS+ or S_STAR*.
        if (normalized.equals("S_PLUS_PLUS")) {
            normalized = "S_PLUS";
        }
        if (normalized.equals("S_STAR_STAR")) {
            normalized = "S_STAR";
        }
        try {
            // An unknown name throws IllegalArgumentException, which becomes the fallback rank.
            return PortalRank.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Result of a pick: a new Mob plus the entry's multipliers after the 0.05 floor. This class
     * does not apply them to the mob.
     */
    public static final class SpawnChoice {
        public final Mob mob;
        public final double healthMultiplier;
        public final double damageMultiplier;

        private SpawnChoice(Mob mob, double healthMultiplier, double damageMultiplier) {
            this.mob = mob;
            this.healthMultiplier = healthMultiplier;
            this.damageMultiplier = damageMultiplier;
        }
    }
}
