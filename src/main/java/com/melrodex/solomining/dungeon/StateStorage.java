/*
 * Loads and saves the mod's whole state as pretty-printed JSON in the world's data folder, one
 * file per world. load reads the world file. When that file is absent, load imports a shared file
 * from the config folder once and then moves that file aside. Any read failure produces an empty
 * state instead of an exception and keeps a copy of the unreadable file as .broken, and save
 * writes the object back, only logging I/O failures.
 */
package com.melrodex.solomining.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrodex.solomining.SoloMiningMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Welt-spezifischer Zustand als JSON im Datenordner der Welt: Portale, Instanzen, Slots,
 * Gate-Platz, Jäger-Stufen.
 */
public final class StateStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "solomining-state.json";

    /**
     * The shared config-folder file and its rename target, resolved once when the class loads.
     */
    private static final Path LEGACY_PATH = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    private static final Path LEGACY_BACKUP_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve(FILE_NAME + ".migrated");

    private StateStorage() {
    }

    public static Path pathFor(MinecraftServer server) {
        return server.getWorldPath(LevelResource.DATA).resolve(FILE_NAME);
    }

    public static SoloMiningState load(MinecraftServer server) {
        Path target = pathFor(server);

        // The legacy file is consulted only when the world file is missing, so once the world file
        // exists, later loads of this world never look at the legacy path.
        if (!Files.exists(target)) {
            SoloMiningState state = migrateLegacy(target);
            return state == null ? new SoloMiningState() : state;
        }
        return read(target);
    }

    public static void save(MinecraftServer server, SoloMiningState state) {
        write(pathFor(server), state);
    }

    private static SoloMiningState read(Path target) {
        try (Reader reader = Files.newBufferedReader(target)) {
            SoloMiningState state = GSON.fromJson(reader, SoloMiningState.class);
            // Gson returns null for an empty file, and that becomes a fresh state.
            return state == null ? new SoloMiningState() : state;
        } catch (Exception exception) {
            SoloMiningMod.LOGGER.warn("Failed to load Solo Mining state, starting with empty state.", exception);
            try {
                // A copy is kept beside the file, so the next save does not erase what it holds.
                Files.copy(target, target.resolveSibling(target.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailure) {
                SoloMiningMod.LOGGER.warn("Failed to keep a copy of the unreadable Solo Mining state.", copyFailure);
            }
            return new SoloMiningState();
        }
    }

    private static void write(Path target, SoloMiningState state) {
        try {
            // Creates the data folder first so that the first save of a new world works.
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(state, writer);
            }
        } catch (IOException exception) {
            SoloMiningMod.LOGGER.warn("Failed to save Solo Mining state.", exception);
        }
    }

    /**
     * Einmalige Übernahme der früheren globalen Zustandsdatei aus dem Config-Ordner. Danach wird sie
     * zur Seite gelegt, damit nicht jede weitere neue Welt denselben alten Zustand erbt.
     */
    private static SoloMiningState migrateLegacy(Path target) {
        if (!Files.exists(LEGACY_PATH)) {
            return null;
        }

        // A legacy file that cannot be parsed yields an empty state. That empty state is still
        // written, and the file is still moved aside.
        SoloMiningState state = read(LEGACY_PATH);
        write(target, state);

        try {
            // REPLACE_EXISTING overwrites a backup left by an earlier migration.
            Files.move(LEGACY_PATH, LEGACY_BACKUP_PATH, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            SoloMiningMod.LOGGER.warn(
                    "Solo Mining: alte globale Zustandsdatei konnte nicht zur Seite gelegt werden — sie "
                            + "würde sonst in jede weitere neue Welt übernommen. Bitte {} von Hand löschen.",
                    LEGACY_PATH, exception);
            // The imported state is still returned, but the legacy file stays in place, so the
            // next new world imports it again.
            return state;
        }

        SoloMiningMod.LOGGER.info(
                "Solo Mining: alter weltübergreifender Zustand nach {} übernommen; die Ursprungsdatei liegt "
                        + "jetzt als {}. Weitere Welten starten mit leerem Zustand.",
                target, LEGACY_BACKUP_PATH.getFileName());
        return state;
    }
}
