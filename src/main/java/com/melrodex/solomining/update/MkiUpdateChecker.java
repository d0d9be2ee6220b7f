/*
 * Checks once per start whether a newer version of a mod exists. register() starts one background
 * thread and returns at once, so the start never waits for the network. That thread fetches the
 * version file with the JDK's HTTP client, reads it with Gson, and logs one line when the newest
 * version for this mod and loader is above the installed one (the "version" of the mod's
 * fabric.mod.json); a failed check logs one line too. Versions compare by their dot-separated
 * numbers. The version file is one JSON object, mod id -> loader -> newest version:
 *   {"solomining": {"fabric": "1.2.0", "neoforge": "1.1.0"}}
 */
package com.melrodex.solomining.update;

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
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MkiUpdateChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger("MkiUpdateChecker");

    private MkiUpdateChecker() {
    }

    /** The system property solomining.updateUrl, when set, replaces the url (a run points it at this machine). */
    public static void register(String modId, String displayName, String loader, String url) {
        String source = System.getProperty("solomining.updateUrl", url);
        Thread thread = new Thread(() -> {
            try {
                check(modId, displayName, loader, source);
            } catch (Exception e) {
                LOGGER.warn("{}: update check failed ({})", displayName, e.toString());
            }
        }, "MkiUpdateChecker-" + modId);
        thread.start();
    }

    /** One check on the calling thread: the newer version it logged, or null. Throws when it cannot tell. */
    static String check(String modId, String displayName, String loader, String url) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }
        String latest = JsonParser.parseString(response.body()).getAsJsonObject()
                .getAsJsonObject(modId).get(loader).getAsString();
        String installed = installedVersion(modId);
        if (compare(latest, installed) <= 0) {
            return null;
        }
        LOGGER.info("{}: version {} is available for {} (installed: {})", displayName, latest, loader, installed);
        return latest;
    }

    private static String installedVersion(String modId) throws IOException {
        for (URL file : Collections.list(MkiUpdateChecker.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (modId.equals(json.get("id").getAsString())) {
                    return json.get("version").getAsString();
                }
            }
        }
        throw new IOException("no fabric.mod.json with id " + modId);
    }

    /** Negative, zero or positive as version a is below, equal to or above version b. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
