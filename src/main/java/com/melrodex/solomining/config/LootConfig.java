/*
 * Loads the loot table from a JSON file in the config directory into a static instance, adds any
 * missing per-boss gear rules to older files, and then rewrites the file at the current version.
 * At chest generation, roll walks every entry in list order. matches filters each entry by chest
 * type, rank window, theme, gate type and required mod, and one uniform draw against the entry's
 * chance, raised per rank point, decides whether it drops. create then resolves the item, clamps
 * the count and applies a potion, fixed enchantments and a random enchantment pool. The only
 * shared state is INSTANCE, which load replaces and roll reads, so rolls made before load use the
 * built-in defaults.
 */
package com.melrodex.solomining.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.dungeon.DungeonInstance;
import com.melrodex.solomining.dungeon.PortalRank;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Fully data-driven dungeon loot table. Every rule rolls independently for a
 * chest, so several items can come out of one chest - the config decides
 * which drops exist, how often and how they scale with rank.
 *
 * File: config/solomining_loot.json
 */
public final class LootConfig {
    /**
     * Pretty printing keeps the saved file readable before save passes the JSON text to
     * ConfigComments.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("solomining_loot.json");

    /** Current file version; an older file is migrated by appending only the
     *  gear entries whose item isn't present yet - every entry the player
     *  already has (edits included) is kept as-is. */
    private static final int LOOT_VERSION = 2;

    /**
     * Mutable and replaced wholesale by load, so callers should read LootConfig.INSTANCE each time
     * rather than keep a reference to an older instance.
     */
    public static LootConfig INSTANCE = new LootConfig();

    /** 0 in files without a version. */
    public int configVersion = 0;
    /**
     * When false, roll returns an empty list for every chest without drawing any random numbers.
     */
    public boolean enabled = true;
    /**
     * When the JSON sets entries to null, load replaces it with an empty list, which means no
     * drops rather than the defaults.
     */
    public List<Entry> entries = defaultEntries();

    /**
     * One loot rule whose public fields form the JSON schema. The package-private chained setters
     * below exist only to build the defaults.
     */
    public static final class Entry {
        /**
         * Disabled entries are skipped in roll before filtering and before the random draw, so
         * they use up no randomness.
         */
        public boolean enabled = true;
        /** Item id, e.g. "minecraft:book". */
        public String item = "minecraft:book";
        /** Stack count, rolled uniformly between min and max. */
        public int minCount = 1;
        /**
         * create forces min to at least 1 and max to at least min, then caps the rolled count at
         * the item's default max stack size; minCount 0 with maxCount 0 gives 1.
         */
        public int maxCount = 1;
        /** Independent roll probability, 0..1. Every matching entry rolls. */
        public double chance = 0.1;
        /** Added to {@link #chance} per rank point. */
        public double chancePerRank = 0.0;
        /** Chest types the rule applies to (e.g. "boss", "elite", "secret").
         *  Empty means every chest. */
        public List<String> chests = new ArrayList<>();
        /** Inclusive portal-rank window, e.g. only B-rank and up. */
        public String minRank = "E";
        /**
         * Both bounds go through parseRank, so "b" or "s*" work; a blank or unknown value falls
         * back to E for the minimum and S_STAR for the maximum, which removes that bound.
         */
        public String maxRank = "S_STAR";
        /** Dungeon themes the rule is limited to (lower-case).
         *  Empty means every theme. "all" matches every theme. */
        public List<String> themes = new ArrayList<>();
        /** Gate types the rule applies to (NORMAL, TREASURE, ...).
         *  Empty means every gate type. */
        public List<String> gateTypes = new ArrayList<>();
        /** Only roll while this mod is loaded. Empty means no requirement. */
        public String requiresMod = "";
        /** Enchant the rolled item randomly: "" (none), "table" (in-table
         *  pool) or "treasure" (random-loot pool minus curses). */
        public String enchantRandomly = "";
        /** Random-enchant level: level + levelPerRank * rank points. */
        public int enchantLevel = 10;
        /**
         * For example, 10 plus 3 per point at rank score 4 gives 22 levels; create floors the
         * total at 1.
         */
        public int enchantLevelPerRank = 3;
        /** Fixed enchantments "<id>": <level>, e.g. {"minecraft:sharpness": 5}. */
        public Map<String, Integer> enchantments = new LinkedHashMap<>();
        /** Potion id for potion items. */
        public String potion = "";

