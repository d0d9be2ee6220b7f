/* Host stand-in helper: reads the ids of what the mods ship under data/ on the classpath (advancements, biomes, loot tables, tags, dimensions). */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

final class HostData {
    /** Every data/<ns>/<kind>/<path>.json found on the classpath, by resource name. */
    private final Map<String, String> files = new TreeMap<>();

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
            files.put(name, name);
        }
    }

    /** Ids of data/<ns>/<kind>/<path>.json (kind may hold a slash, e.g. worldgen/biome), in name order. */
    List<Identifier> ids(String kind) {
        List<Identifier> out = new ArrayList<>();
        for (String name : files.keySet()) {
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
    Set<String> tagDirs() {
        Set<String> out = new LinkedHashSet<>();
        for (String name : files.keySet()) {
            String[] parts = name.split("/");
            if (parts.length > 4 && parts[2].equals("tags")) {
                boolean worldgen = parts[3].equals("worldgen") && parts.length > 5;
                out.add("tags/" + parts[3] + (worldgen ? "/" + parts[4] : ""));
            }
        }
        return out;
    }

    /** The json of data/<ns>/<kind>/<path>.json, or null when it is not on the classpath. */
    static JsonObject read(String kind, Identifier id) {
        String name = "data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json";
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
    static Set<Identifier> tagMembers(String tagDir, Identifier tag, Set<Identifier> seen) {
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
