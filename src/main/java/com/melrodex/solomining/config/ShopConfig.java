/*
 * Holds the hunter shop settings (trade offers keyed by page and menu slot, per-tier gear prices
 * and hunter-rank requirements) and stores them as pretty-printed JSON through Gson. load reads
 * the file into a new INSTANCE, repairs a null offer list, gear list or title, and runs migrate
 * from the stored configVersion. It then stamps the current version and always writes the file
 * back through save. The default offer builders serve both the field initializers and migrate, so
 * a fresh config and a migrated one get identical brush and emerald entries. Until load runs,
 * INSTANCE holds only the built-in defaults.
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
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class ShopConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class initializes, inside the Fabric config directory; load and save
     * both use this one file.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("solomining_shop.json");
    /**
     * Current shop config version; older files are migrated on load.
     * Version 1: emerald sell offers on the EXCHANGE page.
     * Version 2: the default title follows the game language.
     * Version 3: the brush offer.
     * Version 4: hunter-rank column (minHunterRank) — diamond gear (tier 4) needs rank C,
     * the enchanted golden apple rank B and the totem rank A.
     */
    private static final int SHOP_VERSION = 4;

    /**
     * load replaces this object as a whole, so a reference copied out before load keeps pointing
     * at the discarded object; read the field each time instead.
     */
    public static ShopConfig INSTANCE = new ShopConfig();

    /**
     * Stays 0 when the file has no configVersion key, so every migrate step runs for such a file;
     * load overwrites it with SHOP_VERSION before saving.
     */
    public int configVersion = 0;
    public boolean enabled = true;
    public String title = "";
    /**
     * Gson builds the object through the no-argument constructor, so this default list survives
     * only when the file omits the offers key; an explicit null becomes an empty list in load, not
     * the defaults.
     */
    public List<Offer> offers = defaultOffers();
    public boolean gearPageEnabled = true;
    /**
     * Unlike offers, a null or empty gearPrices list read from the file is replaced by
     * defaultGearPrices in load.
     */
    public List<GearPrice> gearPrices = defaultGearPrices();

    /** Hunter-rank letter required for diamond gear (tier 4). */
    private static final String DIAMOND_GEAR_RANK = "C";
    /** Hunter-rank letters required for the enchanted golden apple and the totem. */
    private static final String GOD_APPLE_RANK = "B";
    private static final String TOTEM_RANK = "A";

    /** A single trade: `costCount` of `cost` buys `resultCount` of `result`. */
    public static final class Offer {
        public boolean enabled = true;
        /**
         * Compared with String.equals against other offers' page when migrate checks whether a
         * slot is occupied; page plus slot is the key that keeps migrate from adding a second
         * offer to the same place.
         */
        public String page = "SUPPLIES";
        /** Menu slot on the page. */
        public int slot = -1;
        public String result = "minecraft:stone";
        public int resultCount = 1;
        public String cost = "solomining:hunter_coin";
        public int costCount = 1;
        /** Optional display label. */
        public String label = "";
        /** Hunter-rank letter required to buy this ("" = no requirement). */
        public String minHunterRank = "";

        /**
         * Gson uses this when reading an offer, so fields missing from a JSON entry keep the
         * defaults above; an entry without minHunterRank gets "" and needs no rank.
         */
        public Offer() {
        }

        /**
         * minHunterRank is not a parameter; it stays "" unless rank is chained onto the new offer,
         * as defaultOffers does for the god apple and the totem.
         */
        public Offer(String page, int slot, String result, int resultCount, String cost, int costCount, String label) {
            this.page = page;
            this.slot = slot;
            this.result = result;
            this.resultCount = resultCount;
            this.cost = cost;
            this.costCount = costCount;
            this.label = label;
        }

        /** Sets the required hunter rank and returns this offer. */
        Offer rank(String minRank) {
            this.minHunterRank = minRank;
            return this;
        }
    }

    /** Price of vanilla gear of one tier. */
    public static final class GearPrice {
        /** Gear tier; 4 is diamond. */
        public int tier = 1;
        /** Currency item id. */
        public String cost = "solomining:hunter_coin";
        /** Cost for one piece of armor of this tier. */
        public int armorCost = 2;
        /** Cost for one tool of this tier. */
        public int toolCost = 2;
        /** Hunter-rank letter required to buy this gear tier ("" = no requirement). */
        public String minHunterRank = "";

        public GearPrice() {
        }

        /**
         * minHunterRank stays "" here too; defaultGearPrices sets it afterwards, and only for tier
         * 4.
         */
        public GearPrice(int tier, String cost, int armorCost, int toolCost) {
            this.tier = tier;
            this.cost = cost;
            this.armorCost = armorCost;
            this.toolCost = toolCost;
        }
    }

    /**
     * Builds four tiers in ascending order, with fresh objects on every call, so the fallback list
     * that load installs is never shared with another config. Tiers 1 and 2 cost hunter coins,
     * tier 3 essence stones and tier 4 boss cores; only tier 4 carries a rank.
     */
    private static List<GearPrice> defaultGearPrices() {
        List<GearPrice> prices = new ArrayList<>();
        prices.add(new GearPrice(1, "solomining:hunter_coin", 1, 1));
        prices.add(new GearPrice(2, "solomining:hunter_coin", 3, 2));
        prices.add(new GearPrice(3, "solomining:essence_stone", 6, 4));
        // Diamond gear needs a hunter rank.
        GearPrice diamond = new GearPrice(4, "solomining:boss_core", 2, 1);
        diamond.minHunterRank = DIAMOND_GEAR_RANK;
        prices.add(diamond);
        return prices;
    }

    /**
     * SUPPLIES uses slots 0–6 and 9–11, GATE uses 0–3 and EXCHANGE uses 0–5, 9 and 18–24; no two
     * entries share a page and slot, which the slot checks in migrate rely on. New Offer objects
     * are created on every call.
     */
    private static List<Offer> defaultOffers() {
        List<Offer> offers = new ArrayList<>();

        offers.add(new Offer("SUPPLIES", 0, "minecraft:golden_apple", 1, "solomining:hunter_coin", 4, ""));
        offers.add(new Offer("SUPPLIES", 1, "minecraft:cooked_beef", 16, "solomining:hunter_coin", 1, ""));
        offers.add(new Offer("SUPPLIES", 2, "minecraft:ender_pearl", 4, "solomining:mana_crystal", 2, ""));
        offers.add(new Offer("SUPPLIES", 3, "minecraft:experience_bottle", 8, "solomining:essence_stone", 2, ""));
        offers.add(new Offer("SUPPLIES", 4, "minecraft:enchanted_golden_apple", 1, "solomining:boss_core", 1, "")
            .rank(GOD_APPLE_RANK));
        offers.add(new Offer("SUPPLIES", 5, "minecraft:totem_of_undying", 1, "solomining:boss_core", 3, "")
            .rank(TOTEM_RANK));
        offers.add(new Offer("SUPPLIES", 6, "minecraft:shield", 1, "solomining:hunter_coin", 8, ""));
        offers.add(new Offer("SUPPLIES", 9, "minecraft:torch", 32, "solomining:hunter_coin", 1, ""));
        offers.add(new Offer("SUPPLIES", 10, "minecraft:arrow", 32, "solomining:hunter_coin", 1, ""));
        // Taken from brushOffer so the default entry is the same one migrate adds to version 2 and
        // older files.
        offers.add(brushOffer());

        offers.add(new Offer("GATE", 0, "solomining:gate_catalyst", 1, "solomining:gate_fragment", 8, ""));
        offers.add(new Offer("GATE", 1, "solomining:gate_key_fragment", 1, "solomining:hunter_coin", 6, ""));
        offers.add(new Offer("GATE", 2, "solomining:dungeon_exit_crystal", 1, "solomining:mana_crystal", 3, ""));
        offers.add(new Offer("GATE", 3, "solomining:gate_tracker", 1, "solomining:essence_stone", 6, ""));

        offers.add(new Offer("EXCHANGE", 0, "solomining:hunter_coin", 1, "solomining:essence_stone", 5, ""));
        offers.add(new Offer("EXCHANGE", 1, "solomining:essence_stone", 4, "solomining:hunter_coin", 1, ""));
        offers.add(new Offer("EXCHANGE", 2, "solomining:mana_crystal", 1, "solomining:frost_shard", 3, ""));
        offers.add(new Offer("EXCHANGE", 3, "solomining:mana_crystal", 1, "solomining:abyss_fang", 3, ""));
        offers.add(new Offer("EXCHANGE", 4, "solomining:dungeon_core", 1, "solomining:gate_fragment", 16, ""));
        offers.add(new Offer("EXCHANGE", 5, "solomining:boss_core", 1, "solomining:dungeon_core", 2, ""));
        offers.add(new Offer("EXCHANGE", 9, "solomining:essence_stone", 3, "solomining:ancient_relic", 1, ""));
        // migrate adds from the same source for files older than version 1, so EXCHANGE slots
        // 18–24 end up identical on both paths.
        offers.addAll(emeraldSellOffers());

        return offers;
    }

    /** A brush for three hunter coins. */
    private static Offer brushOffer() {
        // SUPPLIES slot 11 is the position migrate tests; if a file already has any offer there,
        // the brush is not added.
        return new Offer("SUPPLIES", 11, "minecraft:brush", 1, "solomining:hunter_coin", 3, "");
    }

    /** Emeralds bought for dungeon materials. */
    private static List<Offer> emeraldSellOffers() {
        // Returns a new list with new offers on each call, so migrate can add these objects to a
        // loaded config without aliasing. For example, one emerald costs 3 essence stones, while
        // one hunter coin buys 2 emeralds.
        List<Offer> sells = new ArrayList<>();
        sells.add(new Offer("EXCHANGE", 18, "minecraft:emerald", 1, "solomining:essence_stone", 3, ""));
        sells.add(new Offer("EXCHANGE", 19, "minecraft:emerald", 1, "solomining:mana_crystal", 2, ""));
        sells.add(new Offer("EXCHANGE", 20, "minecraft:emerald", 1, "solomining:frost_shard", 4, ""));
        sells.add(new Offer("EXCHANGE", 21, "minecraft:emerald", 1, "solomining:abyss_fang", 4, ""));
        sells.add(new Offer("EXCHANGE", 22, "minecraft:emerald", 1, "solomining:gate_fragment", 6, ""));
        sells.add(new Offer("EXCHANGE", 23, "minecraft:emerald", 2, "solomining:ancient_relic", 1, ""));
        sells.add(new Offer("EXCHANGE", 24, "minecraft:emerald", 2, "solomining:hunter_coin", 1, ""));
        return sells;
    }

    /**
     * Private, so instances come only from this class and from Gson, which can call a private
     * no-argument constructor reflectively.
     */
    private ShopConfig() {
    }

    /**
     * When the file is missing, the static default INSTANCE is stamped and saved without migrate,
     * because it already holds every current offer. Any exception while reading or parsing is
     * logged and replaced by defaults in memory; the file is neither migrated nor saved over, so
     * the user's offers stay in it to be mended.
     */
    public static void load() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                INSTANCE = GSON.fromJson(reader, ShopConfig.class);
                if (INSTANCE == null) {
                    INSTANCE = new ShopConfig();
                }
                // Only null is repaired here; an empty offers list is kept, so a file with an
                // empty offers array gives a shop whose only entries are those migrate may add for
                // its version.
                if (INSTANCE.offers == null) {
                    INSTANCE.offers = new ArrayList<>();
                }
                if (INSTANCE.gearPrices == null || INSTANCE.gearPrices.isEmpty()) {
                    INSTANCE.gearPrices = defaultGearPrices();
                }
                if (INSTANCE.title == null) {
                    INSTANCE.title = "";
                }
            } catch (Exception exception) {
                SoloMiningMod.LOGGER.warn("Failed to load Solo Mining shop config, using defaults.", exception);
                INSTANCE = new ShopConfig();
                return;
            }
            migrate(INSTANCE);
        }
        // Stamped after migrate so the next load skips every step already applied; save then
        // rewrites the file even when nothing changed.
        INSTANCE.configVersion = SHOP_VERSION;
        save();
    }

    /**
     * Brings shop configs written by older versions up to date.
     */
    private static void migrate(ShopConfig config) {
        // Each step tests the stored version on its own, in ascending order, so a version-0 file
        // passes through all four. In this step each emerald offer whose EXCHANGE slot is already
        // used is skipped; a custom offer in EXCHANGE slot 20 leaves out the frost-shard sale, and
        // added ends at 6.
        if (config.configVersion < 1) {
            int added = 0;
            for (Offer candidate : emeraldSellOffers()) {
                boolean taken = config.offers.stream()
                    .anyMatch(existing -> candidate.page.equals(existing.page) && candidate.slot == existing.slot);
                if (!taken) {
                    config.offers.add(candidate);
                    added++;
                }
            }
            SoloMiningMod.LOGGER.info("Solo Mining: Shop auf Version 1 gehoben — {} Smaragd-Ankäufe ergänzt.", added);
        }
        // Only this exact title string is cleared; any other custom title, and every title in a
        // file at version 2 or later, is kept.
        if (config.configVersion < 2 && "Hunter-Shop".equals(config.title)) {
            // An old fixed title in the file keeps the title from following the game language.
            config.title = "";
            SoloMiningMod.LOGGER.info("Solo Mining: Shop auf Version 2 gehoben — Titel folgt jetzt der Spielsprache.");
        }
        if (config.configVersion < 3) {
            // The brush offer is only added if its slot is still free.
            Offer brush = brushOffer();
            boolean taken = config.offers.stream()
                .anyMatch(existing -> brush.page.equals(existing.page) && brush.slot == existing.slot);
            if (!taken) {
                config.offers.add(brush);
            }
            SoloMiningMod.LOGGER.info("Solo Mining: Shop auf Version 3 gehoben — Pinsel {}.", taken ? "nicht ergänzt, Platz belegt" : "ergänzt");
        }
        if (config.configVersion < 4) {
            // Bind the god apple, the totem and diamond gear to hunter ranks, unless a rank is already set.
            int locked = 0;
            for (Offer offer : config.offers) {
                // && binds tighter than ||, so an entry is skipped when it is null or already has
                // a non-blank rank, and a null or blank rank gets filled. Offers match by result
                // id alone, so a user-added totem offer on any page also gets TOTEM_RANK.
                if (offer == null || offer.minHunterRank != null && !offer.minHunterRank.isBlank()) {
                    continue;
                }
                if ("minecraft:enchanted_golden_apple".equals(offer.result)) {
                    offer.minHunterRank = GOD_APPLE_RANK;
                    locked++;
                } else if ("minecraft:totem_of_undying".equals(offer.result)) {
                    offer.minHunterRank = TOTEM_RANK;
                    locked++;
                }
            }
            // Every tier-4 entry without a rank is locked, a duplicate tier-4 entry included;
            // locked counts offers and gear entries together for the log line.
            for (GearPrice price : config.gearPrices) {
                if (price != null && price.tier == 4 && (price.minHunterRank == null || price.minHunterRank.isBlank())) {
                    price.minHunterRank = DIAMOND_GEAR_RANK;
                    locked++;
                }
            }
            SoloMiningMod.LOGGER.info("Solo Mining: Shop auf Version 4 gehoben — {} Angebote an einen Hunter-Rang gebunden.", locked);
        }
    }

    /**
     * The Gson JSON goes through ConfigComments.apply with the shop header, an empty section map
     * and the shop entries before it is written. createDirectories lets the first save work when
     * the config directory is missing. Only IOException is caught; it is logged and swallowed, so
     * callers cannot tell whether the write succeeded.
     */
    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, ConfigComments.apply(GSON.toJson(INSTANCE), ConfigComments.SHOP_HEADER, Map.of(), ConfigComments.SHOP));
        } catch (IOException exception) {
            SoloMiningMod.LOGGER.warn("Failed to save Solo Mining shop config.", exception);
        }
    }
}
