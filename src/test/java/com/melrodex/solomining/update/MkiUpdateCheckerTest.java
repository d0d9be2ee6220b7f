/*
 * Serves a version json from a local HttpServer and calls MkiUpdateChecker.check against it,
 * changing the served fabric version between two calls.
 */
package com.melrodex.solomining.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** J2: the version file served on this machine; a newer version is reported, the installed one (1.0.0) is not. */
class MkiUpdateCheckerTest {
    /**
     * The handler reads this field on each request, so one running server can serve a different
     * fabric version per call.
     */
    private static String fabricVersion = "";

    @Test
    void reportsOnlyANewerVersionForThisModAndLoader() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v.json", exchange -> {
            // The neoforge entry is newer than 1.0.0, so the null expected below shows that check
            // reads only the entry for the loader it is given.
            byte[] body = ("{\"solomining\": {\"neoforge\": \"7.0.0\", \"fabric\": \"" + fabricVersion + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.json";
            fabricVersion = "1.10.0";
            // A version newer than the installed 1.0.0 is returned as it was served.
            assertEquals("1.10.0", MkiUpdateChecker.check("solomining", "Solo Mining", "fabric", url));
            fabricVersion = "1.0.0";
            // The same version as the installed one gives null.
            assertNull(MkiUpdateChecker.check("solomining", "Solo Mining", "fabric", url));
        } finally {
            server.stop(0);
        }
    }
}