        /**
         * Used when Gson builds entries from JSON, so every key absent from the file keeps the
         * field default above.
         */
        public Entry() {}

        Entry(String item, double chance, double chancePerRank, String... chests) {
            this.item = item;
            this.chance = chance;
            this.chancePerRank = chancePerRank;
            // Copies the varargs into a mutable list so later edits work; passing no chest types
            // leaves the list empty, meaning every chest.
            this.chests = new ArrayList<>(List.of(chests));
        }

        /**
         * Each builder returns this so default rules can be written as one chained expression.
         */
        Entry count(int min, int max) { this.minCount = min; this.maxCount = max; return this; }
        Entry ranks(String min, String max) { this.minRank = min; this.maxRank = max; return this; }
        Entry themes(String... themes) { this.themes = new ArrayList<>(List.of(themes)); return this; }
        Entry gateTypes(String... types) { this.gateTypes = new ArrayList<>(List.of(types)); return this; }
        Entry enchant(String pool, int level, int perRank) { this.enchantRandomly = pool; this.enchantLevel = level; this.enchantLevelPerRank = perRank; return this; }
        /**
         * Entries go into a LinkedHashMap, so fixed enchantments are applied in insertion order
         * and a repeated id overwrites the earlier level.
         */
        Entry with(String enchantment, int level) { this.enchantments.put(enchantment, level); return this; }
        Entry potion(String potion) { this.potion = potion; return this; }
    }

    /** Built-in defaults. */
    private static List<Entry> defaultEntries() {
        // Every rule rolls separately, so one boss chest can yield several of the book rules below
        // at once.
        List<Entry> entries = new ArrayList<>();

        // Chance grows with rank: at a rank score of 4 this rule drops with probability 0.55 +
        // 0.05 × 4 = 0.75.
        entries.add(new Entry("minecraft:book", 0.55, 0.05, "boss").enchant("table", 10, 3));
        // A second, stronger book rule for B rank and up that rolls independently of the one
        // above.
        entries.add(new Entry("minecraft:book", 0.35, 0.04, "boss").ranks("B", "S_STAR").enchant("table", 20, 2));
        entries.add(new Entry("minecraft:book", 0.30, 0.03, "elite").enchant("table", 12, 3));
        entries.add(new Entry("minecraft:book", 0.20, 0.02, "secret").enchant("treasure", 15, 2));

        // Already an enchanted book, so create skips the book conversion and applies mending
        // directly.
        entries.add(new Entry("minecraft:enchanted_book", 0.06, 0.01, "boss")
            .ranks("A", "S_STAR").with("minecraft:mending", 1));

        entries.add(new Entry("minecraft:diamond_sword", 0.10, 0.02, "boss")
            .ranks("A", "S_STAR").enchant("table", 25, 2));
        entries.add(new Entry("minecraft:bow", 0.12, 0.00, "boss", "elite")
            .ranks("B", "S_STAR").enchant("table", 18, 2));

        entries.add(new Entry("minecraft:potion", 0.35, 0.00, "boss", "elite")
            .count(1, 2).potion("minecraft:strong_healing"));
        entries.add(new Entry("minecraft:potion", 0.20, 0.02, "boss")
            .ranks("C", "S_STAR").potion("minecraft:long_strength"));
        entries.add(new Entry("minecraft:potion", 0.45, 0.00, "boss", "elite")
            .themes("volcanic_depths").potion("minecraft:long_fire_resistance"));

        entries.add(new Entry("minecraft:golden_apple", 0.25, 0.03, "boss", "secret").count(1, 2));
        entries.add(new Entry("minecraft:name_tag", 0.12, 0.00, "secret", "elite"));

        // Per-theme armor trims: a rare chest bonus matched to the dungeon.
        entries.add(new Entry("minecraft:dune_armor_trim_smithing_template", 0.15, 0.00, "boss", "secret").themes("sand_temple"));
        entries.add(new Entry("minecraft:sentry_armor_trim_smithing_template", 0.15, 0.00, "boss", "secret").themes("ice_wasteland"));
        entries.add(new Entry("minecraft:vex_armor_trim_smithing_template", 0.15, 0.00, "boss", "secret").themes("deep_cave"));
        entries.add(new Entry("minecraft:rib_armor_trim_smithing_template", 0.15, 0.00, "boss", "secret").themes("volcanic_depths"));
        entries.add(new Entry("minecraft:wild_armor_trim_smithing_template", 0.15, 0.00, "boss", "secret").themes("overgrown_ruin"));
        entries.add(new Entry("minecraft:ward_armor_trim_smithing_template", 0.15, 0.00, "boss", "secret").themes("abyssal_void"));

        entries.add(new Entry("minecraft:netherite_upgrade_smithing_template", 0.25, 0.05, "boss").ranks("S", "S_STAR"));
        entries.add(new Entry("minecraft:music_disc_otherside", 0.05, 0.00, "boss").ranks("S", "S_STAR"));
        // Compared case-insensitively with the dungeon's gate type name, which roll treats as
        // NORMAL when the dungeon has none.
        entries.add(new Entry("minecraft:heart_of_the_sea", 0.08, 0.00, "boss").gateTypes("TREASURE"));

        // Per-boss gear: a small chance from a themed boss for that theme's
        // armor, C rank and up.
        entries.addAll(gearEntries());
        return entries;
    }

