/*
 * Holds all per-world mod state as public mutable fields that StateStorage writes to JSON and
 * reads back with Gson. Every collection starts empty, so a fresh state is usable at once, and
 * Gson keeps these defaults for keys missing from the file.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.progress.HunterStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SoloMiningState {
    public List<PortalData> portals = new ArrayList<>();
    public List<DungeonInstance> dungeons = new ArrayList<>();
    public long nextInstanceIndex = 0L;
    public List<Long> freeInstanceIndices = new ArrayList<>();
    public Map<UUID, ReturnPoint> returnPoints = new HashMap<>();
    public Map<Long, int[]> slotBounds = new HashMap<>();

    /** Die Gate-Vorhalle der Welt (null, solange keine angelegt ist). */
    public GatePlaza gatePlaza;

    public Map<UUID, HunterStats> hunterStats = new HashMap<>();
}
