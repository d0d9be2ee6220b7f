/* Host stand-in helper: builds the host's world from what the mods ship under data/ on the classpath (biomes, dimensions, loot tables, tags, advancements) plus the flat overworld. */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

final class HostData {
    private static final Identifier PLAINS = Identifier.withDefaultNamespace("plains");

    /** Every data/<ns>/<kind>/<path>.json found on the classpath, by resource name. */
    private final Set<String> files = new TreeSet<>();

    HostData() {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            try {
                if (file.isDirectory()) {
                    Path root = file.toPath();
                    Path data = root.resolve("data");
                    if (Files.isDirectory(data)) {
                        try (Stream<Path> walk = Files.walk(data)) {
                            walk.filter(Files::isRegularFile).forEach(p -> add(root.relativize(p).toString()
                                    .replace(File.separatorChar, '/')));
                        }
                    }
                } else if (file.getName().endsWith(".jar") && file.isFile()) {
                    try (JarFile jar = new JarFile(file)) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            add(entries.nextElement().getName());
                        }
                    }
                }
            } catch (IOException e) {
                System.out.println("> could not scan " + entry + ": " + e.getMessage());
            }
        }
    }

    private void add(String name) {
        if (name.startsWith("data/") && name.endsWith(".json")) {
            files.add(name);
        }
    }

    /** Registers biomes, loot tables, tags and advancements and adds the overworld and one level per dimension. */
    void load(MinecraftServer server) {
        Registry<Biome> biomes = BuiltInRegistries.lookup(Registries.BIOME);
        for (Identifier id : ids("worldgen/biome")) {
            if (!biomes.containsKey(id)) {
                Registry.registerForHolder(biomes, id, new Biome());
            }
        }
        if (!biomes.containsKey(PLAINS)) {
            Registry.registerForHolder(biomes, PLAINS, new Biome());
        }
        // The game's overworld comes from its noise generator; here it is the flat fill below:
        // bedrock at the bottom, stone, dirt, and grass on top at y=64.
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, -64, 384);
        overworld.setDefaultBiome(biomes.get(PLAINS).get());
        fillFlat(overworld);
        server.addLevel(overworld);
        for (Identifier id : ids("dimension")) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            if (server.getLevel(key) == null) {
                server.addLevel(dimension(server, key, biomes));
            }
        }
        Registry<LootTable> lootTables = BuiltInRegistries.lookup(Registries.LOOT_TABLE);
        for (Identifier id : ids("loot_table")) {
            if (!lootTables.containsKey(id)) {
                // Only the id is registered; the pools and entries in the json are never read,
                // while the game parses them into the table.
                Registry.register(lootTables, id, LootTable.byKey(ResourceKey.create(Registries.LOOT_TABLE, id)));
            }
        }
        int tags = 0;
        for (String dir : tagDirs()) {
            Registry<Object> registry = BuiltInRegistries.lookup(
                    ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(dir.substring("tags/".length()))));
            for (Identifier tag : ids(dir)) {
                // Object entries give their id even when they set required to false, and a replace
                // flag is never read; the game skips missing optional entries and merges a tag's
                // files across data packs unless replace is set.
                tagMembers(dir, tag, new HashSet<>()).forEach(m -> registry.addToTag(TagKey.create(registry.key(), tag), m));
                tags++;
            }
        }
        List<Identifier> advancements = ids("advancement");
        advancements.forEach(id -> server.getAdvancements().add(advancement(id)));
        System.out.println("> data: " + biomes.size() + " biomes, " + lootTables.size() + " loot tables, "
                + tags + " tags, " + advancements.size() + " advancements");
    }

    /** Bedrock at the bottom, stone, dirt, grass on top at y=64, in the chunks around spawn. */
    private static void fillFlat(ServerLevel level) {
        BlockState[] layers = {Blocks.BEDROCK.defaultBlockState(), Blocks.STONE.defaultBlockState(),
            Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
        level.setGenerator(chunk -> {
            for (int i = 0; i < 256; i++) {
                for (int y = level.getMinY(); y <= 64; y++) {
                    int layer = y == level.getMinY() ? 0 : y < 61 ? 1 : y < 64 ? 2 : 3;
                    chunk.setBlockState(i & 15, y, i >> 4, layers[layer]);
                }
            }
        });
    }

    /** An empty level; its dimension type gives min_y and height, a fixed biome source its biome. */
    private static ServerLevel dimension(MinecraftServer server, ResourceKey<Level> key, Registry<Biome> biomes) {
        // Only the type's min_y and height and a fixed biome source's biome are used; the game
        // also generates terrain from the generator settings, while here the level stays empty.
        JsonObject json = read("dimension", key.identifier());
        JsonObject type = json != null && json.has("type") && json.get("type").isJsonPrimitive()
                ? read("dimension_type", Identifier.parse(json.get("type").getAsString())) : null;
        ServerLevel level = new ServerLevel(server, key, type != null && type.has("min_y") ? type.get("min_y").getAsInt() : -64,
                type != null && type.has("height") ? type.get("height").getAsInt() : 384);
        Identifier biome = PLAINS;
        try {
            biome = Identifier.parse(json.getAsJsonObject("generator").getAsJsonObject("biome_source").get("biome").getAsString());
        } catch (RuntimeException noFixedBiome) {
            // plains
        }
        level.setDefaultBiome(biomes.get(biomes.containsKey(biome) ? biome : PLAINS).get());
        return level;
    }

    /** An advancement's criterion names and display title (literal or translatable). */
    private static AdvancementHolder advancement(Identifier id) {
        JsonObject json = read("advancement", id);
        List<String> criteria = json != null && json.has("criteria")
                ? new ArrayList<>(json.getAsJsonObject("criteria").keySet()) : new ArrayList<>();
        JsonElement t = json != null && json.has("display") ? json.getAsJsonObject("display").get("title") : null;
        // Only a plain string, a translate key (any with arguments are dropped) or a text field is
        // read; any other title becomes the id as literal text, while the game parses the full
        // component.
        Component title = t == null ? null : t.isJsonPrimitive() ? Component.literal(t.getAsString())
                : t.getAsJsonObject().has("translate") ? Component.translatable(t.getAsJsonObject().get("translate").getAsString())
                : Component.literal(t.getAsJsonObject().has("text") ? t.getAsJsonObject().get("text").getAsString() : id.toString());
        return new AdvancementHolder(id, criteria, title);
    }

    /** Ids of data/<ns>/<kind>/<path>.json (kind may hold a slash, e.g. worldgen/biome), in name order. */
    private List<Identifier> ids(String kind) {
        List<Identifier> out = new ArrayList<>();
        for (String name : files) {
            String rest = name.substring("data/".length());
            int slash = rest.indexOf('/');
            if (slash > 0 && rest.startsWith(kind + "/", slash + 1)) {
                String path = rest.substring(slash + 1 + kind.length() + 1, rest.length() - ".json".length());
                out.add(Identifier.fromNamespaceAndPath(rest.substring(0, slash), path));
            }
        }
        return out;
    }

    /** The tag folders present, e.g. "tags/block", "tags/worldgen/biome". */
    private Set<String> tagDirs() {
        Set<String> out = new LinkedHashSet<>();
        for (String name : files) {
            String[] parts = name.split("/");
            if (parts.length > 4 && parts[2].equals("tags")) {
                boolean worldgen = parts[3].equals("worldgen") && parts.length > 5;
                out.add("tags/" + parts[3] + (worldgen ? "/" + parts[4] : ""));
            }
        }
        return out;
    }

    /** The json of data/<ns>/<kind>/<path>.json, or null when it is not on the classpath. */
    private static JsonObject read(String kind, Identifier id) {
        String name = "data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json";
        // getResourceAsStream gives only the first match on the class path, so when two jars ship
        // the same file only that one counts; the game lets a later pack override earlier ones.
        try (InputStream in = HostData.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("> could not read " + name + ": " + e.getMessage());
            return null;
        }
    }

    /** The member ids of a tag, with "#other" entries expanded (tagDir e.g. "tags/block"). */
    private static Set<Identifier> tagMembers(String tagDir, Identifier tag, Set<Identifier> seen) {
        Set<Identifier> out = new LinkedHashSet<>();
        JsonObject json = seen.add(tag) ? read(tagDir, tag) : null;
        if (json == null || !json.has("values")) {
            return out;
        }
        for (JsonElement value : json.getAsJsonArray("values")) {
            String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (text.startsWith("#")) {
                out.addAll(tagMembers(tagDir, Identifier.parse(text.substring(1)), seen));
            } else {
                out.add(Identifier.parse(text));
            }
        }
        return out;
    }
}
