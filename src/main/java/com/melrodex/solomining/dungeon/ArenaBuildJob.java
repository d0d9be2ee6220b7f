/*
 * Builds a dungeon valley step by step across server ticks. tick() spends a configured time budget
 * calling advance(), which runs the current Stage and moves the stage field forward, from terrain
 * through clearing, biomes and decoration to a handover that preloads chunk rows. The terrain
 * build, valley, flora and biome builders stay in fields between ticks, so each multi-tick stage
 * resumes where it stopped. Slot bounds are written to the shared SoloMiningState, so a rebuilt
 * slot covers both the old and the new area until the old margin is cleared. Once DONE, tick()
 * marks the dungeon's rooms as built and returns true.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Talbau des Dungeon-Tals als Hintergrundjob ueber viele Server-Ticks, in Baustufen:
 * Gelaende, Raeumen des alten Randbereichs, Biome, Zonen, Erze, Fallen, Portal, Flora,
 * Geheimnisse und Uebergabe. Das Budget je Tick stammt aus
 * {@code SoloMiningConfig.dungeonBuildMillisPerTick}; waehrend der Stufe HANDOVER wird
 * je Tick eine Chunk-Reihe des Dungeons vorgeladen.
 */
public final class ArenaBuildJob {
    /**
     * Order matters: progress() compares ordinals and relies on ZONES through SECRETS lying
     * between BIOMES and HANDOVER, with DONE last.
     */
    private enum Stage { TERRAIN, CLEAR_OLD, BIOMES, ZONES, ORES, TRAPS, PORTAL, FLORA, SECRETS, HANDOVER, DONE }

    private final DungeonInstance dungeon;
    private final ServerLevel level;
    /**
     * Wall-clock start, used only for the elapsed game time in the completion log.
     */
    private final long startedAt = System.currentTimeMillis();
    /** Gemessene Rechenzeit je Baustufe (Name -> ms) — fuer die Abschluss-Meldung. */
    private final Map<String, Long> stageMillis = new LinkedHashMap<>();
    private Stage stage = Stage.TERRAIN;
    /**
     * Milliseconds spent inside tick(), summed over all ticks and reported when the build ends.
     */
    private long busyMillis;

    private ValleyTerrain.Build terrain;
    private ValleyTerrain.Valley valley;
    private ValleyTerrain.Flora flora;
    /**
     * oldBounds and newBounds hold four ints read as min X, max X, min Z, max Z. oldBounds stays
     * null when the slot had no stored bounds, which skips CLEAR_OLD.
     */
    private int[] oldBounds;
    private int[] newBounds;
    /**
     * clearX is the next X column that CLEAR_OLD processes; clearCursor is a reused position
     * passed to each column clear.
     */
    private int clearX;
    private final BlockPos.MutableBlockPos clearCursor = new BlockPos.MutableBlockPos();
    private ValleyBiomes biomes;
    /**
     * handoverTicksLeft counts down once per tick in HANDOVER, preloadRow is the next chunk row
     * index, and handoverPause stops the tick loop after one handover step.
     */
    private int handoverTicksLeft;
    private int preloadRow;
    private boolean handoverPause;

    ArenaBuildJob(ServerLevel level, DungeonInstance dungeon) {
        this.level = level;
        this.dungeon = dungeon;
    }

    public DungeonInstance dungeon() { return dungeon; }

    public boolean isDone() { return stage == Stage.DONE; }

