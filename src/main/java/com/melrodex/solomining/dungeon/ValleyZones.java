/*
 * Decorates every zone of an already generated valley. Each zone optionally gets ground patches
 * first, then at most one landmark from a shuffled queue shared by all zones, then a number of
 * small shapes. Every random choice comes from one Random seeded from the world seed, so the order
 * of calls decides the result, and every block writer reuses one shared MutableBlockPos. Candidate
 * centres pass through fits, which checks the zone edge, the valley core, the kept-free centre
 * and, for blocking shapes, the path network. raiseTo and lowerTo write the new column height back
 * into the Valley, so later shapes in the zone stand on the changed ground.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gestaltet die Zonen des Tals mit Formen: Felsformationen, Plateaus, Mulden, Säulen, Ruinenmauern
 * und Lichtsteine, dazu je Zone höchstens ein Wahrzeichen und optional Bodenflecken.
 * <ul>
 * <li>Der <b>Mittelpunkt bleibt frei</b>: in normalen Zonen im Radius {@link #CENTER_CLEAR},
 *     in Boss- und Startzone im Radius {@link #CENTER_CLEAR_SPECIAL}.</li>
 * <li>Versperrende Formen halten mindestens {@link #PASS_CLEARANCE} Abstand zum Wegenetz.</li>
 * </ul>
 */
public final class ValleyZones {

    /** Abstand zum Innenrand der Zone. */
    private static final int EDGE_INSET = 2;

    /** Mindestabstand versperrender Formen zum Wegenetz, in Blöcken. */
    private static final int PASS_CLEARANCE = 1;

    /** Freier Radius um den Mittelpunkt normaler Zonen. */
    private static final int CENTER_CLEAR = 3;

    /** Freier Radius um den Mittelpunkt von Boss- und Startzone. */
    private static final int CENTER_CLEAR_SPECIAL = 7;

    /** Platzierversuche je Form, bevor sie übersprungen wird. */
    private static final int SPOT_ATTEMPTS = 8;

    /** Luftband über einer gebauten Spalte, das geräumt wird. */
    private static final int AIR_HEADROOM = 4;

    /** Größte Säulenhöhe über Grund. */
    private static final int MAX_PILLAR_HEIGHT = 5;

    /**
     * Only static methods; no instances are made.
     */
    private ValleyZones() {}

    /**
     * radius is the half-width of the square footprint that fits checks and the builders scan, so
     * the footprint is (2r+1) by (2r+1). walkable decides whether fits also applies the network
     * clearance test.
     */
    private enum Feature {
        /** Länglicher Felskeil, 1 bis 2 Blöcke hoch — begehbar. */
        OUTCROP(5, true),
        /** Rundes Plateau, Kern 2 hoch, Rand 1 hoch — begehbar. */
        PLATEAU(4, true),
        /** Mulde, Gelände um 1 gesenkt — begehbar. */
        HOLLOW(4, true),
        /** Zwei bis vier kurze Felssäulen — versperrend, hält Abstand zum Netz. */
        PILLAR_CLUSTER(3, false),
        /** Lückenhafte Mauer — versperrend, hält Abstand zum Netz. */
        RUIN_WALL(4, false),
        /** Steinsäule mit Licht obenauf — versperrend, hält Abstand zum Netz. */
        LIGHT_CAIRN(1, false);

        private final int radius;
        private final boolean walkable;

        Feature(int radius, boolean walkable) {
            this.radius = radius;
            this.walkable = walkable;
        }
    }

    /** Alle verfügbaren Formen. */
    private static final Feature[] POOL = Feature.values();

