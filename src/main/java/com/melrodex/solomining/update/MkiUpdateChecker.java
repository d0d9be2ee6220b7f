/*
 * Checks once per start whether a newer version of a mod exists. register() starts one daemon
 * thread and returns at once, so the start never waits for the network. That thread fetches the
 * version file with the JDK's HTTP client, reads it with Gson, and logs one line when the newest
 * version for this mod and loader is above the installed one; a failed check logs one line too.
 *
 * The version file is one JSON object: mod id -> loader -> newest version, for example
 *   {"solomining": {"fabric": "1.2.0", "neoforge": "1.1.0"}}
 * The installed version is the "version" of the fabric.mod.json on the classpath whose "id" is the
 * mod id. Versions compare by their dot-separated numbers; anything after '+' is ignored, and a
 * '-' suffix (a pre-release) ranks below the same numbers without one.
 */
package com.melrodex.solomining.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MkiUpdateChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger("MkiUpdateChecker");
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private MkiUpdateChecker() {
    }

    /**
     * Starts the check for one mod in the background; never throws and never blocks. The system
     * property solomining.updateUrl, when set, replaces the url (a run points it at this machine).
     */
    public static void register(String modId, String displayName, String loader, String url) {
        String source = System.getProperty("solomining.updateUrl", url);
        Thread thread = new Thread(() -> {
            try {
                check(modId, displayName, loader, source);
            } catch (Exception e) {
                LOGGER.warn("{}: update check failed ({})", displayName, describe(e));
            }
        }, "MkiUpdateChecker-" + modId);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs one check on the calling thread and returns the newer version it logged, or null when
     * the installed one is current. Throws when the file cannot be fetched or read.
     */
    static String check(String modId, String displayName, String loader, String url)
            throws IOException, InterruptedException {
        String installed = installedVersion(modId);
        if (installed == null) {
            throw new IOException("no fabric.mod.json with id " + modId);
        }
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }
        JsonElement root = JsonParser.parseString(response.body());
        JsonObject mod = root.isJsonObject() && root.getAsJsonObject().get(modId) instanceof JsonObject o ? o : null;
        JsonElement newest = mod == null ? null : mod.get(loader);
        if (newest == null || !newest.isJsonPrimitive()) {
            throw new IOException("no version for " + modId + "/" + loader + " in the version file");
        }
        String latest = newest.getAsString();
        if (compare(latest, installed) <= 0) {
            return null;
        }
        LOGGER.info("{}: version {} is available for {} (installed: {})", displayName, latest, loader, installed);
        return latest;
    }

    /** The "version" of the fabric.mod.json whose "id" is modId, or null when there is none. */
    private static String installedVersion(String modId) throws IOException {
        Enumeration<URL> files = MkiUpdateChecker.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonObject() && root.getAsJsonObject().has("id") && root.getAsJsonObject().has("version")
                        && modId.equals(root.getAsJsonObject().get("id").getAsString())) {
                    return root.getAsJsonObject().get("version").getAsString();
                }
            }
        }
        return null;
    }

    /** Negative, zero or positive as version a is below, equal to or above version b. */
    static int compare(String a, String b) {
        String coreA = a.split("\\+", 2)[0];
        String coreB = b.split("\\+", 2)[0];
        String[] numbersA = coreA.split("-", 2)[0].split("\\.");
        String[] numbersB = coreB.split("-", 2)[0].split("\\.");
        for (int i = 0; i < Math.max(numbersA.length, numbersB.length); i++) {
            int diff = Long.compare(number(numbersA, i), number(numbersB, i));
            if (diff != 0) {
                return diff;
            }
        }
        // Equal numbers: 1.2.0 is newer than 1.2.0-beta.
        return Boolean.compare(!coreA.contains("-"), !coreB.contains("-"));
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0L;
        }
        try {
            return Long.parseLong(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String describe(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