    /** Fortschritt 0..1: das Gelaende fuellt 80 %, die restlichen Stufen die uebrigen 20 %. */
    public float progress() {
        // HANDOVER already reports full progress, even though chunk preloading continues for a few
        // more ticks.
        if (stage == Stage.DONE || stage == Stage.HANDOVER) return 1.0F;
        final float terrainSpan = 0.80F, restSpan = 0.20F;
        if (stage == Stage.CLEAR_OLD || stage == Stage.BIOMES) return terrainSpan;
        if (stage == Stage.TERRAIN) {
            // Before the terrain build exists, or when it has no columns, progress stays at zero,
            // which also avoids dividing by zero.
            if (terrain == null || terrain.totalColumns() <= 0) return 0.0F;
            // Example: with 250 of 1000 columns left, done is 0.75 and progress is 0.6.
            float done = 1.0F - (float) terrain.remainingColumns() / terrain.totalColumns();
            return Math.max(0.0F, Math.min(terrainSpan, done * terrainSpan));
        }
        // ZONES through SECRETS share the last fifth by ordinal distance over seven steps. ORES,
        // one step past ZONES, yields 0.8 + 0.2 * 1/7, about 0.83.
        float done = (float) (stage.ordinal() - Stage.ZONES.ordinal())
                / (float) (Stage.DONE.ordinal() - Stage.ZONES.ordinal());
        return terrainSpan + restSpan * done;
    }

    /** Baut in diesem Tick weiter, solange Budget uebrig ist; liefert true, sobald das Tal fertig ist. */
    public boolean tick() {
        // The budget is at least one millisecond. With a value of 5, the loop may run until
        // 5,000,000 ns after the tick started.
        long budgetMillis = Math.max(1, SoloMiningConfig.INSTANCE.dungeonBuildMillisPerTick);
        long deadline = System.nanoTime() + budgetMillis * 1_000_000L;
        long tickStart = System.nanoTime();
        try {
            // Reset on each tick so that HANDOVER does exactly one step per tick.
            handoverPause = false;
            while (stage != Stage.DONE && !handoverPause && System.nanoTime() < deadline) {
                Stage before = stage;
                long t0 = System.nanoTime();
                advance(deadline);
                long took = (System.nanoTime() - t0) / 1_000_000L;
                // Time is booked to the stage that was current before the step, even when that
                // step finished it.
                stageMillis.merge(before.name(), took, Long::sum);
                // Nach Abschluss einer kurzen Stufe endet der Tick; laufende Stufen und die
                // Dauer-Stufen (Gelaende, Rand-Raeumen, Biome, Flora) machen weiter
                if (before != stage && before != Stage.TERRAIN && before != Stage.CLEAR_OLD
                        && before != Stage.BIOMES && before != Stage.FLORA) break;
            }
        } catch (Exception e) {
            SoloMiningMod.LOGGER.error("Solo Mining: Talbau für {} abgebrochen — der Dungeon startet unfertig.",
                    dungeon.id, e);
            // Any failure ends the build. The DONE branch below still flags the dungeon as built,
            // so it opens with whatever was finished.
            stage = Stage.DONE;
        }
        busyMillis += (System.nanoTime() - tickStart) / 1_000_000L;
        if (stage == Stage.DONE) {
            dungeon.roomsBuilt = true;
            SoloMiningMod.LOGGER.info("Solo Mining: Tal für {} fertig ({}, {} ms Rechenzeit über {} ms Spielzeit verteilt; Schritte {}).",
                    dungeon.id, DungeonLayout.byName(dungeon.layout).displayName, busyMillis,
                    System.currentTimeMillis() - startedAt, stageMillis);
            return true;
        }
        return false;
    }

    /** Merkt Alt/Neu-Grenzen des Slots und speichert sie im Zustand. */
    private void rememberBounds() {
        newBounds = terrain.bounds();
        // Dungeons without a slot index keep newBounds but store nothing and never get oldBounds,
        // so no margin is cleared.
        if (dungeon.instanceIndex < 0) return;
        SoloMiningState state = DungeonManager.state();
        if (state.slotBounds == null) state.slotBounds = new HashMap<>();
        int[] prev = state.slotBounds.get(dungeon.instanceIndex);
        if (prev != null && prev.length == 4) {
            // Example: old {0,100,0,100} and new {20,80,-10,90} store {0,100,-10,100} until
            // clearing finishes.
            oldBounds = prev;
            // Alt und Neu vereint, bis die Stufe CLEAR_OLD den alten Rand geraeumt hat
            state.slotBounds.put(dungeon.instanceIndex, new int[] {
                    Math.min(prev[0], newBounds[0]), Math.max(prev[1], newBounds[1]),
                    Math.min(prev[2], newBounds[2]), Math.max(prev[3], newBounds[3]) });
        } else {
            state.slotBounds.put(dungeon.instanceIndex, newBounds);
        }
        DungeonManager.markDirty();
    }

