/*
 * Checks, across four host starts in one folder, that the plaza state is imported once from a
 * legacy config file, saved in the world's data folder, and read back. It also checks that a
 * truncated state file is set aside as .broken and the plaza treated as absent. The steps must
 * stay in order: each start relies on files left by the one before.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: the state is saved in the world's data folder and read on the next start; a legacy file is imported once. */
class SavedStateTest {
    @TempDir
    Path dir;

    @Test
    void stateSurvivesARestartAndTheLegacyFileIsImportedOnce() throws Exception {
        Path legacy = dir.resolve("run/config/solomining-state.json");
        Files.createDirectories(legacy.getParent());
        // The legacy file places the plaza at 5 65 7 with radius 12; the first start must report
        // exactly these values.
        Files.writeString(legacy, "{\"gatePlaza\": {\"levelId\": \"minecraft:overworld\","
                + " \"center\": {\"x\": 5, \"y\": 65, \"z\": 7}, \"radius\": 12}}");
        String first = HostRun.run(dir, "join Steve", "/solomining plaza info");
        assertTrue(first.contains("at 5 65 7, radius 12"), first);
        // Renaming the legacy file to .migrated is what keeps later starts from importing it
        // again.
        assertFalse(Files.exists(legacy));
        assertTrue(Files.exists(dir.resolve("run/config/solomining-state.json.migrated")));

        // "plaza set 20" takes the player's position, 40 65 40, as the new centre.
        HostRun.run(dir, "join Steve", "tp 40 65 40", "/solomining plaza set 20");
        assertTrue(Files.readString(dir.resolve("run/world/data/solomining-state.json")).contains("\"radius\": 20"));
        String third = HostRun.run(dir, "join Steve", "/solomining plaza info");
        assertTrue(third.contains("at 40 65 40, radius 20"), third);

        Path state = dir.resolve("run/world/data/solomining-state.json");
        // Keeping the first 60 characters cuts the JSON mid-way so it cannot parse; substring
        // throws if the saved file is shorter than that.
        String broken = Files.readString(state).substring(0, 60);
        Files.writeString(state, broken);
        String fourth = HostRun.run(dir, "join Steve", "/solomining plaza info");
        assertTrue(fourth.contains("There is no gate plaza."), fourth);
        // The cut contents must be kept exactly, under the .broken name.
        assertEquals(broken, Files.readString(dir.resolve("run/world/data/solomining-state.json.broken")));
    }
}
