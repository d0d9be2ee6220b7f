/*
 * Builds the ordered cell path of a dungeon on an integer (x,z) grid. pick chooses a layout from a
 * rank's score. mainCells then runs that layout's generator to get a raw candidate and passes it
 * to repair. repair rebuilds the candidate as a connected, duplicate-free path that starts at
 * (0,0) and stays inside the given bounds. The generators share no state and draw randomness only
 * from the Random passed in, so equal seeds and arguments give equal paths. byName and id map
 * between constants and lower-case ids.
 */
package com.melrodex.solomining.dungeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public enum DungeonLayout {
    // LEGACY_ZIGZAG ist der Rueckfall von byName fuer fehlende oder unbekannte Namen.
    LEGACY_ZIGZAG("Alter Zickzack"),
    CORRIDOR("Gerader Gang"),
    ZIGZAG("Zickzack"),
    SERPENTINE("Serpentine"),
    SPIRAL("Spirale"),
    STAIRCASE("Treppe"),
    HORSESHOE("Hufeisen");

    public final String displayName;

    DungeonLayout(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Liefert bis zu {@code count} Zellenkoordinaten (x,z) als zusammenhaengenden Pfad,
     * Index 0 = Lobby-Zelle bei (0,0). Jedes Layout erzeugt einen Kandidaten, der dann
     * ueber {@link #repair} bereinigt wird (zusammenhaengend, ohne Wiederholungen,
     * innerhalb der Grenzen).
     */
    public List<int[]> mainCells(int count, int maxAbsX, int minSignedZ, int maxZ, Random rng) {
        // A count of zero or less becomes 1, and repair always adds (0,0), so the result holds at
        // least the lobby cell.
        int n = Math.max(1, count);
        List<int[]> cells = switch (this) {
            case CORRIDOR -> corridor(n);
            case ZIGZAG, LEGACY_ZIGZAG -> zigzag(n, rng);
            case SERPENTINE -> serpentine(n, maxAbsX, rng);
            case SPIRAL -> spiral(n);
            case STAIRCASE -> staircase(n, maxAbsX, rng);
            case HORSESHOE -> horseshoe(n, maxAbsX, rng);
        };
        // No generator reads minSignedZ or maxZ, and corridor and zigzag ignore maxAbsX too, so
        // repair is the only place these bounds are enforced.
        return repair(cells, n, maxAbsX, minSignedZ, maxZ);
    }

    /** Waehlt ein zum Rang passendes Layout - je hoeher der Rang, desto mehr anspruchsvolle Layouts. */
    public static DungeonLayout pick(PortalRank rank, Random rng) {
        if (rank.score <= PortalRank.E.score) {
            return rng.nextBoolean() ? CORRIDOR : ZIGZAG;
        }
        if (rank.score <= PortalRank.D.score) {
            // Values 2 and 3 both give ZIGZAG, so half of these picks are zigzag.
            return switch (rng.nextInt(4)) {
                case 0 -> CORRIDOR;
                case 1 -> STAIRCASE;
                default -> ZIGZAG;
            };
        }
        // C and B are matched by exact score, so any score above D's that equals neither of them
        // reaches the uniform pool below.
        if (rank.score == PortalRank.C.score) {
            // ZIGZAG takes values 3 and 4, so it gets two chances in five.
            return switch (rng.nextInt(5)) {
                case 0 -> CORRIDOR;
                case 1 -> SERPENTINE;
                case 2 -> STAIRCASE;
                default -> ZIGZAG;
            };
        }
        if (rank.score == PortalRank.B.score) {
            return switch (rng.nextInt(6)) {
                case 0 -> CORRIDOR;
                case 1 -> SERPENTINE;
                case 2 -> STAIRCASE;
                case 3 -> HORSESHOE;
                default -> ZIGZAG;
            };
        }
        // Hoehere Raenge: alle Layouts gleich wahrscheinlich
        DungeonLayout[] pool = {CORRIDOR, ZIGZAG, SERPENTINE, SPIRAL, STAIRCASE, HORSESHOE};
        return pool[rng.nextInt(pool.length)];
    }

    public static DungeonLayout byName(String name) {
        if (name == null || name.isBlank()) return LEGACY_ZIGZAG;
        for (DungeonLayout layout : values()) {
            // The input is trimmed and compared to the constant name, not displayName, ignoring
            // case, so " Spiral " resolves to SPIRAL.
            if (layout.name().equalsIgnoreCase(name.trim())) return layout;
        }
        return LEGACY_ZIGZAG;
    }

    public String id() {
        // Locale.ROOT makes the lower-casing independent of the default locale, so byName(id())
        // returns the same constant.
        return name().toLowerCase(Locale.ROOT);
    }

    // --- Layout-Generatoren ---

    private static List<int[]> corridor(int count) {
        List<int[]> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) cells.add(new int[] {0, i});
        return cells;
    }

    private static List<int[]> zigzag(int count, Random rng) {
        // side decides whether the jogs go to +x or -x.
        int side = rng.nextBoolean() ? 1 : -1;
        List<int[]> cells = new ArrayList<>();
        cells.add(new int[] {0, 0});
        int x = 0;
        int z = 0;
        boolean right = false;
        boolean forward = true;
        // Forward steps raise z and sideways steps toggle x between 0 and side. With side 1 this
        // gives (0,0),(0,1),(1,1),(1,2),(0,2),(0,3).
        while (cells.size() < count) {
            if (forward) {
                z++;
            } else {
                right = !right;
                x = right ? side : 0;
            }
            cells.add(new int[] {x, z});
            forward = !forward;
        }
        return cells;
    }

    private static List<int[]> serpentine(int count, int maxAbsX, Random rng) {
        // The lane count is maxAbsX+1 clamped to 2..4: maxAbsX 1 gives 2 lanes, and maxAbsX 5
        // gives 4, which drops to 3 half the time.
        int lanes = Math.max(2, Math.min(4, maxAbsX + 1));
        if (lanes > 3 && rng.nextBoolean()) lanes--;
        int side = rng.nextBoolean() ? 1 : -1;
        List<int[]> cells = new ArrayList<>();
        int row = 0;
        boolean left = true;
        while (cells.size() < count) {
            for (int i = 0; i < lanes && cells.size() < count; i++) {
                // Rows are swept alternately out and back, so each row ends directly below the
                // start of the next. With 3 lanes and side 1: (0,0),(1,0),(2,0),(2,1),(1,1),(0,1).
                int xi = left ? i : (lanes - 1 - i);
                cells.add(new int[] {xi * side, row});
            }
            row++;
            left = !left;
        }
        return cells;
    }

    private static List<int[]> spiral(int count) {
        int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        List<int[]> cells = new ArrayList<>();
        cells.add(new int[] {0, 0});
        int x = 0;
        int z = 0;
        int dir = 0;
        int run = 1;
        while (cells.size() < count) {
            // Each run length covers two turns before it grows. The path is
            // (0,0),(1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1)…, which reaches negative z; repair
            // drops those cells unless minSignedZ allows them.
            for (int turn = 0; turn < 2 && cells.size() < count; turn++) {
                int[] d = dirs[dir % 4];
                for (int step = 0; step < run && cells.size() < count; step++) {
                    x += d[0];
                    z += d[1];
                    cells.add(new int[] {x, z});
                }
                dir++;
            }
            run++;
        }
        return cells;
    }

    private static List<int[]> staircase(int count, int maxAbsX, Random rng) {
        int side = rng.nextBoolean() ? 1 : -1;
        // shift is 1 or 2 when maxAbsX is at least 2. Otherwise nextInt(1) returns 0 and shift is
        // always 1.
        int shift = 1 + rng.nextInt(Math.max(1, Math.min(2, maxAbsX)));
        List<int[]> cells = new ArrayList<>();
        cells.add(new int[] {0, 0});
        int x = 0;
        int z = 0;
        boolean towardSide = true;
        while (cells.size() < count) {
            // Each forward run adds 2 or 3 cells.
            int forward = 2 + rng.nextInt(2);
            for (int i = 0; i < forward && cells.size() < count; i++) {
                z++;
                cells.add(new int[] {x, z});
            }
            if (cells.size() >= count) break;
            // The sideways direction alternates, so x swings between 0 and side*shift and never
            // drifts further out.
            int sx = towardSide ? side : -side;
            for (int i = 0; i < shift && cells.size() < count; i++) {
                x += sx;
                cells.add(new int[] {x, z});
            }
            towardSide = !towardSide;
        }
        return cells;
    }

    private static List<int[]> horseshoe(int count, int maxAbsX, Random rng) {
        int side = rng.nextBoolean() ? 1 : -1;
        int width = Math.max(1, Math.min(2, maxAbsX));
        // up splits the remaining cells between the two legs. For count 9 and width 2, up is
        // (9-2+1)/2=4, and the path is 1 lobby + 4 up + 2 across + 2 down = 9 cells.
        int up = Math.max(2, (count - width + 1) / 2);
        List<int[]> cells = new ArrayList<>();
        cells.add(new int[] {0, 0});
        int x = 0;
        int z = 0;
        for (int i = 0; i < up && cells.size() < count; i++) {
            z++;
            cells.add(new int[] {x, z});
        }
        for (int i = 0; i < width && cells.size() < count; i++) {
            x += side;
            cells.add(new int[] {x, z});
        }
        // The return leg stops at z=1 and never comes back to row 0 beside the lobby. Any
        // shortfall is filled by repair from the tip.
        while (cells.size() < count && z > 1) {
            z--;
            cells.add(new int[] {x, z});
        }
        return cells;
    }

    /**
     * Reinigt einen Layout-Kandidaten: stellt sicher, dass die Lobby bei (0,0) steht,
     * der Pfad zusammenhaengend, wiederholungsfrei und innerhalb der Grenzen ist und
     * hoechstens {@code count} Zellen enthaelt. Fehlt etwas, wird aus freien Nachbarn
     * der letzten Zelle aufgefuellt, bis keiner mehr frei ist.
     */
    private static List<int[]> repair(List<int[]> raw, int count, int maxAbsX, int minSignedZ, int maxZ) {
        List<int[]> out = new ArrayList<>();
        Set<Long> used = new HashSet<>();
        // The lobby is placed and marked used first, which is why raw (0,0) entries are skipped
        // below.
        out.add(new int[] {0, 0});
        used.add(key(0, 0));
        for (int[] coord : raw) {
            if (out.size() >= count) break;
            if (coord[0] == 0 && coord[1] == 0) continue;
            if (!inBounds(coord[0], coord[1], maxAbsX, minSignedZ, maxZ)) continue;
            int[] prev = out.get(out.size() - 1);
            // A cell that does not touch the last accepted cell is skipped, not bridged. Later raw
            // cells can still join if they touch the current tip.
            if (!adjacent(prev, coord)) continue;
            if (!used.add(key(coord[0], coord[1]))) continue;
            // Copying keeps out from sharing arrays with the raw list.
            out.add(new int[] {coord[0], coord[1]});
        }
        // Auffuellen bei zu kurzem/abgebrochenem Kandidaten
        while (out.size() < count) {
            int[] tip = out.get(out.size() - 1);
            int[] next = freeNeighbour(tip, used, maxAbsX, minSignedZ, maxZ);
            if (next == null) break;
            used.add(key(next[0], next[1]));
            out.add(next);
        }
        return out;
    }

    private static int[] freeNeighbour(int[] from, Set<Long> used, int maxAbsX, int minSignedZ, int maxZ) {
        int[][] dirs = {{0, 1}, {1, 0}, {-1, 0}, {0, -1}};
        for (int[] d : dirs) {
            int nx = from[0] + d[0];
            int nz = from[1] + d[1];
            if (!inBounds(nx, nz, maxAbsX, minSignedZ, maxZ)) continue;
            if (used.contains(key(nx, nz))) continue;
            return new int[] {nx, nz};
        }
        return null;
    }

    private static boolean inBounds(int x, int z, int maxAbsX, int minSignedZ, int maxZ) {
        // All three bounds are inclusive.
        return Math.abs(x) <= maxAbsX && z >= minSignedZ && z <= maxZ;
    }

    private static boolean adjacent(int[] a, int[] b) {
        // Adjacency means Manhattan distance 1, so diagonal neighbours do not count.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) == 1;
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z, masked to unsigned, the low 32, so a negative z cannot
        // sign-extend into x. For example, (1,-1) becomes 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