    private void advance(long deadline) {
        switch (stage) {
            case TERRAIN -> {
                if (terrain == null) {
                    terrain = DungeonBuilder.beginValleyTerrain(dungeon);
                    // Without a terrain build there is nothing to construct, so the job ends at
                    // once.
                    if (terrain == null) { stage = Stage.DONE; return; }
                    rememberBounds();
                }
                // step() returns true when the terrain is complete; finish() then produces the
                // valley used later by ZONES and FLORA.
                if (terrain.step(level, 4)) {
                    valley = terrain.finish(level);
                    stage = oldBounds != null ? Stage.CLEAR_OLD : Stage.BIOMES;
                    // Clearing sweeps the old rectangle starting from its min X.
                    if (oldBounds != null) clearX = oldBounds[0];
                }
            }
            case CLEAR_OLD -> {
                // Eine Spalte je Schritt: nur alte Saeulen ausserhalb der neuen Grenzen raeumen
                for (int z = oldBounds[2]; z <= oldBounds[3]; z++) {
                    // Columns inside the new rectangle are left alone, because the new terrain
                    // already occupies them.
                    if (clearX < newBounds[0] || clearX > newBounds[1] || z < newBounds[2] || z > newBounds[3]) {
                        terrain.clearOldColumn(level, clearCursor, clearX, z);
                    }
                }
                // After the last old column, the stored slot bounds shrink to the new rectangle.
                if (++clearX > oldBounds[1]) {
                    SoloMiningState state = DungeonManager.state();
                    state.slotBounds.put(dungeon.instanceIndex, newBounds);
                    DungeonManager.markDirty();
                    stage = Stage.BIOMES;
                }
            }
            case BIOMES -> {
                if (biomes == null) {
                    biomes = ValleyBiomes.begin(level,
                            Landscape.of(DungeonBuilder.theme(dungeon), DungeonBuilder.valleySeed(dungeon)), newBounds);
                }
                // While biome work is unfinished, this returns so the tick loop calls again. A
                // null builder skips straight to ZONES.
                if (biomes != null && !biomes.step(24)) return;
                stage = Stage.ZONES;
            }
            case ZONES -> {
                DungeonBuilder.shapeValleyZones(level, dungeon, valley);
                stage = Stage.ORES;
            }
            case ORES -> {
                DungeonBuilder.addValleyOres(level, dungeon);
                stage = Stage.TRAPS;
            }
            case TRAPS -> {
                DungeonBuilder.addValleyTraps(level, dungeon);
                stage = Stage.PORTAL;
            }
            case PORTAL -> {
                DungeonBuilder.placeValleyExitPortal(level, dungeon);
                stage = Stage.FLORA;
            }
            case FLORA -> {
                if (flora == null) flora = DungeonBuilder.beginValleyFlora(dungeon, valley);
                // Follows the same pattern as BIOMES: the job stays in FLORA until step() reports
                // done or no flora builder exists.
                if (flora != null && !flora.step(level, 2)) return;
                stage = Stage.SECRETS;
            }
            case SECRETS -> {
                DungeonSecrets.build(level, dungeon);
                GateEvents.build(level, dungeon);
                stage = Stage.HANDOVER;
                // There is at least one handover tick, so at least one chunk row is preloaded.
                handoverTicksLeft = Math.max(1, SoloMiningConfig.INSTANCE.dungeonHandoverTicks);
                DungeonManager.beginDungeonHandover(level.getServer(), dungeon, handoverTicksLeft);
            }
            case HANDOVER -> {
                // Je Tick eine Chunk-Reihe vorladen, bis die Uebergabezeit abgelaufen ist
                DungeonManager.preloadDungeonChunkRow(level, dungeon, preloadRow++);
                // Example: three handover ticks preload rows 0, 1 and 2, one per tick, and then
                // the job is DONE.
                if (--handoverTicksLeft <= 0) stage = Stage.DONE;
                handoverPause = true;
            }
        }
    }
}
