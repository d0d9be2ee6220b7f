/*
 * Holds a fixed table of dungeon room templates and picks one at random by pick weight for a given
 * theme and module type, then grows its footprint and height by rank. The table DEFAULTS is built
 * once at class load by defaults(), which calls module() for each entry, and module() in turn
 * calls the private constructor. pick() reads that shared list, falls back to combat rooms of the
 * theme, and finally to a synthesized module. Instances never change after construction, and
 * scaled() returns a new copy rather than editing the stored template.
 */
package com.melrodex.solomining.dungeon.module;

import com.melrodex.solomining.dungeon.DungeonTheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Data-only module metadata: size, height range, pick weight and connectors per theme and module type.
 */
public final class DungeonModule {
    private final String id;
    private final DungeonTheme theme;
    private final DungeonModuleType type;
    private final int halfX;
    private final int halfZ;
    private final int minHeight;
    private final int maxHeight;
    private final int weight;
    private final EnumSet<DungeonConnector> connectors;
    /**
     * Built during class initialisation and only ever read by pick(), so every caller shares the
     * same template instances.
     */
    private static final List<DungeonModule> DEFAULTS = defaults();

    private DungeonModule(String id, DungeonTheme theme, DungeonModuleType type, int halfX, int halfZ,
            int minHeight, int maxHeight, int weight, EnumSet<DungeonConnector> connectors) {
        this.id = id; this.theme = theme; this.type = type; this.halfX = halfX; this.halfZ = halfZ;
        // Keeps the height range non-empty and the weight positive, so height() never gets a
        // negative bound and pick() never sees a zero-weight entry.
        this.minHeight = minHeight; this.maxHeight = Math.max(minHeight, maxHeight); this.weight = Math.max(1, weight);
        // A copy is stored so that a set passed in by a caller can change later without affecting
        // this module's connectors.
        this.connectors = connectors.clone();
    }

    /**
     * Returns a weighted random template for theme and type, scaled by rankScore; modules of other
     * themes are never returned.
     */
    public static DungeonModule pick(DungeonTheme theme, DungeonModuleType type, int rankScore, Random random) {
        List<DungeonModule> matches = new ArrayList<>();
        int total = 0;
        for (DungeonModule module : DEFAULTS) {
            if (module.theme == theme && module.type == type) { matches.add(module); total += module.weight; }
        }
        // When the theme has no template of the requested type, any COMBAT template of the same
        // theme is used instead.
        if (matches.isEmpty()) {
            for (DungeonModule module : DEFAULTS) if (module.theme == theme && module.type == DungeonModuleType.COMBAT) { matches.add(module); total += module.weight; }
        }
        if (matches.isEmpty()) return fallback(theme, type);
        // Weighted roll over the summed weights, for example COMBAT weights 4, 3 and 2 give a
        // total of 9. A roll of 5 minus 4 leaves 1, and 1 minus 3 goes below zero, so the second
        // module is chosen.
        int roll = random.nextInt(Math.max(1, total));
        for (DungeonModule module : matches) { roll -= module.weight; if (roll < 0) return module.scaled(rankScore); }
        // Reached only as a guard: every weight is at least 1 and the roll is below their sum, so
        // the loop above always returns first.
        return matches.get(0).scaled(rankScore);
    }

    private DungeonModule scaled(int rankScore) {
        // Integer division, so rankScore 7 gives a bonus of 2, and any negative score is clamped
        // to 0. A BOSS module adds 2 more, so boss_arena_01 at rank 7 grows from 19x19 with a
        // height of up to 14 to 23x23 with a height of up to 18.
        int rankBonus = Math.max(0, rankScore / 3);
        if (type == DungeonModuleType.BOSS) rankBonus += 2;
        return new DungeonModule(id, theme, type, halfX + rankBonus, halfZ + rankBonus, minHeight,
                maxHeight + rankBonus, weight, connectors);
    }

    public String id() { return id; }
    public DungeonModuleType type() { return type; }
    public int halfX() { return halfX; }
    public int halfZ() { return halfZ; }
    /**
     * The range is inclusive; for minHeight 7 and maxHeight 10 the result is 7 + nextInt(4), which
     * gives 7 to 10.
     */
    public int height(Random random) { return maxHeight <= minHeight ? minHeight : minHeight + random.nextInt(maxHeight - minHeight + 1); }
    public boolean hasConnector(DungeonConnector connector) { return connectors.contains(connector); }

    private static DungeonModule fallback(DungeonTheme theme, DungeonModuleType type) {
        // Used only when no template of the theme matches at all; it is a 10x10 room, 7 to 9 high,
        // open on all four sides.
        return new DungeonModule(theme.id() + "/fallback_" + type.name().toLowerCase(), theme, type,
                10, 10, 7, 9, 1, EnumSet.allOf(DungeonConnector.class));
    }

    private static DungeonModule module(String id, DungeonTheme theme, DungeonModuleType type,
            int halfX, int halfZ, int minHeight, int maxHeight, int weight, DungeonConnector... connectors) {
        EnumSet<DungeonConnector> set = EnumSet.noneOf(DungeonConnector.class);
        for (DungeonConnector connector : connectors) set.add(connector);
        // Calling module() with no connectors means every side is open, not that the module is
        // sealed.
        if (set.isEmpty()) set = EnumSet.allOf(DungeonConnector.class);
        return new DungeonModule(id, theme, type, halfX, halfZ, minHeight, maxHeight, weight, set);
    }

    private static List<DungeonModule> defaults() {
        List<DungeonModule> list = new ArrayList<>();
        // Every theme gets the same seven templates, with ids prefixed by the theme id; only the
        // COMBAT type has more than one entry to choose between.
        for (DungeonTheme theme : DungeonTheme.values()) {
            list.add(module(theme.id() + "/start_01", theme, DungeonModuleType.START, 13, 13, 7, 9, 1,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
            list.add(module(theme.id() + "/combat_round_01", theme, DungeonModuleType.COMBAT, 14, 14, 7, 10, 4,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
            list.add(module(theme.id() + "/combat_wide_01", theme, DungeonModuleType.COMBAT, 17, 13, 8, 12, 3,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
            list.add(module(theme.id() + "/combat_tall_01", theme, DungeonModuleType.COMBAT, 13, 16, 9, 13, 2,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
            list.add(module(theme.id() + "/branch_dead_end_01", theme, DungeonModuleType.BRANCH, 11, 11, 6, 9, 3,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
            list.add(module(theme.id() + "/treasure_dead_end_01", theme, DungeonModuleType.TREASURE, 10, 10, 6, 8, 2,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
            list.add(module(theme.id() + "/boss_arena_01", theme, DungeonModuleType.BOSS, 19, 19, 10, 14, 1,
                    DungeonConnector.NORTH, DungeonConnector.SOUTH, DungeonConnector.EAST, DungeonConnector.WEST));
        }
        return list;
    }
}