    /**
     * Formt alle Zonen des Tals.
     */
    public static void shape(ServerLevel level, DungeonTheme theme, long seed,
                              ValleyTerrain.Valley valley, List<ValleyTerrain.Zone> zones,
                              List<ValleyTerrain.Pass> passes, int bossZoneIndex, int startZoneIndex) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        // Nothing is built without a valley or when the feature switch is off.
        if (valley == null || !config.valleyZoneFeatures) {
            return;
        }
        // The configured count is clamped to 0 to 8. For example, 12 becomes 8, and -3 becomes 0,
        // which returns below.
        int perZone = Math.max(0, Math.min(8, config.valleyZoneFeaturesPerZone));
        if (perZone == 0) {
            return;
        }
        // The seed is XORed with a fixed constant, so this stage draws a different sequence than a
        // Random built from the bare seed.
        Random rnd = new Random(seed ^ 0x20E5F0A7L);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<ZoneLandmarks.Landmark> wahrzeichen = ZoneLandmarks.poolFor(theme);
        // The shuffle is done once; the list then serves as a queue across all zones, in zone
        // order.
        Collections.shuffle(wahrzeichen, rnd);
        int gebaut = 0;
        for (int i = 0; i < zones.size(); i++) {
            ValleyTerrain.Zone zone = zones.get(i);
            boolean special = (i == bossZoneIndex) || (i == startZoneIndex);
            // Boss- und Startzone halten einen größeren Mittelpunkt frei.
            int centerClear = special ? CENTER_CLEAR_SPECIAL : CENTER_CLEAR;
            // The boss zone gets one extra placement call; with perZone 3 it gets 4 calls.
            int count = perZone + (i == bossZoneIndex ? 1 : 0);
            if (config.valleyZoneGroundVariety) {
                // seed + i * 7919 gives each zone its own noise field. groundCharacter also draws
                // from rnd, so switching ground variety changes every later random choice.
                groundCharacter(level, theme, valley, zone, seed + i * 7919L, rnd, cursor);
            }
            // Erst das Wahrzeichen, dann die kleinen Formen. Höchstens ein Wahrzeichen je Zone;
            // findet eines keinen Platz, versucht es das nächste der Schlange.
            boolean hatWahrzeichen = false;
            // For a landmark to be placed, the zone must be large enough for its radius and fits
            // must accept a spot within the attempts.
            if (config.valleyZoneLandmarks && !wahrzeichen.isEmpty()) {
                // The queue is tried from the front. The landmark that gets built moves to the
                // end, so the next zone first tries the others. For example, with [A, B, C], A
                // fails and B is built, leaving [A, C, B]. The loop breaks right after editing the
                // list, so the shifted indices are never read.
                for (int s = 0; s < wahrzeichen.size(); s++) {
                    ZoneLandmarks.Landmark landmark = wahrzeichen.get(s);
                    if (placeLandmark(level, theme, valley, zone, passes, rnd, landmark, centerClear)) {
                        wahrzeichen.remove(s);
                        wahrzeichen.add(landmark); // dreht die Schlange weiter
                        hatWahrzeichen = true;
                        break;
                    }
                }
                // gebaut counts zones that got a landmark and is used only in the log line.
                if (hatWahrzeichen) {
                    gebaut++;
                }
            }
            // Zwei bevorzugte Formen je Zone.
            List<Feature> vorliebe = new ArrayList<>(List.of(POOL));
            Collections.shuffle(vorliebe, rnd);
            vorliebe = vorliebe.subList(0, 2);
            // Each call builds at most one shape and builds nothing if no shape fits, so count is
            // an upper bound.
            for (int j = 0; j < count; j++) {
                place(level, theme, valley, zone, passes, rnd, cursor, centerClear, vorliebe);
            }
        }
        SoloMiningMod.LOGGER.info("Solo Mining: {} von {} Zonen mit Wahrzeichen gestaltet.", gebaut, zones.size());
    }

    /**
     * Bodenflecken je Zone: eine themenabhängige Blockart ersetzt die Themenoberfläche dort, wo das
     * Rauschen über einem zufälligen Schwellwert liegt. Etwa jede fünfte Zone bleibt ohne Flecken.
     * Nur Blöcke, die noch der Themenoberfläche entsprechen, werden ersetzt.
     */
    private static void groundCharacter(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                                         ValleyTerrain.Zone zone, long seed, Random rnd, BlockPos.MutableBlockPos cursor) {
        // Each theme gets its own patch palette; every theme not listed shares the earthy default
        // set.
        List<BlockState> flecken = switch (theme) {
            case ICE_WASTELAND -> List.of(Blocks.PACKED_ICE.defaultBlockState(), Blocks.CALCITE.defaultBlockState());
            case SAND_TEMPLE -> List.of(Blocks.RED_SAND.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState());
            case VOLCANIC_DEPTHS -> List.of(Blocks.BLACKSTONE.defaultBlockState(),
                    Blocks.SMOOTH_BASALT.defaultBlockState(), Blocks.TUFF.defaultBlockState());
            case ABYSSAL_VOID -> List.of(Blocks.SCULK.defaultBlockState(), Blocks.MUD.defaultBlockState(),
                    Blocks.COARSE_DIRT.defaultBlockState());
            default -> List.of(Blocks.COARSE_DIRT.defaultBlockState(), Blocks.PODZOL.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(), Blocks.ROOTED_DIRT.defaultBlockState());
        };
        // Etwa eine Zone von fünf bekommt keinen Fleck.
        if (rnd.nextInt(5) == 0) {
            return;
        }
        // Eine Fleckfarbe je Zone.
        BlockState fleck = flecken.get(rnd.nextInt(flecken.size()));
        // Only blocks that still equal this surface state are repainted, so columns already
        // changed by earlier work keep their blocks.
        BlockState boden = theme.ground().surface();
        // Anteil der Fläche, die frei von Flecken bleibt.
        double anteil = 0.05 + (rnd.nextDouble() * 0.25);
        // The bounds are inclusive, so halfX 10 scans 21 columns, and columns outside the valley
        // core are skipped.
        for (int x = (zone.centerX() - zone.halfX()); x <= (zone.centerX() + zone.halfX()); x++) {
            for (int z = (zone.centerZ() - zone.halfZ()); z <= (zone.centerZ() + zone.halfZ()); z++) {
                if (!valley.coreAt(x, z)) {
                    continue;
                }
                int y = valley.heightAt(x, z);
                if (y == Integer.MIN_VALUE) {
                    continue;
                }
                if (ValleyTerrain.noise(x, z, seed, 97, 5) < anteil) {
                    continue;
                }
                cursor.set(x, y, z);
                // == works because block states are shared canonical instances in Minecraft.
                if (level.getBlockState(cursor) == boden) { // nur unveränderte Oberfläche
                    // The flags send the change to clients without the neighbour-notification
                    // flag.
                    level.setBlock(cursor, fleck, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    private static boolean placeLandmark(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                                          ValleyTerrain.Zone zone, List<ValleyTerrain.Pass> passes,
                                          Random rnd, ZoneLandmarks.Landmark lm, int centerClear) {
        int r = lm.radius;
        // The span keeps the whole footprint inside the inset edge. For example, halfX 12 with a
        // radius of 4 gives 12 - 2 - 4 = 6, so the centre lands within ±6 of the zone centre. A
        // negative span means the zone is too small.
        int spanneX = (zone.halfX() - EDGE_INSET) - r;
        int spanneZ = (zone.halfZ() - EDGE_INSET) - r;
        if ((spanneX < 0) || (spanneZ < 0)) {
            return false;
        }
        // Landmarks get twice the attempts of small shapes, that is 16 candidate centres.
        for (int versuch = 0; versuch < (SPOT_ATTEMPTS * 2); versuch++) {
            // nextInt(2s+1) - s is uniform over [-s, s]; a span of 0 gives nextInt(1), so only the
            // zone centre is tried.
            int cx = zone.centerX() + rnd.nextInt((spanneX * 2) + 1) - spanneX;
            int cz = zone.centerZ() + rnd.nextInt((spanneZ * 2) + 1) - spanneZ;
            if (!fits(valley, zone, passes, cx, cz, r, centerClear, lm.walkable)) {
                continue;
            }
            // Building happens only after fits has accepted the whole square of the landmark
            // radius.
            ZoneLandmarks.build(level, theme, valley, rnd, lm, cx, cz);
            return true;
        }
        return false;
    }

    private static void place(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                               ValleyTerrain.Zone zone, List<ValleyTerrain.Pass> passes, Random rnd,
                               BlockPos.MutableBlockPos cursor, int centerClear, List<Feature> vorliebe) {
        // Erst die bevorzugten Formen, danach der Rest in zufälliger Reihenfolge.
        List<Feature> rest = new ArrayList<>(List.of(POOL));
        rest.removeAll(vorliebe);
        Collections.shuffle(rest, rnd);
        List<Feature> formen = new ArrayList<>(vorliebe);
        Collections.shuffle(formen, rnd);
        formen.addAll(rest);
        for (Feature form : formen) {
            int r = form.radius;
            int spanneX = (zone.halfX() - EDGE_INSET) - r;
            int spanneZ = (zone.halfZ() - EDGE_INSET) - r;
            // Large shapes are skipped in narrow zones. For example, halfX 5 rejects OUTCROP (span
            // -2) but leaves LIGHT_CAIRN a span of 2.
            if ((spanneX < 0) || (spanneZ < 0)) {
                continue;
            }
            for (int versuch = 0; versuch < SPOT_ATTEMPTS; versuch++) {
                int cx = zone.centerX() + rnd.nextInt((spanneX * 2) + 1) - spanneX;
                int cz = zone.centerZ() + rnd.nextInt((spanneZ * 2) + 1) - spanneZ;
                if (!fits(valley, zone, passes, cx, cz, r, centerClear, form.walkable)) {
                    continue;
                }
                build(level, theme, valley, cursor, rnd, form, cx, cz, r);
                return;
            }
        }
    }

    /**
     * Darf eine Form mit Radius {@code r} bei ({@code cx}, {@code cz}) liegen? Jede Kachel muss
     * innerhalb des Zonenrands, im Kern des Tals und außerhalb des freien Mittelpunkts liegen;
     * versperrende Formen halten zusätzlich {@link #PASS_CLEARANCE} Abstand zum Netz.
     */
    private static boolean fits(ValleyTerrain.Valley valley, ValleyTerrain.Zone zone, List<ValleyTerrain.Pass> passes,
                                 int cx, int cz, int r, int centerClear, boolean walkable) {
        // The whole square is tested even though most shapes fill only a disk or ellipse inside
        // it.
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                if ((Math.abs(x - zone.centerX()) > (zone.halfX() - EDGE_INSET))
                        || (Math.abs(z - zone.centerZ()) > (zone.halfZ() - EDGE_INSET))) {
                    return false;
                }
                // A height of Integer.MIN_VALUE marks a column with no ground, and one such tile
                // rejects the spot.
                if (!valley.coreAt(x, z) || (valley.heightAt(x, z) == Integer.MIN_VALUE)) {
                    return false;
                }
                int ex = x - zone.centerX();
                int ez = z - zone.centerZ();
                // The centre test uses squared distances. With centerClear 3, a tile at offset (2,
                // 2) gives 8 < 9 and is rejected, while one at (3, 0) gives 9 and is allowed.
                if (((ex * ex) + (ez * ez)) < (centerClear * centerClear)) {
                    return false;
                }
                // Only blocking shapes are tested against passes. With a clearance of 1, only
                // tiles at a distance below 1 reject the spot.
                if (!walkable && (ValleyTerrain.distanceToNetwork(x, z, List.of(), passes) < PASS_CLEARANCE)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Setzt die Form in den Boden. */
    private static void build(ServerLevel level, DungeonTheme theme, ValleyTerrain.Valley valley,
                               BlockPos.MutableBlockPos cursor, Random rnd, Feature form, int cx, int cz, int r) {
        // Rock builds the raised and columnar shapes, the ground surface caps plateaus and lines
        // hollows, and trim, accent and light come from the theme palette.
        BlockState fels = theme.terrain().rock();
        BlockState boden = theme.ground().surface();
        BlockState schmuck = theme.palette().trim();
        BlockState akzent = theme.palette().accent();
        BlockState light = theme.palette().light();
        switch (form) {
            case OUTCROP -> outcrop(level, valley, cursor, rnd, cx, cz, r, fels);
            case PLATEAU -> plateau(level, valley, cursor, cx, cz, r, fels, boden);
            case HOLLOW -> hollow(level, valley, cursor, cx, cz, r, boden);
            case PILLAR_CLUSTER -> pillars(level, valley, cursor, rnd, cx, cz, r, fels);
            case RUIN_WALL -> ruinWall(level, valley, cursor, rnd, cx, cz, r, schmuck, akzent);
            case LIGHT_CAIRN -> lightCairn(level, valley, cursor, rnd, cx, cz, fels, light);
        }
    }

    /** Länglicher Keil, 1 bis 2 Blöcke hoch, in zufälliger Richtung. */
    private static void outcrop(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                 Random rnd, int cx, int cz, int r, BlockState fels) {
        // An angle in [0, π) is enough, because the ellipse looks the same when turned by half a
        // turn.
        double theta = rnd.nextDouble() * Math.PI;
        double ux = Math.cos(theta);
        double uz = Math.sin(theta);
        double laenge = r;
        double breite = 1.2 + (rnd.nextDouble() * 1.3);
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                double rel = x - cx;
                double rez = z - cz;
                // The offsets are rotated into coordinates along and across the long axis. d2 ≤ 1
                // means the tile lies inside an ellipse with semi-axes r and breite.
                double entlang = (rel * ux) + (rez * uz);
                double quer = (-rel * uz) + (rez * ux);
                double d2 = (entlang * entlang) / (laenge * laenge) + (quer * quer) / (breite * breite);
                if (d2 > 1.0) {
                    continue;
                }
                int y = valley.heightAt(x, z);
                if (y == Integer.MIN_VALUE) {
                    continue;
                }
                // Im Zentrum der Form eine Stufe höher.
                int top = y + (d2 < 0.35 ? 2 : 1);
                // Both the cap and the core are rock, so the wedge is solid rock.
                raiseTo(level, valley, cursor, x, z, top, fels, fels);
            }
        }
    }

    /** Rundes Plateau über dem höchsten Punkt — Kern 2 hoch, Rand 1 hoch. */
    private static void plateau(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                 int cx, int cz, int r, BlockState fels, BlockState boden) {
        int hoehe = Integer.MIN_VALUE;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // The top is set from the highest column in the whole square, so the plateau is
                // flat even on a slope. If every column is missing, the height stays MIN_VALUE and
                // nothing is built.
                hoehe = Math.max(hoehe, valley.heightAt(x, z));
            }
        }
        if (hoehe == Integer.MIN_VALUE) {
            return;
        }
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                double d = Math.sqrt(((double) (x - cx) * (x - cx)) + ((double) (z - cz) * (z - cz)));
                // Only the disk of radius r - 1 is built. For PLATEAU (r 4), tiles at distance up
                // to 2 form the core at height + 2, and tiles up to 3 form the rim at height + 1.
                if (d > (r - 1)) {
                    continue;
                }
                int top = (d <= (r - 2)) ? hoehe + 2 : hoehe + 1; // Kern 2 hoch, Rand 1 hoch
                // The surface block is the cap and rock fills below it. Columns already at or
                // above the top are left alone by raiseTo.
                raiseTo(level, valley, cursor, x, z, top, boden, fels);
            }
        }
    }

    /** Runde Mulde — das Gelände wird um 1 gesenkt und mit der Oberfläche belegt. */
    private static void hollow(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                int cx, int cz, int r, BlockState boden) {
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                double d = Math.sqrt(((double) (x - cx) * (x - cx)) + ((double) (z - cz) * (z - cz)));
                if (d > (r - 1)) {
                    continue;
                }
                int y = valley.heightAt(x, z);
                if (y == Integer.MIN_VALUE) {
                    continue;
                }
                // Each column drops by one block. Since lowerTo stores the new height, a later
                // hollow on the same spot digs one block deeper.
                lowerTo(level, valley, cursor, x, z, y - 1, boden);
            }
        }
    }

    /** Zwei bis vier kurze Felssäulen, 3 bis 5 Blöcke hoch; dicke Säulen laufen spitz zu. */
    private static void pillars(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                 Random rnd, int cx, int cz, int r, BlockState fels) {
        // Two to four pillar axes fall at least one column inside the square already checked by
        // fits, so a thick pillar's 3 by 3 base stays in it; axes that repeat simply rebuild the
        // same column.
        int anzahl = 2 + rnd.nextInt(3);
        for (int s = 0; s < anzahl; s++) {
            int ax = cx + rnd.nextInt((r * 2) - 1) - (r - 1);
            int az = cz + rnd.nextInt((r * 2) - 1) - (r - 1);
            int axisY = valley.heightAt(ax, az);
            if (axisY == Integer.MIN_VALUE) {
                continue;
            }
            // Die Höhe sinkt mit dem Manhattan-Abstand zur Säulenachse.
            int hoehe = 3 + rnd.nextInt(3);
            // One pillar in three is thick, with a 3 by 3 base. For example, with height 4 the
            // axis column gets 4 blocks, the side columns 3 and the corners 2.
            int dicke = rnd.nextInt(3) == 0 ? 1 : 0;
            for (int x = ax - dicke; x <= ax + dicke; x++) {
                for (int z = az - dicke; z <= az + dicke; z++) {
                    int y = valley.heightAt(x, z);
                    if (y == Integer.MIN_VALUE) {
                        continue;
                    }
                    int top = y + hoehe - (Math.abs(x - ax) + Math.abs(z - az));
                    // Pillars write blocks directly and do not update the stored valley height, so
                    // later shapes in the zone still see the old ground.
                    for (int yy = y + 1; yy <= top; yy++) {
                        cursor.set(x, yy, z);
                        level.setBlock(cursor, fels, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                    clearAbove(level, cursor, x, z, top);
                }
            }
        }
    }

    /** Gerade Mauer mit Lücken, 1 bis 3 Blöcke hoch, oben gelegentlich mit Akzentblock. */
    private static void ruinWall(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                  Random rnd, int cx, int cz, int r, BlockState schmuck, BlockState akzent) {
        boolean orientNord = rnd.nextBoolean();
        // The half-length is r/2 to r, so with RUIN_WALL (r 4) the wall spans 5 to 9 columns along
        // x or z and stays inside the square that fits checked.
        int laenge = r / 2 + rnd.nextInt(r - r / 2 + 1);
        int hoehe = 2 + rnd.nextInt(2);
        for (int t = -laenge; t <= laenge; t++) {
            int x = orientNord ? cx + t : cx;
            int z = orientNord ? cz : cz + t;
            int y = valley.heightAt(x, z);
            if (y == Integer.MIN_VALUE) {
                continue;
            }
            // Each column has a one in four chance of becoming a gap, and the draw is made per
            // column.
            if (rnd.nextInt(4) == 0) {
                continue; // Lücke
            }
            // The base height is 2 or 3 and loses 0 or 1 per column, with a floor of 1, so
            // segments are 1 to 3 blocks high.
            int wall = Math.max(1, hoehe - rnd.nextInt(2));
            int top = y + wall;
            for (int yy = y + 1; yy <= top; yy++) {
                cursor.set(x, yy, z);
                // The topmost block of a segment becomes the accent one time in three; all other
                // blocks are trim.
                level.setBlock(cursor, (yy == top) && (rnd.nextInt(3) == 0) ? akzent : schmuck,
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            clearAbove(level, cursor, x, z, top);
        }
    }

    /** Kleine Steinsäule mit einem Lichtblock oben drauf. */
    private static void lightCairn(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                    Random rnd, int cx, int cz, BlockState fels, BlockState light) {
        int y = valley.heightAt(cx, cz);
        if (y == Integer.MIN_VALUE) {
            return;
        }
        // Rock fills the levels from y+1 to y+hoehe-1, and the light sits at y+hoehe. With hoehe
        // 2, that is one rock block and the light two blocks above ground.
        int hoehe = 2 + rnd.nextInt(2);
        for (int yy = y + 1; yy < (y + hoehe); yy++) {
            cursor.set(cx, yy, cz);
            level.setBlock(cursor, fels, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        cursor.set(cx, y + hoehe, cz);
        level.setBlock(cursor, light, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        clearAbove(level, cursor, cx, cz, y + hoehe);
    }

    /** Baut eine Spalte bis {@code top} auf — Kern darunter, Deckstein oben. */
    private static void raiseTo(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                 int x, int z, int top, BlockState deckstein, BlockState kern) {
        int y = valley.heightAt(x, z);
        // The method only raises. A top at or below the stored height, or a missing column, leaves
        // the column unchanged.
        if (y == Integer.MIN_VALUE || (top <= y)) {
            return;
        }
        // For example, with y 64 and top 66, the core goes at 65, the cap at 66, and 67 to 70 are
        // cleared.
        for (int yy = y + 1; yy < top; yy++) {
            cursor.set(x, yy, z);
            level.setBlock(cursor, kern, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        cursor.set(x, top, z);
        level.setBlock(cursor, deckstein, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        clearAbove(level, cursor, x, z, top);
        valley.setHeightAt(x, z, top); // spätere Formen rechnen mit der neuen Höhe
    }

    /** Senkt eine Spalte auf {@code top} ab und belegt sie mit der Oberfläche. */
    private static void lowerTo(ServerLevel level, ValleyTerrain.Valley valley, BlockPos.MutableBlockPos cursor,
                                 int x, int z, int top, BlockState boden) {
        int y = valley.heightAt(x, z);
        // The method only lowers, and the blocks from top+1 up to the old surface are turned to
        // air.
        if (y == Integer.MIN_VALUE || (top >= y)) {
            return;
        }
        for (int yy = top + 1; yy <= y; yy++) {
            cursor.set(x, yy, z);
            level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        cursor.set(x, top, z);
        level.setBlock(cursor, boden, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        valley.setHeightAt(x, z, top);
    }

    /**
     * This clears AIR_HEADROOM blocks above top so that built shapes are never buried. It writes
     * only where a block is not already air, which avoids needless updates, and it leaves the
     * stored height unchanged.
     */
    private static void clearAbove(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int z, int top) {
        BlockState luft = Blocks.AIR.defaultBlockState();
        for (int yy = top + 1; yy <= (top + AIR_HEADROOM); yy++) {
            cursor.set(x, yy, z);
            if (!level.getBlockState(cursor).isAir()) {
                level.setBlock(cursor, luft, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }
}
