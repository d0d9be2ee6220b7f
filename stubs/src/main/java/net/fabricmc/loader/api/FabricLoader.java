/* Stand-in for Fabric Loader's FabricLoader: finds the mods' fabric.mod.json on the classpath, runs their entrypoints, answers mod and config-dir queries. */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** fabric.mod.json contents of every mod on the classpath. */
    private final List<JsonObject> mods = new ArrayList<>();
    /** Ids of the mods on the classpath plus those named in -Dhost.mods=a,b. */
    private final Set<String> loadedIds = new LinkedHashSet<>();

    private FabricLoader() {
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.add(mod);
                    loadedIds.add(mod.get("id").getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read fabric.mod.json", e);
        }
        // Ids named in the host.mods system property count as loaded here even though no mod on
        // the classpath provides them, which Fabric Loader does not do.
        for (String id : System.getProperty("host.mods", "").split(",")) {
            if (!id.isBlank()) {
                loadedIds.add(id.trim());
            }
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** run/config, created if missing. */
    public Path getConfigDir() {
        // This is a fixed path relative to the working directory, whereas Fabric Loader gives the
        // config folder inside the game directory.
        Path dir = Paths.get("run", "config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        return loadedIds.contains(id);
    }

    /** The loader's start: every mod's "main" entrypoints, then every "client" entrypoint. */
    public void initializeMods() {
        for (String className : entrypoints("main")) {
            ((ModInitializer) create(className)).onInitialize();
        }
        // Client entrypoints run on every side here, whereas Fabric Loader runs them only on a
        // client.
        for (String className : entrypoints("client")) {
            ((ClientModInitializer) create(className)).onInitializeClient();
        }
    }

    private List<String> entrypoints(String key) {
        List<String> classNames = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                classNames.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                    : entry.getAsString());
            }
        }
        return classNames;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }
}
