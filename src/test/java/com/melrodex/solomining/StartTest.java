/*
 * Checks startup through HostRun.run, which takes the temporary directory plus the lines to feed
 * in and returns the printed output. The first test checks the messages and the four files under
 * run/config, then edits one value and starts again to see it take effect. The second test seeds
 * four files that cannot parse and checks that defaults apply while the files stay untouched.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the start registers everything and writes the four config files, which a second start reads back. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startWritesConfigsAndASecondStartReadsEdits() throws Exception {
        String out = HostRun.run(dir, "join Steve", "/solomining stats", "/solomining plaza set 200",
                "/solomining plaza set 30", "/solomining plaza info");
        assertTrue(out.contains("Solo Mining initialized."), out);
        assertTrue(out.contains("Hunter rank E (0 points)"), out);
        // 200 is rejected above the limit of 96, so the later "set 30" is the radius that info
        // reports.
        assertTrue(out.contains("Integer must not be more than 96, found 200"), out);
        // The 6 is the default gate count, which the written solomining.json holds as
        // gatePlazaMaxPortals.
        assertTrue(out.contains("radius 30: 0/6 gates."), out);
        for (String name : new String[] {"solomining.json", "solomining_shop.json", "solomining_loot.json",
                "solomining_custom_mobs.json"}) {
            // Every generated file must begin with a "//" comment line ahead of its json.
            assertTrue(Files.readString(dir.resolve("run/config/" + name)).startsWith("//"), name);
        }

        Path config = dir.resolve("run/config/solomining.json");
        String text = Files.readString(config);
        // Splitting on the key and subtracting one counts its matches; exactly one means the
        // replace below changes only that entry.
        assertEquals(1, text.split("\"gatePlazaMaxPortals\": 6").length - 1, text);
        Files.writeString(config, text.replace("\"gatePlazaMaxPortals\": 6", "\"gatePlazaMaxPortals\": 9"));
        String second = HostRun.run(dir, "join Steve", "/solomining plaza info");
        assertTrue(second.contains("radius 30: 0/9 gates."), second);
        // The second start must keep the edited 9 instead of rewriting the default.
        assertTrue(Files.readString(config).contains("\"gatePlazaMaxPortals\": 9"));
    }

    @Test
    void aConfigFileThatDoesNotParseIsLeftAsTheUserWroteIt() throws Exception {
        Path config = dir.resolve("run/config");
        Files.createDirectories(config);
        String[] names = {"solomining.json", "solomining_shop.json", "solomining_loot.json", "solomining_custom_mobs.json"};
        for (String name : names) {
            // The text stops inside an open array, so none of the four files parses.
            Files.writeString(config.resolve(name), "{\"configVersion\": 1, \"mine\": [\n");
        }
        String out = HostRun.run(dir, "join Steve", "/solomining plaza set 30", "/solomining plaza info");
        // The loot file's failure is reported, yet the plaza still works with its default of 6
        // gates.
        assertTrue(out.contains("Failed to load Solo Mining loot config, using defaults.") && out.contains("radius 30: 0/6 gates."), out);
        for (String name : names) {
            assertEquals("{\"configVersion\": 1, \"mine\": [\n", Files.readString(config.resolve(name)), name);
        }
    }
}
