/*
 * Stand-in for Minecraft's LootTable: a loot table read from data/<ns>/loot_table/<path>.json on the
 * classpath. A roll goes through each pool: its rolls (a number or {min,max}), each roll picks one
 * entry by weight; item entries give the item, with set_count applied. Other entry and function
 * kinds are skipped.
 */
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Rolls tables read straight from classpath JSON, cached per identifier. Unlike the game, it
 * ignores conditions, bonus rolls, luck and every function except set_count. It also never splits
 * stacks that exceed an item's maximum size.
 */
public final class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());
    private static final Map<Identifier, LootTable> LOADED = new HashMap<>();

    private final JsonObject json;

    private LootTable(JsonObject json) {
        this.json = json;
    }

    /** The table for the key, read once from the classpath; EMPTY when there is no such file. */
    public static LootTable byKey(ResourceKey<LootTable> key) {
        Identifier id = key.identifier();
        return LOADED.computeIfAbsent(id, LootTable::read);
    }

    private static LootTable read(Identifier id) {
        String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return EMPTY;
            return new LootTable(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            System.err.println("Could not read loot table " + path + ": " + e);
            return EMPTY;
        }
    }

    /** Rolls the table with a random source seeded by seed; the stacks that dropped, in order. */
    public List<ItemStack> getRandomItems(long seed) {
        Random random = new Random(seed);
        List<ItemStack> drops = new ArrayList<>();
        if (!json.has("pools")) return drops;
        for (JsonElement poolElement : json.getAsJsonArray("pools")) {
            JsonObject pool = poolElement.getAsJsonObject();
            int rolls = number(pool.get("rolls"), random, 1);
            List<JsonObject> entries = new ArrayList<>();
            int totalWeight = 0;
            if (pool.has("entries")) {
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    entries.add(e.getAsJsonObject());
                    totalWeight += weight(e.getAsJsonObject());
                }
            }
            for (int r = 0; r < rolls && totalWeight > 0; r++) {
                int pick = random.nextInt(totalWeight);
                for (JsonObject entry : entries) {
                    pick -= weight(entry);
                    if (pick < 0) {
                        ItemStack stack = create(entry, random);
                        if (!stack.isEmpty()) drops.add(stack);
                        break;
                    }
                }
            }
        }
        return drops;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    private static ItemStack create(JsonObject entry, Random random) {
        String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
        if (!type.equals("minecraft:item") && !type.equals("item")) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(entry.get("name").getAsString());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null) return ItemStack.EMPTY;
        int count = 1;
        if (entry.has("functions")) {
            for (JsonElement f : entry.getAsJsonArray("functions")) {
                JsonObject function = f.getAsJsonObject();
                String name = function.get("function").getAsString();
                if (name.equals("minecraft:set_count") || name.equals("set_count")) {
                    // The game's add flag on set_count is ignored, so the count is always
                    // replaced.
                    count = number(function.get("count"), random, 1);
                }
            }
        }
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    /** A whole number: a plain number, or {min, max} drawn uniformly (rounded down). */
    private static int number(JsonElement element, Random random, int fallback) {
        if (element == null) return fallback;
        if (element.isJsonPrimitive()) return (int) element.getAsDouble();
        JsonObject range = element.getAsJsonObject();
        if (range.has("min") && range.has("max")) {
            double min = range.get("min").getAsDouble();
            double max = range.get("max").getAsDouble();
            return (int) Math.floor(min + random.nextDouble() * (max - min + 1));
        }
        // Providers other than a constant or {min, max}, such as binomial, yield the fallback here
        // instead of a drawn value.
        return range.has("value") ? (int) range.get("value").getAsDouble() : fallback;
    }
}