    /**
     * Builds 6 bosses × 5 parts = 30 fresh rules, for example "solomining:tyrant_helmet" limited
     * to volcanic_depths. Fresh objects let both the defaults and migrate add them without sharing
     * instances.
     */
    private static List<Entry> gearEntries() {
        List<Entry> gear = new ArrayList<>();
        String[][] bosses = {
            {"brood", "deep_cave"},
            {"colossus", "ice_wasteland"},
            {"pharaoh", "sand_temple"},
            {"tyrant", "volcanic_depths"},
            {"treant", "overgrown_ruin"},
            {"void", "abyssal_void"},
        };
        for (String[] boss : bosses) {
            for (String part : new String[] {"helmet", "chestplate", "leggings", "boots", "blade"}) {
                // At a rank score of 4, each piece drops with probability 0.05 + 0.015 × 4 = 0.11.
                gear.add(new Entry("solomining:" + boss[0] + "_" + part, 0.05, 0.015, "boss")
                    .ranks("C", "S_STAR").themes(boss[1]));
            }
        }
        return gear;
    }

    private LootConfig() {
    }

    /**
     * A missing file keeps the defaults. An unreadable file is replaced in memory by the defaults
     * and left on disk as it is, so the user's rules stay in it to be mended.
     */
    public static void load() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                INSTANCE = GSON.fromJson(reader, LootConfig.class);
                // Gson returns null for an empty file, so a fresh instance takes its place.
                if (INSTANCE == null) INSTANCE = new LootConfig();
                if (INSTANCE.entries == null) INSTANCE.entries = new ArrayList<>();
            } catch (Exception ex) {
                SoloMiningMod.LOGGER.warn("Failed to load Solo Mining loot config, using defaults.", ex);
                INSTANCE = new LootConfig();
                return;
            }
            // Runs only for an existing file, because fresh defaults already include every gear
            // entry.
            migrate(INSTANCE);
        }
        // The version is stamped after migration, so the next load skips migrate.
        INSTANCE.configVersion = LOOT_VERSION;
        // Always rewrites the file, even when nothing changed, so it stays in the current
        // commented format.
        save();
    }

    /** Append-only migration: gear entries missing from an older file are
     *  added once, without touching anything else the player has in the file. */
    private static void migrate(LootConfig config) {
        // Files already at or above the current version are left untouched, so gear entries
        // deleted from such a file stay deleted.
        if (config.configVersion >= LOOT_VERSION) return;
        // Presence is judged by item id alone: any entry for an item, even a disabled one or one
        // with other filters, stops the gear rule for that item from being added.
        Set<String> present = new HashSet<>();
        for (Entry entry : config.entries) {
            if (entry != null && entry.item != null) present.add(entry.item);
        }
        for (Entry candidate : gearEntries()) {
            // Set.add returns false for an id that is already present, so each gear item is
            // appended at most once.
            if (present.add(candidate.item)) config.entries.add(candidate);
        }
    }

    /** Writes the commented file, overwriting any existing one with the
     *  current values. */
    public static void save() {
        // A failed write is only logged; the in-memory INSTANCE stays in use for rolls.
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH,
                ConfigComments.apply(GSON.toJson(INSTANCE), ConfigComments.LOOT_HEADER, Map.of(), ConfigComments.LOOT));
        } catch (Exception ex) {
            SoloMiningMod.LOGGER.warn("Failed to save Solo Mining loot config.", ex);
        }
    }

    /**
     * Always returns a new list, which is empty when loot is disabled or nothing drops; a rule
     * that resolves to an empty stack adds nothing.
     */
    public static List<ItemStack> roll(ServerLevel level, DungeonInstance dungeon, String chestType) {
        List<ItemStack> drops = new ArrayList<>();
        if (!INSTANCE.enabled || INSTANCE.entries == null) return drops;
        RandomSource random = level.getRandom();
        // A null rank counts as E, a null theme as the empty string (so only rules with no themes
        // or "all" match), and a null gate type as NORMAL.
        PortalRank rank = dungeon.rank == null ? PortalRank.E : dungeon.rank;
        String theme = dungeon.theme == null ? "" : dungeon.theme.name().toLowerCase(Locale.ROOT);
        String gateType = dungeon.gateType == null ? "NORMAL" : dungeon.gateType.name();

        for (Entry entry : INSTANCE.entries) {
            if (entry == null || !entry.enabled) continue;
            if (!matches(entry, chestType, rank, theme, gateType)) continue;
            // One draw per matching rule. With chance 0.10, chancePerRank 0.02 and rank score 5,
            // the threshold is 0.20. nextDouble lies in [0,1), so a threshold of 1 or more always
            // drops and 0 or less never does.
            if (random.nextDouble() >= entry.chance + entry.chancePerRank * rank.score) continue;

            ItemStack stack = create(level, entry, rank, random);
            if (!stack.isEmpty()) drops.add(stack);
        }
        return drops;
    }

    /**
     * Every filter must pass. A null or empty list means no restriction, null list elements are
     * ignored, and comparisons trim and ignore case.
     */
    private static boolean matches(Entry entry, String chestType, PortalRank rank, String theme, String gateType) {
        if (entry.chests != null && !entry.chests.isEmpty()
            && entry.chests.stream().noneMatch(c -> c != null && c.trim().equalsIgnoreCase(chestType))) {
            return false;
        }
        // Bounds compare rank scores, so a minRank above maxRank matches no rank at all.
        if (rank.score < parseRank(entry.minRank, PortalRank.E).score) return false;
        if (rank.score > parseRank(entry.maxRank, PortalRank.S_STAR).score) return false;
        if (entry.themes != null && !entry.themes.isEmpty()
            && entry.themes.stream().noneMatch(t -> t != null
                && (t.trim().equalsIgnoreCase(theme) || t.trim().equalsIgnoreCase("all")))) {
            return false;
        }
        if (entry.gateTypes != null && !entry.gateTypes.isEmpty()
            && entry.gateTypes.stream().noneMatch(t -> t != null && t.trim().equalsIgnoreCase(gateType))) {
            return false;
        }
        // A blank requirement always passes; otherwise the trimmed mod id must be loaded.
        return entry.requiresMod == null || entry.requiresMod.isBlank()
            || FabricLoader.getInstance().isModLoaded(entry.requiresMod.trim());
    }

    private static ItemStack create(ServerLevel level, Entry entry, PortalRank rank, RandomSource random) {
        // An invalid or blank id, an unregistered id, or air all skip the rule with a warning
        // logged on every roll that reaches it.
        Optional<Item> maybeItem = parseId(entry.item).flatMap(BuiltInRegistries.ITEM::getOptional);
        if (maybeItem.isEmpty() || maybeItem.get() == Items.AIR) {
            SoloMiningMod.LOGGER.warn("Solo Mining loot config: unknown item '{}', entry skipped.", entry.item);
            return ItemStack.EMPTY;
        }

        int min = Math.max(1, entry.minCount);
        int max = Math.max(min, entry.maxCount);
        // nextInt(max - min + 1) yields 0 to max - min, so min 1 and max 2 gives 1 or 2 with equal
        // odds.
        int count = min + random.nextInt(max - min + 1);
        ItemStack stack = new ItemStack(maybeItem.get(), Math.min(count, maybeItem.get().getDefaultMaxStackSize()));

        // An unknown potion id is logged, and the item still drops without potion contents.
        if (entry.potion != null && !entry.potion.isBlank()) {
            Optional<Holder.Reference<Potion>> potion = parseId(entry.potion).flatMap(BuiltInRegistries.POTION::get);
            if (potion.isPresent()) {
                stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion.get()));
            } else {
                SoloMiningMod.LOGGER.warn("Solo Mining loot config: unknown potion '{}'.", entry.potion);
            }
        }

        // Enchantments are looked up in the level's registry access, and the lookup throws if that
        // registry is absent.
        Registry<Enchantment> enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

        // Fixed enchantments: a plain book becomes an enchanted book.
        if (entry.enchantments != null && !entry.enchantments.isEmpty()) {
            // Only a plain book is swapped for an enchanted book, keeping the count; any other
            // item receives the enchantments as it is.
            if (stack.getItem() == Items.BOOK) {
                stack = new ItemStack(Items.ENCHANTED_BOOK, stack.getCount());
            }
            for (Map.Entry<String, Integer> fixed : entry.enchantments.entrySet()) {
                Optional<Holder.Reference<Enchantment>> holder = parseId(fixed.getKey()).flatMap(enchantments::get);
                if (holder.isEmpty()) {
                    SoloMiningMod.LOGGER.warn("Solo Mining loot config: unknown enchantment '{}'.", fixed.getKey());
                    continue;
                }
                // A null or sub-1 level becomes 1; there is no upper clamp, so large configured
                // levels pass through.
                int fixedLevel = Math.max(1, fixed.getValue() == null ? 1 : fixed.getValue());
                EnchantmentHelper.updateEnchantments(stack, mutable ->
                    mutable.set(holder.get(), fixedLevel));
            }
        }

        // Any value other than "treasure", including "table" or an unrecognised word, selects the
        // enchanting-table pool.
        String pool = entry.enchantRandomly == null ? "" : entry.enchantRandomly.trim().toLowerCase(Locale.ROOT);
        if (!pool.isEmpty()) {
            // For example, enchantLevel 20 and enchantLevelPerRank 2 at rank score 3 gives 26
            // levels.
            int levels = Math.max(1, entry.enchantLevel + entry.enchantLevelPerRank * rank.score);
            Stream<Holder<Enchantment>> candidates = pool.equals("treasure")
                ? stream(enchantments.getTagOrEmpty(EnchantmentTags.ON_RANDOM_LOOT))
                    .filter(holder -> !holder.is(EnchantmentTags.CURSE))
                : stream(enchantments.getTagOrEmpty(EnchantmentTags.IN_ENCHANTING_TABLE));
            // Runs after the fixed enchantments on the same stack; the returned stack replaces
            // ours because it may be a different stack.
            stack = EnchantmentHelper.enchantItem(random, stack, levels, candidates);
        }
        return stack;
    }

    /**
     * Copies the tag contents into a list so they can be streamed and filtered.
     */
    private static Stream<Holder<Enchantment>> stream(Iterable<Holder<Enchantment>> holders) {
        List<Holder<Enchantment>> list = new ArrayList<>();
        holders.forEach(list::add);
        return list.stream();
    }

    private static Optional<Identifier> parseId(String id) {
        // tryParse yields null for malformed text, which becomes an empty Optional, so every
        // caller treats it like an unknown id.
        return id == null || id.isBlank() ? Optional.empty() : Optional.ofNullable(Identifier.tryParse(id.trim()));
    }

    private static PortalRank parseRank(String value, PortalRank fallback) {
        if (value == null || value.isBlank()) return fallback;
        // Accepts shorthand, so "s+" becomes "S_PLUS" and "s*" becomes "S_STAR" before the enum
        // lookup.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace("+", "_PLUS").replace("*", "_STAR");
        try {
            return PortalRank.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            // An unrecognised name falls back rather than failing the whole roll.
            return fallback;
        }
    }
}
