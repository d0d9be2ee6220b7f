/*
 * Builds the blocks of one solo instance: a floating lobby island with portal, ready pedestal and
 * shop stand, and then either a grid of walled rooms joined by L-shaped corridors or, in valley
 * mode, an open valley shaped by ValleyTerrain and ValleyZones. The room layout is never stored.
 * roomSpecs rebuilds it each time from the instance id, theme, rank, layout name and current
 * config with a seeded Random, so every coordinate helper (spawn points, boss room, chests, gates)
 * recomputes the same list. buildArena runs in a fixed order: clear, rooms, corridors, decoration,
 * ores, then repeated carving of the routes, so later passes cut away clutter that earlier ones
 * left in doorways. The class also hands out instance slots and maps a slot to its lobby and
 * dungeon positions.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.block.HunterShopBlock;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.module.DungeonModule;
import com.melrodex.solomining.dungeon.module.DungeonModuleType;
import com.melrodex.solomining.registry.ModBlocks;
import com.melrodex.solomining.shop.HunterShopTrader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Baut Lobby und Dungeon auf.
 *
 * LOBBY: runde Insel + Portal zum Dungeon + Shop-Trader.
 * DUNGEON: Startraum, Hauptraeume bis zum Boss-Raum, optionale Nebenraeume.
 *          Verbindungen folgen dem Raum-Grid. Im Valley-Modus entsteht
 *          stattdessen ein Tal mit Zonen und Paessen.
 *
 * Das Theme bestimmt die Blockwahl.
 */
public final class DungeonBuilder {
    /**
     * The class holds only static builders and helpers, so it is never instantiated.
     */
    private DungeonBuilder() {}

    /**
     * Shared air state written by every carve, clear and unlock step.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private static final int WALK_MIN = -2;

    private static final int WALK_MAX = 1;
    /**
     * Clear walking height in blocks. Carved columns, corridor slices and gate columns all keep y
     * 0 to 4 above the floor free, and decoration hanging from a ceiling stops above this height.
     */
    static final int WALK_HEIGHT = 5; // Luft-Raumhoehe
    /**
     * Thickness of floors, ceilings and walls around rooms and corridors. It also sets corridor
     * width: corridor air runs from -SHELL to SHELL-1 across the axis, which is four blocks.
     */
    private static final int SHELL = 2;
    /**
     * Grid step in blocks between room centres along x. gridFor divides by the same value to turn
     * a centre back into a grid cell.
     */
    private static final int ROOM_SPACING_X = 60;
    private static final int ROOM_SPACING_Z = 56;
    /**
     * Largest room half size assumed by layoutReserve when it keeps grid cells inside the instance
     * strip.
     */
    private static final int MAX_ROOM_HALF = 23;
    /**
     * Extra blocks between the edge of the valley boss zone and its ring of iron bars.
     */
    private static final int VALLEY_GATE_PAD = 3;

    /** Radius der Lobby-Insel. */
    private static final int LOBBY_RADIUS = 10;

    // === LOBBY ===

    public static void buildLobby(ServerLevel level, DungeonInstance d) {
        BlockPos center = d.lobbyPos.toBlockPos();
        // Clears a 25 by 25 column area from 7 below to 10 above the centre. That covers the
        // island, its rock base down to y-6 and the barrier wall up to y+3.
        clearBox(level, center.offset(-12, -7, -12), center.offset(12, 10, 12));

        // Organische Lobby-Insel in Theme-Optik (Boden + Felsuntergrund).
        long seed = d.lobbyPos.x * 31L + d.lobbyPos.z;
        // The seed depends only on the lobby x and z, so rebuilding the same slot gives the same
        // block mix. For example, x 2048 and z 0 give 63488.
        buildLobbyIsland(level, center, new Random(seed), lobbyStyle(theme(d)));

        // Bereitschafts-Pedestal getrennt vom Portal.
        level.setBlock(center.offset(0, 0, -3), ModBlocks.READY_PEDESTAL.defaultBlockState(), 3);

        // Platz fuer das Portal freiraeumen.
        clearBox(level, center.offset(-1, 0, 3), center.offset(2, 4, 3));
        // The portal stands three blocks south of the centre on the X axis. The clearBox just
        // before it frees a 4 by 5 opening, x -1 to 2 and y 0 to 4.
        PortalStructure.build(level, center.offset(0, 0, 3), Direction.Axis.X, ModBlocks.EXIT_PORTAL, null);
        // The shop stand sits three blocks west and faces east toward the island centre.
        // ensureLobbyTrader uses the same offset, so the two must change together.
        BlockPos stand = center.offset(-3, 0, 0);
        level.setBlock(stand, ModBlocks.HUNTER_SHOP.defaultBlockState()
                .setValue(HunterShopBlock.FACING, Direction.EAST), 3);
        HunterShopTrader.ensureAt(level, stand);
        // Discards every item entity within 13 blocks horizontally and 12 vertically of the centre
        // block, so no loose items stay on or around the rebuilt island.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(13.0, 12.0, 13.0))
                .forEach(Entity::discard);
    }

    /**
     * Reapplies the shop trader at the stand position without rebuilding any blocks. The offset
     * (-3, 0, 0) must match the one used in buildLobby.
     */
    public static void ensureLobbyTrader(ServerLevel level, DungeonInstance d) {
        HunterShopTrader.ensureAt(level, d.lobbyPos.toBlockPos().offset(-3, 0, 0));
    }

    /** Theme-spezifischer Lobby-Look: Boden · Akzent · Riss-Variante · Kante ·
     * Halbplatte · Felsen · Felsen-hell · Säule · Pflanzen-Boden · Pflanze ·
     * Teppich · Wurzeln erlaubt. */
    record LobbyStyle(BlockState floor, BlockState floorAlt, BlockState floorCrack,
                      BlockState rim, BlockState slab, BlockState rock,
                      BlockState rockAlt, BlockState post, BlockState plantBase,
                      BlockState plant, BlockState carpet, boolean roots) {}

    /**
     * The switch expression has no default, so every theme value needs its own case. Only plant
     * and carpet may be null, and buildLobbyIsland checks both before placing them. Every other
     * field is written unchecked. roots true adds the hanging-root pass under the island.
     */
    static LobbyStyle lobbyStyle(DungeonTheme theme) {
        return switch (theme) {
            case DEEP_CAVE -> new LobbyStyle(
                    Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                    Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState(),
                    Blocks.DEEPSLATE.defaultBlockState(),
                    Blocks.TUFF.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.AZALEA.defaultBlockState(),
                    Blocks.MOSS_CARPET.defaultBlockState(), true);
            case ICE_WASTELAND -> new LobbyStyle(
                    Blocks.PACKED_ICE.defaultBlockState(),
                    Blocks.SNOW_BLOCK.defaultBlockState(),
                    Blocks.BLUE_ICE.defaultBlockState(),
                    Blocks.POLISHED_DIORITE.defaultBlockState(),
                    Blocks.POLISHED_DIORITE_SLAB.defaultBlockState(),
                    Blocks.PACKED_ICE.defaultBlockState(),
                    Blocks.STONE.defaultBlockState(),
                    Blocks.POLISHED_DIORITE.defaultBlockState(),
                    Blocks.SNOW_BLOCK.defaultBlockState(),
                    null, Blocks.SNOW.defaultBlockState(), false);
            case SAND_TEMPLE -> new LobbyStyle(
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.CHISELED_SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState(),
                    Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.TERRACOTTA.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.TERRACOTTA.defaultBlockState(),
                    Blocks.DEAD_BUSH.defaultBlockState(), null, false);
            case VOLCANIC_DEPTHS -> new LobbyStyle(
                    Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                    Blocks.BLACKSTONE.defaultBlockState(),
                    Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.POLISHED_BASALT.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState(),
                    Blocks.BASALT.defaultBlockState(),
                    Blocks.BLACKSTONE.defaultBlockState(),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    Blocks.CRIMSON_NYLIUM.defaultBlockState(),
                    Blocks.CRIMSON_ROOTS.defaultBlockState(), null, false);
            case OVERGROWN_RUIN -> new LobbyStyle(
                    Blocks.MOSSY_STONE_BRICKS.defaultBlockState(),
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.CRACKED_STONE_BRICKS.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                    Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState(),
                    Blocks.STONE.defaultBlockState(),
                    Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                    Blocks.MOSSY_STONE_BRICKS.defaultBlockState(),
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.FLOWERING_AZALEA.defaultBlockState(),
                    Blocks.MOSS_CARPET.defaultBlockState(), true);
            case ABYSSAL_VOID -> new LobbyStyle(
                    Blocks.DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(),
                    Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState(),
                    Blocks.DEEPSLATE.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    Blocks.SCULK.defaultBlockState(), null, null, false);
        };
    }

    /**
     * Runde Lobby-Insel in Theme-Optik: Boden mit Rand, Felsuntergrund der
     * nach unten kleiner wird, optionale Wurzeln, Spawnmauer, 12 Saeulen mit
     * Laternen, vier Eckpfeiler und Pflanzen-Akzente.
     */
    private static void buildLobbyIsland(ServerLevel level, BlockPos c,
                                         Random r, LobbyStyle s) {
        // 1) Begehbare Spielflaeche (Theme-Optik pro Block gemischt) + Rand
        for (int x = -LOBBY_RADIUS; x <= LOBBY_RADIUS; x++) {
            for (int z = -LOBBY_RADIUS; z <= LOBBY_RADIUS; z++) {
                // The distance from the centre column picks the ring. (0,0) is the socket, under
                // 2.5 is the inner circle, under 3.5 the lit ring, under 4.5 the inner rim, under
                // 8.5 the mixed floor, and up to 10.5 the outer rim. Cells beyond 10.5 are
                // skipped.
                double dist = Math.sqrt(x * x + z * z);
                if (dist > LOBBY_RADIUS + 0.5) continue;
                BlockState top;
                if (dist < 0.5) {
                    top = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(); // Sockel
                } else if (dist < 2.5) {
                    top = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();   // Innenkreis
                } else if (dist < 3.5) {
                    // In the 3.5 ring, cells on an axis or on an exact diagonal become froglight
                    // and the rest plain blackstone. (3,0) and (2,2) glow, while (3,1) at distance
                    // 3.16 does not.
                    boolean plain = x != 0 && z != 0 && Math.abs(x) != Math.abs(z);
                    top = plain ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                            : Blocks.OCHRE_FROGLIGHT.defaultBlockState();          // leuchtende Achsen
                } else if (dist < 4.5) {
                    top = s.rim();                                                 // Innenrand
                } else if (dist < LOBBY_RADIUS - 1.5) {
                    // Each mixed floor cell draws one roll. Below 18 gives the crack variant, 18
                    // to 29 the alternate block and the rest plain floor, which is about 18, 12
                    // and 70 percent.
                    int roll = r.nextInt(100);
                    top = roll < 18 ? s.floorCrack()
                            : (roll < 30 ? s.floorAlt() : s.floor());              // Riss/Akzent
                } else {
                    top = s.rim();                                                 // Insel-Kante
                }
                // Every top block sits at y-1, one below the lobby centre, so players stand at the
                // centre's own y.
                level.setBlock(c.offset(x, -1, z), top, 3);
                // Carpet goes only on the mixed floor band, with a 7 percent chance per cell. It
                // draws after the floor roll, so the whole block mix depends on keeping this order
                // of Random calls.
                if (s.carpet() != null && dist >= 4.5 && dist < LOBBY_RADIUS - 1.5
                        && r.nextInt(100) < 7) {
                    level.setBlock(c.offset(x, 0, z), s.carpet(), 3);
                }
            }
        }
        // 2) Felsuntergrund derselben Insel, nach unten kleiner
        for (int depth = 1; depth <= 5; depth++) {
            // Each rock layer shrinks by 1.8 blocks. Depth 1 reaches 8.2 and depth 5 only 1.0, so
            // the underside tapers to a point.
            double radius = LOBBY_RADIUS - depth * 1.8;
            for (int x = -LOBBY_RADIUS; x <= LOBBY_RADIUS; x++) {
                for (int z = -LOBBY_RADIUS; z <= LOBBY_RADIUS; z++) {
                    // Each column's distance is jittered by up to 0.7 either way, so the layer
                    // edges come out ragged instead of round.
                    double dist = Math.sqrt(x * x + z * z) + r.nextDouble() * 1.4 - 0.7;
                    if (dist > radius) continue;
                    // 65 percent of rock cells take the main rock and the rest the lighter
                    // variant.
                    BlockState rock = r.nextInt(100) < 65 ? s.rock() : s.rockAlt();
                    level.setBlock(c.offset(x, -1 - depth, z), rock, 3);
                }
            }
        }
        // 3) Haengende Wurzeln unter der Insel
        if (s.roots()) {
            for (int x = -LOBBY_RADIUS; x <= LOBBY_RADIUS; x++) {
                for (int z = -LOBBY_RADIUS; z <= LOBBY_RADIUS; z++) {
                    // Scans each column down from y-2 to y-6 and stops at the first air block that
                    // has a solid block above it. So at most one root hangs per column: under the
                    // rock edge, or directly under the floor where no rock lies below.
                    for (int y = -2; y >= -6; y--) {
                        BlockPos bp = c.offset(x, y, z);
                        if (level.getBlockState(bp).isAir()
                                && !level.getBlockState(bp.above()).isAir()) {
                            // The break runs whether or not the 22 percent roll places a root, so
                            // each column gets exactly one chance.
                            if (r.nextInt(100) < 22) {
                                level.setBlock(bp, Blocks.HANGING_ROOTS.defaultBlockState(), 3);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // 4) Randplatten und Spawnmauer aus Barrieren, 4 Bloecke hoch
        for (int x = -LOBBY_RADIUS - 1; x <= LOBBY_RADIUS + 1; x++) {
            for (int z = -LOBBY_RADIUS - 1; z <= LOBBY_RADIUS + 1; z++) {
                double dist = Math.sqrt(x * x + z * z);
                // Slabs ring the edge at y 0 wherever the distance is within half a block of the
                // radius. The loops reach one block beyond the radius so the wall ring fits inside
                // them.
                if (dist >= LOBBY_RADIUS - 0.5 && dist <= LOBBY_RADIUS + 0.5) {
                    level.setBlock(c.offset(x, 0, z), s.slab(), 3);
                }
                // Barrier columns from y 0 to 3 fill the band just outside the island, distance
                // above 10.5 up to 11.6, which keeps players from walking off.
                if (dist > LOBBY_RADIUS + 0.5 && dist <= LOBBY_RADIUS + 1.6) {
                    for (int y = 0; y <= 3; y++) {
                        level.setBlock(c.offset(x, y, z), Blocks.BARRIER.defaultBlockState(), 3);
                    }
                }
            }
        }
        // 5) 12 Saeulen am Rand mit Laternen
        for (int i = 0; i < 12; i++) {
            // Twelve posts sit every 30 degrees, shifted by 15 so none falls on an axis. For i 0
            // the cosine and sine give 9.66 and 2.59, rounded to (10, 3).
            double angle = Math.PI * 2 * i / 12 + Math.PI / 12;
            int px = (int) Math.round(Math.cos(angle) * LOBBY_RADIUS);
            int pz = (int) Math.round(Math.sin(angle) * LOBBY_RADIUS);
            BlockPos pillar = c.offset(px, 0, pz);
            // A post replaces any edge slab placed in step 4 at the same cell, and a lantern sits
            // on top of it.
            level.setBlock(pillar, s.post(), 3);
            level.setBlock(pillar.above(), Blocks.LANTERN.defaultBlockState(), 3);
        }
        // 6) Vier Eckpfeiler bei x=±6 z=±6 mit Lampe und Amethyst
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // The corner pillars at distance 8.49 stand on the mixed floor band. Each is a
                // chiseled base, three post blocks, then crying obsidian, the lamp and amethyst
                // reaching y+6.
                BlockPos b = c.offset(sx * 6, 0, sz * 6);
                level.setBlock(b, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 3);
                for (int y = 1; y <= 3; y++) {
                    level.setBlock(b.above(y), s.post(), 3);
                }
                level.setBlock(b.above(4), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
                level.setBlock(b.above(5), ModBlocks.GATE_FRAME_LAMP.defaultBlockState(), 3);
                level.setBlock(b.above(6), Blocks.AMETHYST_CLUSTER.defaultBlockState(), 3);
            }
        }
        // 7) Pflanzen-Akzente an 4 Stellen (Theme-Pflanze)
        int[][] spots = {{8, 0}, {-8, 0}, {0, 8}, {0, -8}};
        for (int[] sp : spots) {
            // The plant spots lie 8 blocks out on each axis, inside the mixed floor band. The
            // floor below is replaced with the plant base even when the theme has no plant.
            BlockPos p = c.offset(sp[0], 0, sp[1]);
            // Pflanzen-Unterlage
            level.setBlock(p.below(), s.plantBase(), 3);
            if (s.plant() != null) level.setBlock(p, s.plant(), 3);
        }
    }

    // === DUNGEON ===

    public static void buildArena(ServerLevel level, DungeonInstance d) {
        // Valley mode returns right after the valley build, so none of the room steps below run.
        if (SoloMiningConfig.INSTANCE.valleyMode) {
            buildValleyArena(level, d);
            return;
        }
        DungeonTheme theme = theme(d);
        // Rooms and corridors are rebuilt from the instance, so they match what the spawn, chest
        // and gate helpers compute later.
        List<RoomSpec> rooms = roomSpecs(d);
        List<CorridorConnection> corridors = corridorConnections(rooms);

        // Clears the bounding box of all rooms, plus margins, before any room block is placed.
        clearDungeonArea(level, rooms);

        for (int i = 0; i < rooms.size(); i++) {
            RoomSpec room = rooms.get(i);
            // The boss room is the last main room, not the last list entry, because side rooms
            // follow the main rooms in the list.
            boolean bossRoom = i == mainRoomCount(rooms) - 1;
            // Only index 0 is built as the start room, which gives it the 5 by 5 trim patch in its
            // floor.
            buildRoom(level, room, theme, bossRoom, i == 0);
        }

        for (CorridorConnection corridor : corridors) {
            // Corridors are built after the rooms, so their slices overwrite room walls where they
            // meet. The doors themselves are opened by the carving passes that follow.
            buildConnection(level, corridor.from, corridor.to, theme);
        }
        // Gates erst nach dem eigentlichen Korridorbau nochmals oeffnen, damit
        // Korridorwaende die Raumtueren nicht mehr ueberschreiben koennen.
        forceAllConnectionsOpen(level, rooms, corridors, theme);

        for (int i = 0; i < rooms.size(); i++) {
            // Each room is decorated with its own Random seeded by its index, so decoration is
            // repeatable per room.
            decorateRoom(level, d, rooms.get(i), i, i == mainRoomCount(rooms) - 1);
        }

        // Erzadern in den Raeumen (ausser Start- und Boss-Raum).
        addDungeonOreVeins(level, d, rooms);
        // Deko, Brocken und Erze duerfen Tueren nicht versperren. Daher nach der
        // finalen Befuellung jeden Verbinder noch einmal sicher ausschneiden.
        forceAllConnectionsOpen(level, rooms, corridors, theme);
        // Fills air holes in room floors and backing, then recuts every connection.
        sealDungeonShell(level, rooms, corridors, theme);
        // Carves each full route once more, centre to door, door to bend, bend to door and door to
        // centre, so the walk between centres stays open after sealing.
        forceCriticalRoutesOpen(level, rooms, corridors, theme);
        // Gold markers and traps come after all carving, so no carve pass erases them.
        addBranchRewardsAndTraps(level, d, rooms, corridors);
        // The boss door is closed with bars only when the config requires clearing mobs first.
        // setBossGate with false opens it again.
        if (SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared) {
            setBossGate(level, d, true);
        }

        // Rueckweg-Portal im Startraum.
        BlockPos boxExit = rooms.get(0).center.offset(0, 0, -5);
        // The exit portal stands 5 blocks north of the start room centre. Its 4 by 5 opening is
        // cleared first, so room walls or decoration cannot block it.
        clearBox(level, boxExit.offset(-1, 0, 0), boxExit.offset(2, 4, 0));
        PortalStructure.build(
                level,
                boxExit,
                Direction.Axis.X,
                ModBlocks.EXIT_PORTAL,
                null
        );
        // Platz fuer die Belohnungskiste freihalten.
        clearRewardChestSpace(level, d);
        // Marks the instance as built. The valley path sets the same flag when it finishes.
        d.roomsBuilt = true;
    }

    private static void buildValleyArena(ServerLevel level, DungeonInstance d) {
        // When ValleyTerrain.begin returns null, nothing is built and roomsBuilt stays unset.
        ValleyTerrain.Build build = beginValleyTerrain(d);
        if (build == null) return;
        // Talbau in einem Zug komplett durchlaufen.
        while (!build.step(level, Integer.MAX_VALUE)) {}
        ValleyTerrain.Valley valley = build.finish(level);
        // Zones are shaped before ores, so the slope search in addValleyOreVeins reads the shaped
        // terrain. Traps, portal and decoration follow.
        shapeValleyZones(level, d, valley);
        addValleyOres(level, d);
        addValleyTraps(level, d);
        placeValleyExitPortal(level, d);
        decorateValley(level, d, valley);
        d.roomsBuilt = true;
    }

    /**
     * Bundles everything the valley steps derive from the instance. Each valley helper rebuilds it
     * through valleyPlan, not from stored state.
     */
    private record ValleyPlan(
            DungeonTheme theme,
            List<RoomSpec> rooms,
            List<CorridorConnection> corridors,
            List<ValleyTerrain.Zone> zones,
            List<ValleyTerrain.Pass> passes,
            long seed,
            int baseY) {}

    /**
     * Derives the valley from the same room and corridor lists as the room dungeon. Each room
     * becomes a zone with the same centre and half sizes, and each corridor becomes two straight
     * passes.
     */
    private static ValleyPlan valleyPlan(DungeonInstance d) {
        DungeonTheme theme = theme(d);
        List<RoomSpec> rooms = roomSpecs(d);
        List<CorridorConnection> corridors = corridorConnections(rooms);
        // All rooms share the dungeon origin's Y, because roomAt offsets only x and z, so the
        // start room's Y serves as the base for every zone.
        int baseY = rooms.get(0).center.getY();

        List<ValleyTerrain.Zone> zones = new ArrayList<>();
        for (RoomSpec room : rooms) {
            zones.add(new ValleyTerrain.Zone(room.center.getX(), room.center.getZ(), room.halfX, room.halfZ));
        }
        // Half width of each pass. A configured width below 2 is raised to 2, so width 5 gives 2.5
        // and width 1 gives 1.0.
        double passHalf = Math.max(2, SoloMiningConfig.INSTANCE.valleyPassWidth) / 2.0;
        List<ValleyTerrain.Pass> passes = new ArrayList<>();
        for (CorridorConnection c : corridors) {
            BlockPos from = c.from.center;
            BlockPos to = c.to.center;
            // The first pass runs along the longer axis, x on a tie. From (0,0) to (60,56) it goes
            // to (60,0) and then to (60,56). Unlike routeBetween, the passes join the centres
            // directly, not the door points.
            BlockPos bend = Math.abs(to.getX() - from.getX()) >= Math.abs(to.getZ() - from.getZ())
                    ? new BlockPos(to.getX(), from.getY(), from.getZ())
                    : new BlockPos(from.getX(), from.getY(), to.getZ());
            passes.add(new ValleyTerrain.Pass(from.getX(), from.getZ(), bend.getX(), bend.getZ(), passHalf));
            passes.add(new ValleyTerrain.Pass(bend.getX(), bend.getZ(), to.getX(), to.getZ(), passHalf));
        }
        long seed = valleySeed(d);
        return new ValleyPlan(theme, rooms, corridors, zones, passes, seed, baseY);
    }

    static long valleySeed(DungeonInstance d) {
        // Combines both halves of the instance UUID with the theme ordinal, so the valley is fixed
        // per instance and theme. Every valley step takes this seed through ValleyPlan.
        return d.id.getMostSignificantBits() ^ d.id.getLeastSignificantBits()
                ^ theme(d).ordinal() * 7919L;
    }

    /** Startet den (pausierbaren) Talbau. Gibt {@code null} zurueck, wenn
     * ValleyTerrain keinen Bau liefert. */
    static ValleyTerrain.Build beginValleyTerrain(DungeonInstance d) {
        ValleyPlan plan = valleyPlan(d);
        ValleyTerrain.Build build = ValleyTerrain.begin(
                plan.theme(), plan.seed(), plan.zones(), plan.passes(), plan.baseY());
        // The lobby is passed to protect with 14 before the build is returned, so the protection
        // is in place before the first step call.
        if (build != null) {
            // Lobby-Bereich vor dem Talbau schuetzen.
            if (d.lobbyPos != null) build.protect(d.lobbyPos.toBlockPos(), 14);
            // Logs the zone, pass and column counts once per started build.
            SoloMiningMod.LOGGER.info("Solo Mining: Talbau für {} gestartet ({}, {} Zonen, {} Pässe, {} Spalten).",
                    d.id,
                    DungeonLayout.byName(d.layout).displayName,
                    plan.zones().size(),
                    plan.passes().size(),
                    build.totalArea());
        }
        return build;
    }

    /** Formt die Zonen im fertigen Tal. */
    static void shapeValleyZones(ServerLevel level, DungeonInstance d,
                                 ValleyTerrain.Valley valley) {
        // Does nothing when finish produced no valley. The boss index passed is the last main
        // room, and the start index is 0.
        if (valley == null) return;
        ValleyPlan plan = valleyPlan(d);
        ValleyZones.shape(level, plan.theme(), plan.seed(), valley,
                plan.zones(), plan.passes(), mainRoomCount(plan.rooms()) - 1, 0);
    }

    /** Erzadern an den Talhaengen. */
    static void addValleyOres(ServerLevel level, DungeonInstance d) {
        ValleyPlan plan = valleyPlan(d);
        // Ores follow the zones of every room, side rooms included, searched around the start
        // zone's height.
        addValleyOreVeins(level, d, plan.rooms(), plan.baseY());
    }

    /** Sichtbare oder versteckte Fallen im Tal, plus Boss-Gitter. */
    static void addValleyTraps(ServerLevel level, DungeonInstance d) {
        ValleyPlan plan = valleyPlan(d);
        // Hidden and visible traps exclude each other. Hidden mode skips the corridor traps here
        // and leaves them to DungeonTraps.plan.
        boolean hidden = SoloMiningConfig.INSTANCE.hiddenDungeonTraps;
        // Gold markers on side zones are still placed when traps are hidden. The call returns
        // before either only when advanced traps are disabled.
        addBranchRewardsAndTraps(level, d, plan.rooms(), plan.corridors(), !hidden);
        if (hidden && SoloMiningConfig.INSTANCE.enableAdvancedDungeonTraps) {
            DungeonTraps.plan(level, d);
        }
        // Same boss lock as the room dungeon, routed to the bar ring through setBossGate's valley
        // branch.
        if (SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared) {
            setBossGate(level, d, true);
        }
    }

    /** Baut das Ausgangsportal neben der Belohnungskiste. */
    public static void placeRewardExitPortal(ServerLevel level, DungeonInstance d) {
        // Im Valley-Modus auf die Oberflaeche setzen
        BlockPos base = onGround(level, rewardChestPos(d).offset(4, 0, 0));
        clearBox(level, base.offset(-1, 0, 0), base.offset(2, 4, 0));
        PortalStructure.build(level, base, Direction.Axis.X, ModBlocks.EXIT_PORTAL, null);
        // Passing no player plays the sound to every nearby player.
        level.playSound(null, base, SoundEvents.END_PORTAL_SPAWN,
                SoundSource.BLOCKS, 1f, 1.2f);
    }

    /** Ausgangsportal im Startbereich des Tals. */
    static void placeValleyExitPortal(ServerLevel level, DungeonInstance d) {
        ValleyPlan plan = valleyPlan(d);
        // The valley exit stands 5 blocks north of the start zone centre, placed one above the
        // surface there.
        BlockPos exit = onGround(level, plan.rooms().get(0).center.offset(0, 0, -5));
        clearBox(level, exit.offset(-1, 0, 0), exit.offset(2, 4, 0));
        PortalStructure.build(level, exit, Direction.Axis.X, ModBlocks.EXIT_PORTAL, null);
        // Also frees the reward chest space at the boss zone, so the chest can be placed later
        // without digging.
        clearRewardChestSpace(level, d);
    }

    /** Beginnt die pausierbare Flora des Tals. {@code null} wenn kein Tal
     * vorhanden ist. */
    static ValleyTerrain.Flora beginValleyFlora(DungeonInstance d, ValleyTerrain.Valley valley) {
        // Returns null when there is no valley, so callers must check before stepping the flora.
        if (valley == null) return null;
        ValleyPlan plan = valleyPlan(d);
        return ValleyTerrain.beginFlora(plan.theme(), plan.seed(), valley);
    }

    /** Dekoriert das Tal in einem Zug. */
    static void decorateValley(ServerLevel level, DungeonInstance d,
                               ValleyTerrain.Valley valley) {
        if (valley == null) return;
        ValleyPlan plan = valleyPlan(d);
        // Decorates the whole valley in one call. beginValleyFlora offers the same work in steps.
        ValleyTerrain.decorate(level, plan.theme(), plan.seed(), valley);
    }

    /** Erzadern an den Talhaengen rund um jede Zone, mehr bei hohem Rang. */
    private static void addValleyOreVeins(ServerLevel level, DungeonInstance d,
                                          List<RoomSpec> rooms, int baseY) {
        // Ore placement is skipped entirely when dungeon ore mining is disabled in the config.
        if (!SoloMiningConfig.INSTANCE.allowDungeonOreMining) return;
        DungeonTheme theme = theme(d);
        // A missing rank counts as score 0, which gives the smallest vein counts and only theme
        // ores.
        int rank = d.rank == null ? 0 : d.rank.score;
        // Uses the same seed expression as addDungeonOreVeins, so both modes draw the same
        // sequence for an instance.
        Random r = new Random(
                d.id.getMostSignificantBits() ^ 0xAE5L ^ theme.ordinal() * 97L);
        for (RoomSpec room : rooms) {
            // Two to four veins per zone, or two to five once the rank reaches A. Side zones are
            // included.
            int veins = 2 + r.nextInt(rank >= PortalRank.A.score ? 4 : 3);
            for (int v = 0; v < veins; v++) {
                double angle = r.nextDouble() * Math.PI * 2;
                double dx = Math.cos(angle), dz = Math.sin(angle);
                // Vom Zonenrand nach aussen bis zum ersten Hang suchen.
                int start = Math.max(room.halfX, room.halfZ);
                for (int step = 0; step < 40; step++) {
                    int x = room.center.getX() + (int) Math.round(dx * (start + step));
                    int z = room.center.getZ() + (int) Math.round(dz * (start + step));
                    int y = surfaceAt(level, x, z, baseY);
                    if (y < baseY + 3) continue;          // noch Talboden
                    // The vein centre is one below the surface block, so the ore lands inside the
                    // slope face.
                    placeValleyOreVein(level, new BlockPos(x, y - 1, z),
                            oreFor(theme, rank, r), r);
                    break;
                }
            }
        }
    }

    private static int surfaceAt(ServerLevel level, int x, int z, int baseY) {
        // Returns the first non-air Y, scanning from 60 above down to 6 below baseY. Any non-air
        // block counts, including bars and plants. A column that is air all the way returns baseY
        // itself.
        for (int y = baseY + 60; y >= baseY - 6; y--) {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) return y;
        }
        return baseY;
    }

    /** Eine Erzader: ersetzt festes Gestein in einem 3x3x3-Bereich. */
    private static void placeValleyOreVein(ServerLevel level, BlockPos c,
                                           BlockState ore, Random r) {
        // Makes 4 to 8 random picks in the 3 by 3 by 3 cube. Picks may repeat and air cells are
        // skipped, so a vein can end up with fewer ore blocks.
        int blocks = 4 + r.nextInt(5);
        for (int i = 0; i < blocks; i++) {
            BlockPos p = c.offset(r.nextInt(3) - 1, r.nextInt(3) - 1, r.nextInt(3) - 1);
            if (!level.getBlockState(p).isAir()) {
                level.setBlock(p, ore, 3);
            }
        }
    }

    // === KOORDINATEN-HELFER (von anderen Services genutzt) ===

    public static List<BlockPos> roomCenters(DungeonInstance d) {
        // The order follows roomSpecs: start room, main rooms up to the boss, then side rooms.
        List<BlockPos> result = new ArrayList<>();
        for (RoomSpec room : roomSpecs(d)) {
            result.add(room.center);
        }
        return result;
    }

    /**
     * Returns the centres of every room except the start room. The boss room is left out only
     * while bossRoomLockedUntilMobsCleared is on. Side rooms are included.
     */
    public static List<BlockPos> primaryMonsterSpawnRooms(DungeonInstance d) {
        List<BlockPos> result = new ArrayList<>();
        List<RoomSpec> rooms = roomSpecs(d);
        int bossRoom = mainRoomCount(rooms) - 1;
        for (int i = 1; i < rooms.size(); i++) {
            if (SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared && i == bossRoom) continue;
            result.add(rooms.get(i).center);
        }
        return result;
    }

    /** Spawnpunkte in allen Raeumen ausser dem Startraum (und dem gesperrten
     * Boss-Raum). */
    public static List<BlockPos> monsterSpawnRooms(DungeonInstance d) {
        // Adds four points 3 blocks out on each axis for the same rooms as the primary list, so
        // each eligible room yields five points.
        List<BlockPos> result = new ArrayList<>(primaryMonsterSpawnRooms(d));
        List<RoomSpec> rooms = roomSpecs(d);
        int bossRoom = mainRoomCount(rooms) - 1;
        for (int i = 1; i < rooms.size(); i++) {
            if (SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared && i == bossRoom) continue;
            RoomSpec room = rooms.get(i);
            // Zusaetzlich vier Punkte um die Raummitte.
            result.add(room.center.offset(3, 0, 0));
            result.add(room.center.offset(-3, 0, 0));
            result.add(room.center.offset(0, 0, 3));
            result.add(room.center.offset(0, 0, -3));
        }
        return result;
    }

    /** Raum-Spawnpunkte plus Punkte entlang der Korridore; der Korridor zum
     * gesperrten Boss-Raum bleibt aus. */
    public static List<BlockPos> monsterSpawnPoints(DungeonInstance d) {
        List<BlockPos> result = new ArrayList<>(monsterSpawnRooms(d));
        List<RoomSpec> rooms = roomSpecs(d);
        RoomSpec boss = rooms.get(mainRoomCount(rooms) - 1);
        for (CorridorConnection c : corridorConnections(rooms)) {
            // The reference comparison works because connections hold the same RoomSpec objects as
            // the list.
            if (SoloMiningConfig.INSTANCE.bossRoomLockedUntilMobsCleared && c.to == boss) continue;
            CorridorRoute route = routeBetween(c.from, c.to);
            // Adds points along both legs of the route between the two door points.
            addAxisSpawnPoints(result, route.start, route.bend);
            addAxisSpawnPoints(result, route.bend, route.end);
        }
        return result;
    }

    /** Boss-Raum-Center (wo der Boss spawnt). */
    public static BlockPos bossRoom(DungeonInstance d) {
        List<RoomSpec> rooms = roomSpecs(d);
        return rooms.get(mainRoomCount(rooms) - 1).center;
    }

    /** Raum vor dem Boss-Raum (Mini-Boss). */
    public static BlockPos miniBossRoom(DungeonInstance d) {
        List<RoomSpec> rooms = roomSpecs(d);
        int bossIndex = mainRoomCount(rooms) - 1;
        // The index is clamped to at least 1. With only two main rooms, the mini-boss room is the
        // boss room itself.
        int miniBossIndex = Math.max(1, bossIndex - 1);
        return rooms.get(miniBossIndex).center;
    }

    /** Belohnungskiste im Mini-Boss-Raum. */
    public static BlockPos miniBossRewardChestPos(DungeonInstance d) {
        // The chest sits 5 blocks east and 5 south of the mini-boss room centre.
        return miniBossRoom(d).offset(5, 0, 5);
    }

    /** Platz fuer die Mini-Boss-Belohnungskiste freiraeumen. */
    public static void clearMiniBossRewardChestSpace(ServerLevel level, DungeonInstance d) {
        clearRewardChestSpace(level, miniBossRewardChestPos(d));
    }

    /** Belohnungskiste 7 Bloecke suedlich der Boss-Raum-Mitte. */
    public static BlockPos rewardChestPos(DungeonInstance d) {
        // rewardChestPosForBossRoom uses the same offset, so the altar, chest space and chest stay
        // aligned only while both agree.
        return bossRoom(d).offset(0, 0, 7);
    }

    /** Platz fuer die Belohnungskiste freiraeumen. */
    public static void clearRewardChestSpace(ServerLevel level, DungeonInstance d) {
        clearRewardChestSpace(level, rewardChestPos(d));
    }

    public static DungeonTheme theme(DungeonInstance d) {
        // A null theme falls back to DEEP_CAVE. Every builder reads the theme through here, so all
        // parts pick the same fallback.
        return d.theme == null ? DungeonTheme.DEEP_CAVE : d.theme;
    }

    /**
     * The Random is seeded from the instance id and theme, and its draws, including those inside
     * DungeonModule.pick and layout.mainCells, happen in a fixed order. The same instance
     * therefore gets the same rooms while config and layout stay the same. Main rooms come first,
     * from start to boss, and side rooms follow.
     */
    private static List<RoomSpec> roomSpecs(DungeonInstance d) {
        DungeonTheme theme = theme(d);
        int rank = d.rank == null ? 0 : d.rank.score;
        Random random = new Random(d.id.getMostSignificantBits()
                ^ d.id.getLeastSignificantBits() ^ theme.ordinal() * 104729L);
        BlockPos origin = d.dungeonPos.toBlockPos();
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        int minRooms = Math.max(2, cfg.dungeonMinMainRooms);
        int maxRooms = Math.max(minRooms, cfg.dungeonMaxMainRooms);
        // The main room count grows by one per rank point, up to six over the minimum. It gains 2
        // at S_PLUS and 2 more at S_STAR, then is clamped into [minRooms, maxRooms]. With min 4,
        // max 10 and rank score 3 it is min(10, 7) = 7.
        int mainCount = Math.min(minRooms + 6, minRooms + Math.max(0, rank));
        if (rank >= PortalRank.S_PLUS.score) mainCount += 2;
        if (rank >= PortalRank.S_STAR.score) mainCount += 2;
        mainCount = Math.max(minRooms, Math.min(maxRooms, mainCount));

        List<RoomSpec> result = new ArrayList<>();
        Set<String> usedGrid = new HashSet<>();
        DungeonLayout layout = DungeonLayout.byName(d.layout);

        if (layout == DungeonLayout.LEGACY_ZIGZAG) {
            int gx = 0;
            int gz = 0;
            result.add(roomAt(origin, gx, gz, 0, rank, theme, false, false, -1, random));
            usedGrid.add(key(gx, gz));

            // Klassisches Zickzack-Layout; die Raumtypen kommen aus den Modulen.
            int[][] primaryPattern = {{0, 1}, {1, 0}, {0, 1}, {-1, 0}, {0, 1}, {1, 0}, {0, 1}, {-1, 0}, {0, 1}, {1, 0}, {0, 1}, {-1, 0}};
            for (int i = 1; i < mainCount; i++) {
                int[] step = primaryPattern[(i - 1) % primaryPattern.length];
                int tries = 0;
                while (true) {
                    gx += step[0];
                    gz += step[1];
                    tries++;
                    // Bei belegter Zelle jeden zweiten Versuch seitlich ausweichen.
                    if (usedGrid.contains(key(gx, gz)) && tries % 2 == 0) {
                        gx += random.nextBoolean() ? 1 : -1;
                    }
                    if (!usedGrid.contains(key(gx, gz)) || tries >= 8) {
                        break;
                    }
                }
                usedGrid.add(key(gx, gz));
                result.add(roomAt(origin, gx, gz, i, rank, theme, false, i == mainCount - 1, -1, random));
            }
        } else {
            // Andere Layouts liefern die Hauptraum-Zellen selbst.
            List<int[]> mainGrid = layout.mainCells(mainCount, maxLayoutGridX(), minLayoutGridZ(), maxLayoutGridZ(), random);
            for (int i = 0; i < mainGrid.size(); i++) {
                int[] cell = mainGrid.get(i);
                usedGrid.add(key(cell[0], cell[1]));
                result.add(roomAt(origin, cell[0], cell[1], i, rank, theme, false, i == mainGrid.size() - 1, -1, random));
            }
            // mainCount becomes the number of cells the layout returned, which may differ from the
            // requested count.
            mainCount = result.size();
        }

        // The branch target is the configured base plus half the rank score, plus 2 at S_PLUS. For
        // example, base 2 and rank score 5 give 4 attempts.
        int branchTarget = Math.max(0, cfg.dungeonBranchRoomsBase) + Math.max(0, rank / 2);
        if (rank >= PortalRank.S_PLUS.score) branchTarget += 2;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Branches need at least three main rooms. The anchor is drawn from indices 1 to
        // mainCount-2, so it is never the start or the boss room.
        for (int b = 0; b < branchTarget && mainCount > 2; b++) {
            int anchor = 1 + random.nextInt(Math.max(1, mainCount - 2));
            RoomSpec anchorRoom = result.get(anchor);
            int[] grid = gridFor(origin, anchorRoom.center);
            // Tries the four neighbour cells starting from a random one and takes the first free
            // cell inside the strip. If all are blocked, the attempt adds no room, so there can be
            // fewer side rooms than the target.
            int start = random.nextInt(dirs.length);
            for (int i = 0; i < dirs.length; i++) {
                int[] dir = dirs[(start + i) % dirs.length];
                int nx = grid[0] + dir[0];
                int nz = grid[1] + dir[1];
                if (!withinInstanceStrip(nx, nz) || usedGrid.contains(key(nx, nz))) continue;
                usedGrid.add(key(nx, nz));
                // The side room's index is its list position, and the anchor index is kept so
                // corridorConnections can link it back.
                result.add(roomAt(origin, nx, nz, result.size(), rank, theme, true, false, anchor, random));
                break;
            }
        }
        return result;
    }

    // Seitliche Gridbreite ist durch die halbe Instanzbreite begrenzt (hoechstens 3).
    private static int maxLayoutGridX() {
        // Takes half the instance spacing (at least 128), subtracts the reserve, divides by the x
        // spacing and caps the result between 1 and 3. With spacing 512 and valleyMargin 12 it is
        // (256 - 35) / 60 = 3.
        int safeHalfWidth = Math.max(128, SoloMiningConfig.INSTANCE.instanceSpacing / 2);
        return Math.max(1, Math.min(3, (safeHalfWidth - layoutReserve()) / ROOM_SPACING_X));
    }

    private static int maxLayoutGridZ() {
        // With the same reserve of 35 the limit is (1024 - 35) / 56 = 17, and never below 4.
        return Math.max(4, (1024 - layoutReserve()) / ROOM_SPACING_Z);
    }

    private static int minLayoutGridZ() {
        // With a reserve of 35, cells may reach back to -(256 - 35) / 56 = -3 on z.
        return -Math.max(0, (256 - layoutReserve()) / ROOM_SPACING_Z);
    }

    private static int layoutReserve() {
        // The reserve is the largest room half size plus a margin of at least 12, so 35 for a
        // margin of 12 or less.
        return MAX_ROOM_HALF + Math.max(12, SoloMiningConfig.INSTANCE.valleyMargin);
    }

    private static boolean withinInstanceStrip(int gx, int gz) {
        // Only branch rooms are checked here. Layout cells are bounded by the limits passed to
        // mainCells.
        return Math.abs(gx) <= maxLayoutGridX()
                && gz >= minLayoutGridZ()
                && gz <= maxLayoutGridZ();
    }

    private static RoomSpec roomAt(BlockPos origin, int gx, int gz, int index, int rank,
                                   DungeonTheme theme, boolean sideRoom,
                                   boolean bossRoom, int anchorIndex, Random random) {
        BlockPos center = origin.offset(gx * ROOM_SPACING_X, 0, gz * ROOM_SPACING_Z);
        // The boss flag wins first. Index 0 of a main room is START. Side rooms draw TREASURE one
        // time in four and BRANCH otherwise, and other main rooms are COMBAT. The extra draw
        // happens only for side rooms.
        DungeonModuleType type = bossRoom
                ? DungeonModuleType.BOSS
                : index == 0 && !sideRoom ? DungeonModuleType.START
                : sideRoom && random.nextInt(4) == 0 ? DungeonModuleType.TREASURE
                : sideRoom ? DungeonModuleType.BRANCH
                : DungeonModuleType.COMBAT;
        // Room size and height come from the picked module. It uses the shared layout Random, so
        // these draws are part of the layout sequence.
        DungeonModule module = DungeonModule.pick(theme, type, rank, random);
        int halfX = module.halfX();
        int halfZ = module.halfZ();
        int height = module.height(random);
        // Rooms at S_PLUS rank get one extra block of height on top of the module's value.
        if (rank >= PortalRank.S_PLUS.score) height++;
        return new RoomSpec(center, halfX, halfZ, height, sideRoom, anchorIndex, module.id(), type);
    }

    private static int[] gridFor(BlockPos origin, BlockPos center) {
        // Reverses roomAt's offsets. A centre 120 east and 56 south of the origin gives 120 / 60
        // and 56 / 56, so the cell is (2, 1).
        int gx = Math.round((center.getX() - origin.getX()) / (float) ROOM_SPACING_X);
        int gz = Math.round((center.getZ() - origin.getZ()) / (float) ROOM_SPACING_Z);
        return new int[]{gx, gz};
    }

    private static String key(int gx, int gz) {
        // String key for the set of used grid cells. Both coordinates are joined, so negative
        // cells stay distinct.
        return gx + ":" + gz;
    }

    private static void clearDungeonArea(ServerLevel level, List<RoomSpec> rooms) {
        Bounds b = boundsFor(rooms);
        // The bounds already add 12 around each room, and 12 more are added here, so 24 blocks
        // beyond each half size are cleared. The height runs from 8 below to 18 above the start
        // room Y.
        clearBox(
                level,
                new BlockPos(b.minX - 12, rooms.get(0).center.getY() - 8, b.minZ - 12),
                new BlockPos(b.maxX + 12, rooms.get(0).center.getY() + 18, b.maxZ + 12)
        );
    }

    private static Bounds boundsFor(List<RoomSpec> rooms) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (RoomSpec room : rooms) {
            // Each edge takes the room's half size plus 12, so corridors leaving a room stay
            // inside the cleared area near it.
            minX = Math.min(minX, room.center.getX() - room.halfX - 12);
            minZ = Math.min(minZ, room.center.getZ() - room.halfZ - 12);
            maxX = Math.max(maxX, room.center.getX() + room.halfX + 12);
            maxZ = Math.max(maxZ, room.center.getZ() + room.halfZ + 12);
        }
        return new Bounds(minX, minZ, maxX, maxZ);
    }

    // === RAUM BAUEN ===

    private static void buildRoom(ServerLevel level, RoomSpec room, DungeonTheme theme,
                                  boolean bossRoom, boolean startRoom) {
        // The box spans the half sizes plus SHELL. Layers y -2 and height+1 are backing, y -1 is
        // the patterned floor, y height the patterned ceiling, and the two outer rings are wall.
        // For halfX 10, x runs from -12 to 12, with wall at 11 and 12 either way.
        int minX = -room.halfX - SHELL;
        int maxX = room.halfX + SHELL;
        int minZ = -room.halfZ - SHELL;
        int maxZ = room.halfZ + SHELL;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = -SHELL; y <= room.height + SHELL - 1; y++) {
                    boolean isFloor = y < 0;
                    boolean isCeiling = y >= room.height;
                    boolean isWall = x < -room.halfX || x > room.halfX
                            || z < -room.halfZ || z > room.halfZ;
                    BlockState block;
                    if (isFloor) {
                        block = y == -1 ? floorFor(theme, x, z, startRoom) : backingFor(theme);
                    } else if (isCeiling) {
                        block = y == room.height ? ceilingFor(theme, x, z) : backingFor(theme);
                    } else {
                        block = isWall ? wallFor(theme, x, z, y) : AIR;
                    }
                    level.setBlock(room.center.offset(x, y, z), block, 3);
                }
            }
        }
        // Innenraum nochmals leeren.
        clearInterior(level, room.center, room.halfX - 1, room.halfZ - 1,
                Math.max(WALK_HEIGHT, room.height - 1));

        if (bossRoom) {
            // Altar-Plattform unter der Belohnungskiste.
            BlockPos altar = rewardChestPosForBossRoom(room.center);
            fill(
                    level,
                    altar.offset(-3, -1, -3),
                    altar.offset(3, -1, 3),
                    theme.trim
            );
            // Platz ueber der Kiste freiraeumen.
            clearRewardChestSpace(level, altar);
        }
    }

    private static void clearInterior(ServerLevel level, BlockPos center, int halfX, int halfZ, int height) {
        // Writes air unconditionally, so any block inside the box is removed.
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                for (int y = 0; y < height; y++) {
                    level.setBlock(center.offset(x, y, z), AIR, 3);
                }
            }
        }
    }

    // === KORRIDORE ===

    private static void buildConnection(ServerLevel level, RoomSpec from, RoomSpec to, DungeonTheme theme) {
        // Builds two straight legs and a junction box at the bend, then carves a four-wide walk
        // lane along both legs. The carving replaces wall blocks that one leg's slices laid across
        // the other leg's path.
        CorridorRoute route = routeBetween(from, to);
        buildCorridorAxis(level, route.start, route.bend, theme);
        buildCorridorAxis(level, route.bend, route.end, theme);
        buildJunction(level, route.bend, theme);
        carveRoute(level, route.start, route.bend, theme);
        carveRoute(level, route.bend, route.end, theme);
    }

    private static void buildCorridorAxis(ServerLevel level, BlockPos from, BlockPos to, DungeonTheme theme) {
        // A zero-length leg is skipped. This happens when the bend equals the end, as with two
        // rooms side by side on one axis.
        if (from.equals(to)) return;
        // Legs are always straight, because the bend shares one coordinate with each end. Only the
        // varying coordinate is walked.
        boolean xAxis = from.getX() != to.getX();
        int from0 = xAxis ? Math.min(from.getX(), to.getX()) : Math.min(from.getZ(), to.getZ());
        int to0 = xAxis ? Math.max(from.getX(), to.getX()) : Math.max(from.getZ(), to.getZ());
        for (int v = from0; v <= to0; v++) {
            BlockPos c = xAxis ? new BlockPos(v, from.getY(), from.getZ()) : new BlockPos(from.getX(), from.getY(), v);
            buildCorridorSlice(level, c, xAxis, theme);
        }
    }

    private static void buildCorridorSlice(ServerLevel level, BlockPos c, boolean xAxis, DungeonTheme theme) {
        // Korridor-Querschnitt: Boden bei y=-1, Backing y=-2, Luft y=0..4,
        // Decke y=5..6, Waende aussen.
        for (int t = -SHELL - 2; t <= SHELL + 1; t++) {
            for (int y = -SHELL; y <= WALK_HEIGHT + 1; y++) {
                boolean isFloor = y < 0;
                boolean isCeiling = y >= WALK_HEIGHT;
                // Across the axis, t runs from -4 to 3. Air fills -2 to 1, four blocks wide, and
                // walls are two thick at -4, -3 and at 2, 3. This matches the lanes that
                // carveRoute and openRoomDoor cut.
                boolean isWall = t < -SHELL || t > SHELL - 1;
                BlockState block = isFloor
                        ? (y == -1 ? corridorFloorFor(theme, c, t) : backingFor(theme))
                        : (isCeiling ? backingFor(theme) : (isWall ? theme.wall : AIR));
                BlockPos target = xAxis ? c.offset(0, y, t) : c.offset(t, y, 0);
                level.setBlock(target, block, 3);
            }
        }
    }

    private static void buildJunction(ServerLevel level, BlockPos c, DungeonTheme theme) {
        // An 8 by 8 box with the same profile as a corridor slice in both directions, so legs
        // meeting at the bend open into one another.
        for (int x = -SHELL - 2; x <= SHELL + 1; x++) {
            for (int z = -SHELL - 2; z <= SHELL + 1; z++) {
                for (int y = -SHELL; y <= WALK_HEIGHT + 1; y++) {
                    boolean isFloor = y < 0;
                    boolean isCeiling = y >= WALK_HEIGHT;
                    boolean isWall = x < -SHELL || x > SHELL - 1 || z < -SHELL || z > SHELL - 1;
                    // x + z is passed as the lane offset, so the accent stripes continue through
                    // the junction.
                    BlockState block = isFloor
                            ? (y == -1 ? corridorFloorFor(theme, c, x + z) : backingFor(theme))
                            : (isCeiling ? backingFor(theme) : (isWall ? theme.wall : AIR));
                    level.setBlock(c.offset(x, y, z), block, 3);
                }
            }
        }
        // Licht in der Decke, damit die Junction nicht im Dunkeln ist.
        level.setBlock(c.offset(0, WALK_HEIGHT, 0), theme.light, 3);
    }

    /**
     * Cuts only the four walkable lanes, -2 to 1 across the axis, and leaves the corridor walls
     * alone.
     */
    private static void carveRoute(ServerLevel level, BlockPos from, BlockPos to, DungeonTheme theme) {
        if (from.equals(to)) return;
        boolean xAxis = from.getX() != to.getX();
        int start = xAxis ? Math.min(from.getX(), to.getX()) : Math.min(from.getZ(), to.getZ());
        int end = xAxis ? Math.max(from.getX(), to.getX()) : Math.max(from.getZ(), to.getZ());
        for (int v = start; v <= end; v++) {
            BlockPos c = xAxis ? new BlockPos(v, from.getY(), from.getZ()) : new BlockPos(from.getX(), from.getY(), v);
            for (int t = WALK_MIN; t <= WALK_MAX; t++) {
                BlockPos lane = xAxis ? c.offset(0, 0, t) : c.offset(t, 0, 0);
                carveWalkableColumn(level, lane, theme);
            }
        }
    }

    /** Begehbare Saeule: Backing, Boden und 5 Bloecke Luft darueber. */
    private static void carveWalkableColumn(ServerLevel level, BlockPos lane, DungeonTheme theme) {
        // Overwrites whatever is there, so it cuts through room walls, decoration and ore alike,
        // and always leaves a floor to stand on.
        level.setBlock(lane.offset(0, -2, 0), backingFor(theme), 3);
        level.setBlock(lane.offset(0, -1, 0), theme.floor, 3);
        for (int y = 0; y < WALK_HEIGHT; y++) {
            level.setBlock(lane.offset(0, y, 0), AIR, 3);
        }
    }

    /** Verbindungen freischneiden, damit Deko/Loot sie nicht versperrt. */
    private static void forceAllConnectionsOpen(ServerLevel level, List<RoomSpec> rooms,
                                                List<CorridorConnection> corridors,
                                                DungeonTheme theme) {
        for (CorridorConnection corridor : corridors) {
            CorridorRoute route = routeBetween(corridor.from, corridor.to);
            carveRoute(level, route.start, route.bend, theme);
            carveRoute(level, route.bend, route.end, theme);
            // Opens a door on each end room, facing the other room along the dominant axis.
            openRoomDoor(level, corridor.from, directionFrom(corridor.from.center, corridor.to.center), theme);
            openRoomDoor(level, corridor.to, directionFrom(corridor.to.center, corridor.from.center), theme);

            // Weg von der Raummitte zum Korridor und zurueck.
            carveRoute(level, corridor.from.center, route.start, theme);
            carveRoute(level, route.end, corridor.to.center, theme);
        }
    }

    private static void forceCriticalRoutesOpen(ServerLevel level, List<RoomSpec> rooms,
                                                List<CorridorConnection> corridors,
                                                DungeonTheme theme) {
        for (CorridorConnection corridor : corridors) {
            CorridorRoute route = routeBetween(corridor.from, corridor.to);
            carveRoute(level, corridor.from.center, route.start, theme);
            carveRoute(level, route.start, route.bend, theme);
            carveRoute(level, route.bend, route.end, theme);
            carveRoute(level, route.end, corridor.to.center, theme);
        }
    }

    private static void openRoomDoor(ServerLevel level, RoomSpec room, DirectionData dir, DungeonTheme theme) {
        // A zero direction happens only when both centres coincide. Then no wall needs opening.
        if (dir.isZero()) return;
        if (dir.dx != 0) {
            // Cuts from SHELL inside the wall line outward and stops before wallX + 5 times dx.
            // For dx 1 and halfX 10 that is x 8 to 14, through the two-block wall and past the
            // door point at 13.
            int wallX = dir.dx * room.halfX;
            for (int x = wallX - dir.dx * SHELL; x != wallX + dir.dx * (SHELL + SHELL + 1); x += dir.dx) {
                for (int z = WALK_MIN; z <= WALK_MAX; z++) {
                    carveWalkableColumn(level, room.center.offset(x, 0, z), theme);
                }
            }
        } else {
            int wallZ = dir.dz * room.halfZ;
            for (int z = wallZ - dir.dz * SHELL; z != wallZ + dir.dz * (SHELL + SHELL + 1); z += dir.dz) {
                for (int x = WALK_MIN; x <= WALK_MAX; x++) {
                    carveWalkableColumn(level, room.center.offset(x, 0, z), theme);
                }
            }
        }
    }

    private static void sealDungeonShell(ServerLevel level, List<RoomSpec> rooms,
                                         List<CorridorConnection> corridors,
                                         DungeonTheme theme) {
        for (RoomSpec room : rooms) {
            // Fills air in the floor and backing layers one block inside the walls, repairing
            // holes left by decoration or terrain. Cells that are not air stay as they are.
            for (int x = -room.halfX + 1; x <= room.halfX - 1; x++) {
                for (int z = -room.halfZ + 1; z <= room.halfZ - 1; z++) {
                    BlockPos floor = room.center.offset(x, 0, z);
                    if (level.getBlockState(floor.offset(0, -1, 0)).isAir()) {
                        level.setBlock(floor.offset(0, -1, 0), theme.floor, 3);
                    }
                    if (level.getBlockState(floor.offset(0, -2, 0)).isAir()) {
                        level.setBlock(floor.offset(0, -2, 0), backingFor(theme), 3);
                    }
                }
            }
        }
        // After sealing, every connection is recut so the doorways stay open.
        forceAllConnectionsOpen(level, rooms, corridors, theme);
    }

    // === RAUM-DEKORATION ===

    private static void decorateRoom(ServerLevel level, DungeonInstance d, RoomSpec room,
                                     int index, boolean isBossRoom) {
        DungeonTheme theme = theme(d);
        // The seed mixes the instance id, room index and theme, so each room has its own
        // repeatable decoration.
        Random random = new Random(d.id.getMostSignificantBits() ^ (index * 1597L) ^ (theme.ordinal() * 8191L));
        // Licht in der Raummitte unter der Decke.
        level.setBlock(room.center.offset(0, room.height - 1, 0), theme.light, 3);

        // Theme-spezifische Deko.
        switch (theme.decor) {
            case ROCK -> decorateCave(level, room, theme, random, isBossRoom);
            case ICE -> decorateIceCavern(level, room, theme, random, isBossRoom);
            case RUIN -> decorateSandTemple(level, room, theme, random, isBossRoom);
            default -> {}
        }
        // Natuerliche Gelaendeformen im Raum.
        RoomTerrain.apply(level, room, theme, random, isBossRoom);
        addModuleIdentityDetails(level, room, random, theme, isBossRoom);
        // Kampfbereich in der Raummitte freiraeumen.
        int coreRadius = isBossRoom ? 7 : 5;
        // Carved after all decoration and terrain, so the central disc is always walkable whatever
        // was placed there.
        clearCoreCombatArea(level, room, theme, coreRadius);
        if (isBossRoom) {
            clearRewardChestSpace(level, rewardChestPosForBossRoom(room.center));
        }
    }

    private static void decorateCave(ServerLevel level, RoomSpec room, DungeonTheme theme,
                                     Random random, boolean bossRoom) {
        // Felsbrocken und Stalaktiten am Raumrand.
        int blotches = bossRoom ? 48 : 28;
        for (int i = 0; i < blotches; i++) {
            // Each feature starts at a point near a wall. Points in the padded door lanes or the
            // centre square are dropped, not retried, so fewer features than the count may appear.
            BlockPos baseSpot = randomEdgeRoomPoint(room, random, bossRoom ? 6 : 6);
            if (isConnectorLane(room, baseSpot, 5)) continue;
            int height = 1 + random.nextInt(bossRoom ? 5 : 4);
            BlockState rock = caveRock(theme, random);
            // Three features in four become stalagmites: a single column, or with radius 1 a
            // plus-shaped stack. They fill only air outside the lanes.
            if (random.nextInt(4) != 0) {
                int radius = random.nextBoolean() ? 0 : 1;
                for (int y = 0; y < height; y++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            if (Math.abs(dx) + Math.abs(dz) > radius) continue;
                            BlockPos p = baseSpot.offset(dx, y, dz);
                            if (!isConnectorLane(room, p, 5) && level.getBlockState(p).isAir()) {
                                level.setBlock(p, rock, 3);
                            }
                        }
                    }
                }
            } else {
                // The rest hang from max(WALK_HEIGHT, height-2) downward and stop before y 5, so
                // the walking height stays free. A room of height 9 gets blocks at 7, 6 and 5 at
                // most.
                int top = Math.max(WALK_HEIGHT, room.height - 2);
                for (int y = 0; y < height && top - y >= WALK_HEIGHT; y++) {
                    level.setBlock(baseSpot.offset(0, top - y, 0), rock, 3);
                }
            }
        }

        // Felsvorspruenge an den Waenden; die Raummitte bleibt frei.
        int alcoves = bossRoom ? 18 : 10;
        for (int a = 0; a < alcoves; a++) {
            boolean xWall = random.nextBoolean();
            int side = random.nextBoolean() ? 1 : -1;
            // Along the wall the offset stays at least 5 inside the corners: for halfX 12 it
            // ranges from -7 to 6. The shelf grows 1 to 3 blocks inward, spreads 2 to 4 blocks
            // each way and stands 2 to height-3 tall.
            int alongX = xWall ? side * (room.halfX - 1) : random.nextInt(Math.max(1, room.halfX * 2 - 10)) - room.halfX + 5;
            int alongZ = xWall ? random.nextInt(Math.max(1, room.halfZ * 2 - 10)) - room.halfZ + 5 : side * (room.halfZ - 1);
            int dirX = xWall ? -side : 0;
            int dirZ = xWall ? 0 : -side;
            int depth = 1 + random.nextInt(3);
            int lateral = 2 + random.nextInt(3);
            int height = 2 + random.nextInt(Math.max(1, room.height - 4));
            for (int d = 0; d < depth; d++) {
                for (int l = -lateral; l <= lateral; l++) {
                    for (int y = 0; y < height; y++) {
                        int tx = alongX + dirX * d + (xWall ? 0 : l);
                        int tz = alongZ + dirZ * d + (xWall ? l : 0);
                        BlockPos p = room.center.offset(tx, y, tz);
                        if (isConnectorLane(room, p, 5)) continue;
                        if (Math.abs(p.getX() - room.center.getX()) <= 5 && Math.abs(p.getZ() - room.center.getZ()) <= 5) continue;
                        // One air cell in five stays empty, which gives the shelves a broken face.
                        if (level.getBlockState(p).isAir() && random.nextInt(5) != 0) {
                            level.setBlock(p, caveRock(theme, random), 3);
                        }
                    }
                }
            }
        }
    }

    private static void decorateIceCavern(ServerLevel level, RoomSpec room, DungeonTheme theme,
                                          Random random, boolean bossRoom) {
        // Stalagmiten und Stalaktiten am Raumrand.
        int features = bossRoom ? 34 : 18;
        for (int i = 0; i < features; i++) {
            BlockPos base = randomEdgeRoomPoint(room, random, bossRoom ? 6 : 6);
            // A base that is not air is skipped, so features never replace earlier blocks at floor
            // level.
            if (!level.getBlockState(base).isAir()) continue;
            int h = 1 + random.nextInt(bossRoom ? 4 : 3);
            BlockState ice = random.nextBoolean() ? theme.floor : theme.palette().wallAccent();
            // Three in four grow up from the floor, and the rest hang down from height-2. Doors
            // and the centre are cut free afterwards by decorateRoom and buildArena.
            if (random.nextInt(4) != 0) {
                for (int y = 0; y < h; y++) {
                    level.setBlock(base.offset(0, y, 0), ice, 3);
                }
                if (random.nextBoolean()) {
                    // Half the stalagmites get a trim block one east of their base.
                    level.setBlock(base.offset(1, 0, 0), theme.trim, 3);
                }
            } else {
                for (int y = 0; y < h; y++) {
                    level.setBlock(base.offset(0, room.height - 2 - y, 0), ice, 3);
                }
            }
        }
    }

    private static void decorateSandTemple(ServerLevel level, RoomSpec room, DungeonTheme theme,
                                           Random random, boolean bossRoom) {
        // Kurze Saeulenstuempfe am Raumrand.
        int ruins = bossRoom ? 18 : 9;
        for (int i = 0; i < ruins; i++) {
            BlockPos base = randomEdgeRoomPoint(room, random, bossRoom ? 5 : 5);
            // A base that is not air is skipped. The stubs are 1 to 3 blocks tall, or 1 to 4 in
            // boss rooms.
            if (!level.getBlockState(base).isAir()) continue;
            int h = 1 + random.nextInt(bossRoom ? 4 : 3);
            BlockState block = random.nextBoolean() ? theme.trim : theme.accent;
            for (int y = 0; y < h; y++) {
                level.setBlock(base.offset(0, y, 0), block, 3);
            }
        }
    }

    private static void addModuleIdentityDetails(ServerLevel level, RoomSpec room, Random random,
                                                 DungeonTheme theme, boolean bossRoom) {
        // Akzent-Leisten im Boden entlang der Waende; Boss-Raeume bekommen mehr davon.
        int ledges = bossRoom ? 6 : 3 + random.nextInt(3);
        for (int i = 0; i < ledges; i++) {
            boolean xWall = random.nextBoolean();
            int side = random.nextBoolean() ? 1 : -1;
            int alongX = xWall ? side * (room.halfX - 1) : random.nextInt(Math.max(1, room.halfX * 2 - 10)) - room.halfX + 5;
            int alongZ = xWall ? random.nextInt(Math.max(1, room.halfZ * 2 - 10)) - room.halfZ + 5 : side * (room.halfZ - 1);
            int length = 3 + random.nextInt(4);
            for (int j = 0; j < length; j++) {
                int ox = xWall ? 0 : j * side;
                int oz = xWall ? j * side : 0;
                BlockPos p = room.center.offset(alongX + ox, 0, alongZ + oz);
                // Ledge cells within 4 of the centre are skipped, matching the centre square kept
                // free elsewhere.
                if (Math.abs(p.getX() - room.center.getX()) <= 4 && Math.abs(p.getZ() - room.center.getZ()) <= 4) continue;
                // The trim replaces the floor block itself, and half the cells also get an accent
                // block standing on it.
                level.setBlock(p.offset(0, -1, 0), theme.trim, 3);
                if (random.nextBoolean()) level.setBlock(p, theme.accent, 3);
            }
        }

        // Gelegentlich ein kurzer Balken unter der Decke an einer Seitenwand.
        if (random.nextInt(3) != 0) return;
        int y = Math.max(WALK_HEIGHT, room.height - 2);
        int side = random.nextBoolean() ? -1 : 1;
        int length = 3 + random.nextInt(4);
        int baseZ = random.nextInt(Math.max(1, room.halfZ * 2 - 8)) - room.halfZ + 4;
        for (int i = 0; i < length; i++) {
            int z = baseZ + i;
            if (Math.abs(z) > room.halfZ - 3) continue;
            // Computed as an absolute x and turned back into an offset below, so the beam offset
            // is side times (halfX - 4).
            int x = room.center.getX() + side * (room.halfX - 4);
            level.setBlock(room.center.offset(x - room.center.getX(), y, z), theme.trim, 3);
        }
    }

    private static void clearCoreCombatArea(ServerLevel level, RoomSpec room, DungeonTheme theme, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Only columns with x² + z² up to radius² are carved, giving a round disc instead
                // of a square.
                if (x * x + z * z <= radius * radius) {
                    BlockPos base = room.center.offset(x, 0, z);
                    carveWalkableColumn(level, base, theme);
                }
            }
        }
    }

    private static BlockState caveRock(DungeonTheme theme, Random random) {
        // One roll in five each gives wall accent, terrain rock or trim, and two in five give
        // backing.
        int roll = random.nextInt(5);
        if (roll == 0) return theme.palette().wallAccent();
        if (roll == 1) return theme.terrain().rock();
        if (roll == 2) return theme.trim;
        return theme.palette().backing();
    }

    // Tuer-Achsen und Raummitte, die von Deko frei bleiben sollen.
    static boolean isConnectorLane(RoomSpec room, BlockPos pos, int padding) {
        int dx = pos.getX() - room.center.getX();
        int dz = pos.getZ() - room.center.getZ();
        // Door lanes span -2 to 1 across, like the corridors, widened by the padding, and reach
        // from the wall inward by the padding. With padding 5 and halfZ 12, the lane is dx from -7
        // to 6 where dz is at least 7 either way. The 4-block centre square always counts.
        boolean northSouth = dx >= WALK_MIN - padding && dx <= WALK_MAX + padding && Math.abs(dz) >= (room.halfZ - padding);
        boolean eastWest = dz >= WALK_MIN - padding && dz <= WALK_MAX + padding && Math.abs(dx) >= (room.halfX - padding);
        boolean centerLane = Math.abs(dx) <= 4 && Math.abs(dz) <= 4;
        return northSouth || eastWest || centerLane;
    }

    private static BlockPos randomRoomPoint(RoomSpec room, Random random, int centerFree) {
        for (int tries = 0; tries < 20; tries++) {
            // Points range from -half+2 to half-3 on each axis, so both half sizes must be at
            // least 3 for the bounds passed to nextInt to stay positive.
            int x = random.nextInt((room.halfX * 2) - 4) - room.halfX + 2;
            int z = random.nextInt((room.halfZ * 2) - 4) - room.halfZ + 2;
            if (Math.abs(x) <= centerFree && Math.abs(z) <= centerFree) continue;
            return room.center.offset(x, 0, z);
        }
        // After 20 rejected tries the point falls back to a fixed spot diagonal from the centre,
        // just outside the free square.
        return room.center.offset(centerFree + 2, 0, centerFree + 2);
    }

    // Zufallspunkt nahe einer Raumwand, ausserhalb der freien Mitte.
    private static BlockPos randomEdgeRoomPoint(RoomSpec room, Random random, int centerFree) {
        for (int tries = 0; tries < 32; tries++) {
            boolean edge = random.nextBoolean();
            int x;
            int z;
            if (edge) {
                // One coordinate sits 2 inside a wall and the other ranges from -half+3 to half-4,
                // so both half sizes must be at least 4. After 32 rejections it falls back to
                // randomRoomPoint.
                x = random.nextBoolean() ? room.halfX - 2 : -room.halfX + 2;
                z = random.nextInt(room.halfZ * 2 - 6) - room.halfZ + 3;
            } else {
                x = random.nextInt(room.halfX * 2 - 6) - room.halfX + 3;
                z = random.nextBoolean() ? room.halfZ - 2 : -room.halfZ + 2;
            }
            if (Math.abs(x) <= centerFree && Math.abs(z) <= centerFree) continue;
            return room.center.offset(x, 0, z);
        }
        return randomRoomPoint(room, random, centerFree);
    }

    // === TRAPS ===

    private static void addBranchRewardsAndTraps(ServerLevel level, DungeonInstance d,
                                                 List<RoomSpec> rooms,
                                                 List<CorridorConnection> corridors) {
        addBranchRewardsAndTraps(level, d, rooms, corridors, true);
    }

    /** Seitenraeume optisch markieren, sichtbare Fallen nur bei
     * {@code visibleTraps}. */
    private static void addBranchRewardsAndTraps(ServerLevel level, DungeonInstance d,
                                                 List<RoomSpec> rooms,
                                                 List<CorridorConnection> corridors,
                                                 boolean visibleTraps) {
        // The config check also covers the gold markers, so with advanced traps off nothing here
        // is placed.
        if (!SoloMiningConfig.INSTANCE.enableAdvancedDungeonTraps) return;
        DungeonTheme theme = theme(d);
        // The seed differs from the ore and decor seeds, so trap placement draws its own sequence.
        Random random = new Random(d.id.getLeastSignificantBits() ^ 0x7A51FAL);
        int main = mainRoomCount(rooms);

        for (int i = main; i < rooms.size(); i++) {
            RoomSpec room = rooms.get(i);
            // Half the side rooms get a gold block on trim 4 blocks south of their centre, lifted
            // onto the surface in valley mode.
            if (random.nextBoolean()) {
                BlockPos loot = onGround(level, room.center.offset(0, 0, 4));
                level.setBlock(loot.offset(0, -1, 0), theme.trim, 3);
                level.setBlock(loot, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            }
        }

        if (!visibleTraps) return;

        int rnk = d.rank == null ? 0 : d.rank.score;
        // The trap count is max(3, rank/2 + 3 + rank × extra), capped at max(3, corridor count).
        // With rank 4, extra 1 and 6 corridors it is min(9, 6) = 6.
        int traps = Math.min(Math.max(3, rnk / 2 + 3
                + Math.max(0, rnk) * Math.max(0,
                SoloMiningConfig.INSTANCE.extraTrapCountPerRank)),
                Math.max(3, corridors.size()));
        for (int i = 0; i < traps && !corridors.isEmpty(); i++) {
            CorridorConnection corridor = corridors.get(random.nextInt(corridors.size()));
            // A draw that lands on the corridor into the boss room is skipped, not redrawn, so
            // fewer traps can appear.
            if (corridor.to == rooms.get(main - 1)) continue;
            CorridorRoute route = routeBetween(corridor.from, corridor.to);
            // Im Valley-Modus auf den Boden setzen
            BlockPos trap = onGround(level, random.nextBoolean()
                    ? midpoint(route.start, route.bend)
                    : midpoint(route.bend, route.end));
            placeTrap(level, trap, theme, random);
        }
    }

    /** Position im Valley-Modus auf die Oberflaeche setzen, sonst
     * unveraendert. */
    private static BlockPos onGround(ServerLevel level, BlockPos pos) {
        // Outside valley mode the position is returned unchanged. Otherwise it is placed one above
        // the surface found from its own Y.
        if (!SoloMiningConfig.INSTANCE.valleyMode) return pos;
        return new BlockPos(pos.getX(),
                surfaceAt(level, pos.getX(), pos.getZ(), pos.getY()) + 1, pos.getZ());
    }

    private static void placeTrap(ServerLevel level, BlockPos center, DungeonTheme theme, Random random) {
        // Three traps in four use radius 1 and the rest radius 2.
        int radius = random.nextInt(4) == 0 ? 2 : 1;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The limit radius² + 1 keeps the corners at radius 1, giving all 9 cells, and
                // drops them at radius 2, giving 21 cells.
                if (x * x + z * z > radius * radius + 1) continue;
                BlockPos floor = center.offset(x, -1, z);
                level.setBlock(floor.offset(0, -1, 0), backingFor(theme), 3);
                // Themes without a case keep their floor and get only the new backing and the
                // warning border.
                switch (theme) {
                    case DEEP_CAVE -> {
                        BlockState trap = random.nextInt(3) == 0
                                ? Blocks.DRIPSTONE_BLOCK.defaultBlockState()
                                : Blocks.MAGMA_BLOCK.defaultBlockState();
                        level.setBlock(floor, trap, 3);
                        if (Math.abs(x) + Math.abs(z) <= 1) level.setBlock(center.offset(x, 0, z), Blocks.COBWEB.defaultBlockState(), 3);
                    }
                    case ICE_WASTELAND -> {
                        level.setBlock(floor, random.nextBoolean() ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.BLUE_ICE.defaultBlockState(), 3);
                        if (Math.abs(x) + Math.abs(z) <= radius) level.setBlock(center.offset(x, 0, z), Blocks.POWDER_SNOW.defaultBlockState(), 3);
                    }
                    case SAND_TEMPLE -> {
                        level.setBlock(floor, random.nextInt(3) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.CHISELED_SANDSTONE.defaultBlockState(), 3);
                        if (Math.abs(x) + Math.abs(z) <= 1) level.setBlock(center.offset(x, 0, z), Blocks.COBWEB.defaultBlockState(), 3);
                    }
                    default -> {}
                }
            }
        }
        // A trim square at distance radius + 1 marks the trap edge in the floor.
        int warn = radius + 1;
        for (int i = -warn; i <= warn; i++) {
            level.setBlock(center.offset(i, -1, -warn), theme.trim, 3);
            level.setBlock(center.offset(i, -1, warn), theme.trim, 3);
            level.setBlock(center.offset(-warn, -1, i), theme.trim, 3);
            level.setBlock(center.offset(warn, -1, i), theme.trim, 3);
        }
        // One trap in three gets two warning pillars on opposite corners of the border.
        if (random.nextInt(3) == 0) {
            addTrapWarningPillar(level, center.offset(-warn, 0, -warn), theme);
            addTrapWarningPillar(level, center.offset(warn, 0, warn), theme);
        }
    }

    private static void addTrapWarningPillar(ServerLevel level, BlockPos pos, DungeonTheme theme) {
        level.setBlock(pos.below(), theme.trim, 3);
        level.setBlock(pos, theme.accent, 3);
        level.setBlock(pos.above(), Blocks.IRON_BARS.defaultBlockState(), 3);
    }

    // === DUNGEON ORES ===

    private static void addDungeonOreVeins(ServerLevel level, DungeonInstance d, List<RoomSpec> rooms) {
        if (!SoloMiningConfig.INSTANCE.allowDungeonOreMining) return;
        DungeonTheme theme = theme(d);
        int rank = d.rank == null ? 0 : d.rank.score;
        Random random = new Random(d.id.getMostSignificantBits() ^ 0xAE5L ^ (theme.ordinal() * 97L));
        int main = mainRoomCount(rooms);

        // The start room (index 0) and the boss room get no ore. Side rooms do.
        for (int i = 1; i < rooms.size(); i++) {
            if (i == main - 1) continue; // Boss-Raum ohne Erze.
            RoomSpec room = rooms.get(i);
            // One or two veins per room, or one to three once the rank reaches A.
            int veins = 1 + random.nextInt(rank >= PortalRank.A.score ? 3 : 2);
            for (int v = 0; v < veins; v++) {
                placeWallOreVein(level, room, oreFor(theme, rank, random), random);
            }
        }
    }

    private static void placeWallOreVein(ServerLevel level, RoomSpec room, BlockState ore, Random random) {
        boolean xWall = random.nextBoolean();
        int side = random.nextBoolean() ? 1 : -1;
        // The vein lies in the first wall layer, on x ±(halfX + 1) or z ±(halfZ + 1). Its position
        // along the wall keeps 3 from the corners, so both half sizes must be at least 4.
        int baseX = xWall ? side * (room.halfX + 1) : random.nextInt((room.halfX * 2) - 6) - room.halfX + 3;
        int baseZ = xWall ? random.nextInt((room.halfZ * 2) - 6) - room.halfZ + 3 : side * (room.halfZ + 1);
        // The height is 1 to height-3 above the floor, then shifted by up to one block per
        // attempt.
        int y = 1 + random.nextInt(Math.max(1, room.height - 3));
        // The loop bound is redrawn on every pass, so the number of attempts is not fixed when the
        // loop starts.
        for (int i = 0; i < 3 + random.nextInt(4); i++) {
            int dx = xWall ? 0 : random.nextInt(3) - 1;
            int dz = xWall ? random.nextInt(3) - 1 : 0;
            int dy = random.nextInt(3) - 1;
            BlockPos p = room.center.offset(baseX + dx, y + dy, baseZ + dz);
            // Attempts at or below floor level are skipped, and air cells are left alone, so ore
            // only replaces wall blocks.
            if (p.getY() <= room.center.getY()) continue;
            if (!level.getBlockState(p).isAir()) level.setBlock(p, ore, 3);
        }
    }

    private static BlockState oreFor(DungeonTheme theme, int rank, Random random) {
        // The checks run from the rarest ore down. A roll is drawn only when its rank gate passes,
        // and anything that falls through gets one of the theme's two ores.
        if (rank >= PortalRank.S_PLUS.score && random.nextInt(8) == 0) return Blocks.ANCIENT_DEBRIS.defaultBlockState();
        if (rank >= PortalRank.S.score && random.nextInt(5) == 0) return Blocks.DIAMOND_ORE.defaultBlockState();
        if (rank >= PortalRank.A.score && random.nextInt(4) == 0) return Blocks.EMERALD_ORE.defaultBlockState();
        return random.nextBoolean() ? theme.terrain().oreA() : theme.terrain().oreB();
    }

    // === HILFSFUNKTIONEN ===

    private static void setGateColumn(ServerLevel level, BlockPos base, BlockState gate, DungeonTheme theme, boolean closed) {
        // Always restores backing and floor under the gate, then fills the walking height with the
        // gate block. When open, the same cells are set back to air.
        level.setBlock(base.offset(0, -2, 0), backingFor(theme), 3);
        level.setBlock(base.offset(0, -1, 0), theme.floor, 3);
        for (int y = 0; y < WALK_HEIGHT; y++) {
            level.setBlock(base.offset(0, y, 0), gate, 3);
        }
        if (!closed) {
            for (int y = 0; y < WALK_HEIGHT; y++) {
                level.setBlock(base.offset(0, y, 0), AIR, 3);
            }
        }
    }

    private static List<CorridorConnection> corridorConnections(List<RoomSpec> rooms) {
        List<CorridorConnection> result = new ArrayList<>();
        int main = mainRoomCount(rooms);
        // Main rooms are chained in order, each to the next, ending at the boss room.
        for (int i = 0; i < main - 1; i++) {
            result.add(new CorridorConnection(rooms.get(i), rooms.get(i + 1)));
        }
        for (int i = main; i < rooms.size(); i++) {
            // A side room links from its anchor, clamped into the main room range. A main room's
            // -1 anchor would become 0, the start room.
            int anchor = Math.max(0, Math.min(main - 1, rooms.get(i).anchorIndex));
            result.add(new CorridorConnection(rooms.get(anchor), rooms.get(i)));
        }
        return result;
    }

    private static int mainRoomCount(List<RoomSpec> rooms) {
        // Relies on roomSpecs listing all main rooms before any side room. The result is the index
        // of the first side room.
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).sideRoom) return i;
        }
        return rooms.size();
    }

    private static CorridorRoute routeBetween(RoomSpec from, RoomSpec to) {
        // Worked case: rooms at x 0 and 60 with halfX 10 give door points at 13 and 47. dx 34 is
        // at least dz 0, so the bend equals the end and the second leg is empty.
        DirectionData outDir = directionFrom(from.center, to.center);
        DirectionData inDir = directionFrom(to.center, from.center);
        BlockPos start = corridorDoorPoint(from, outDir);
        BlockPos end = corridorDoorPoint(to, inDir);
        int dx = Math.abs(end.getX() - start.getX());
        int dz = Math.abs(end.getZ() - start.getZ());
        BlockPos bend;
        if (dx >= dz) {
            bend = new BlockPos(end.getX(), start.getY(), start.getZ());
        } else {
            bend = new BlockPos(start.getX(), start.getY(), end.getZ());
        }
        return new CorridorRoute(start, bend, end);
    }

    private static BlockPos corridorDoorPoint(RoomSpec room, DirectionData dir) {
        // A zero direction returns the centre itself, so routes between coincident rooms start and
        // end there.
        if (dir.isZero()) return room.center;
        int doorX = room.center.getX();
        int doorZ = room.center.getZ();
        if (dir.dx != 0) {
            // The door point lies one block beyond the two-block wall, at half size plus 3 from
            // the centre.
            doorX += dir.dx * (room.halfX + SHELL + 1);
        }
        if (dir.dz != 0) {
            doorZ += dir.dz * (room.halfZ + SHELL + 1);
        }
        return new BlockPos(doorX, room.center.getY(), doorZ);
    }

    private static DirectionData directionFrom(BlockPos from, BlockPos to) {
        int dx = Integer.compare(to.getX(), from.getX());
        int dz = Integer.compare(to.getZ(), from.getZ());
        // Only the axis with the larger distance keeps its sign. Ties go to x.
        if (Math.abs(to.getX() - from.getX()) >= Math.abs(to.getZ() - from.getZ())) {
            dz = 0;
        } else {
            dx = 0;
        }
        return new DirectionData(dx, dz);
    }

    private static void addAxisSpawnPoints(List<BlockPos> result, BlockPos from, BlockPos to) {
        if (from.equals(to)) return;
        int distance = Math.abs(from.getX() - to.getX()) + Math.abs(from.getZ() - to.getZ());
        // Spreads distance / 18 points evenly along the leg, at least one. A 40-block leg gives 2
        // points, at 13 and 27.
        int steps = Math.max(1, distance / 18);
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) (steps + 1);
            int x = (int) Math.round(from.getX() + (to.getX() - from.getX()) * t);
            int z = (int) Math.round(from.getZ() + (to.getZ() - from.getZ()) * t);
            result.add(new BlockPos(x, from.getY(), z));
        }
    }

    private static BlockPos midpoint(BlockPos a, BlockPos b) {
        // Integer division truncates toward zero, and Y comes from the first point.
        return new BlockPos((a.getX() + b.getX()) / 2, a.getY(), (a.getZ() + b.getZ()) / 2);
    }

    /** Kistenposition relativ zur Boss-Raum-Mitte. */
    private static BlockPos rewardChestPosForBossRoom(BlockPos bossRoomCenter) {
        // Must match rewardChestPos, which computes the same offset from the boss room centre.
        return bossRoomCenter.offset(0, 0, 7);
    }

    /**
     * Clears a 3 by 3 area from chest level up to 3 above, except the chest cell itself. Then it
     * sets two deepslate blocks under the chest, so the chest has solid footing even where lanes
     * were carved.
     */
    private static void clearRewardChestSpace(ServerLevel level, BlockPos chestPos) {
        // 3x3-Raum bis y+3 um die Kiste freiraeumen.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 0; y <= 3; y++) {
                    if (dx == 0 && dz == 0 && y == 0) continue; // Chest steht dort selbst
                    level.setBlock(chestPos.offset(dx, y, dz), AIR, 3);
                }
            }
        }
        // Zwei Schichten Sockel unter der Kiste.
        level.setBlock(chestPos.offset(0, -2, 0), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
        level.setBlock(chestPos.offset(0, -1, 0), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
    }

    private static BlockState floorFor(DungeonTheme theme, int x, int z, boolean startRoom) {
        // The start room gets a 5 by 5 trim patch at its centre. Elsewhere every cell whose x + z
        // is divisible by 7 takes the accent block, which forms diagonal stripes.
        if (startRoom && Math.abs(x) <= 2 && Math.abs(z) <= 2) return theme.trim;
        return Math.floorMod(x + z, 7) == 0 ? theme.palette().floorAccent() : theme.floor;
    }

    private static BlockState corridorFloorFor(DungeonTheme theme, BlockPos c, int t) {
        // Corridor floors use stripes every 9 cells, based on world x, z and the lane offset, so
        // adjacent slices line up.
        return Math.floorMod(c.getX() + c.getZ() + t, 9) == 0 ? theme.palette().floorAccent() : theme.floor;
    }

    private static BlockState backingFor(DungeonTheme theme) {
        return theme.palette().backing();
    }

    private static BlockState ceilingFor(DungeonTheme theme, int x, int z) {
        // Roughly one ceiling cell in 13 takes the wall accent in a skewed pattern, using
        // room-relative coordinates.
        return Math.floorMod(x * 11 + z, 13) == 0 ? theme.palette().wallAccent() : theme.wall;
    }

    private static BlockState wallFor(DungeonTheme theme, int x, int z, int y) {
        // About one wall cell in 8 takes the accent, with y mixed in so the pattern varies by
        // height.
        return Math.floorMod(x * 17 + z * 31 + y, 8) == 0 ? theme.palette().wallAccent() : theme.wall;
    }

    /** Leert die Box von oben nach unten ohne Nachbar-Updates und ohne Drops;
     * nur nicht-leere Bloecke werden gesetzt. */
    private static void clearBox(ServerLevel level, BlockPos minInclusive, BlockPos maxInclusive) {
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | 32; // UPDATE_SUPPRESS_DROPS
        // Runs from the top layer down and writes only cells that are not air, so space that is
        // already empty costs only a read.
        for (int y = maxInclusive.getY(); y >= minInclusive.getY(); y--) {
            for (int x = minInclusive.getX(); x <= maxInclusive.getX(); x++) {
                for (int z = minInclusive.getZ(); z <= maxInclusive.getZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.getBlockState(p).isAir()) {
                        level.setBlock(p, AIR, flags);
                    }
                }
            }
        }
    }

    private static void fill(ServerLevel level, BlockPos from, BlockPos to, BlockState block) {
        // Both corners are inclusive. Any axis where from is greater than to places nothing.
        for (int x = from.getX(); x <= to.getX(); x++) {
            for (int y = from.getY(); y <= to.getY(); y++) {
                for (int z = from.getZ(); z <= to.getZ(); z++) {
                    level.setBlock(new BlockPos(x, y, z), block, 3);
                }
            }
        }
    }

    /** Raumgeometrie und Modul-Infos. */
    static final class RoomSpec {
        /**
         * The centre sits at walking level: the floor is at y-1 and the ceiling at y plus height.
         * halfX and halfZ measure the air interior, with the walls starting one block beyond.
         */
        final BlockPos center;
        final int halfX;
        final int halfZ;
        final int height;
        private final boolean sideRoom;
        /**
         * The index of the main room a side room hangs off, or -1 for main rooms.
         */
        private final int anchorIndex;
        private final String moduleId;
        private final DungeonModuleType moduleType;

        private RoomSpec(BlockPos center, int halfX, int halfZ, int height, boolean sideRoom, int anchorIndex,
                         String moduleId, DungeonModuleType moduleType) {
            this.center = center;
            this.halfX = halfX;
            this.halfZ = halfZ;
            this.height = height;
            this.sideRoom = sideRoom;
            this.anchorIndex = anchorIndex;
            this.moduleId = moduleId;
            this.moduleType = moduleType;
        }
    }

    private static final class CorridorConnection {
        /**
         * For main links, from is the earlier room. For side links, from is the anchor and to is
         * the side room.
         */
        private final RoomSpec from;
        private final RoomSpec to;

        private CorridorConnection(RoomSpec from, RoomSpec to) {
            this.from = from;
            this.to = to;
        }
    }

    private static final class CorridorRoute {
        /**
         * start and end are door points outside each room, and bend shares one coordinate with
         * each, so both legs are straight.
         */
        private final BlockPos start;
        private final BlockPos bend;
        private final BlockPos end;

        private CorridorRoute(BlockPos start, BlockPos bend, BlockPos end) {
            this.start = start;
            this.bend = bend;
            this.end = end;
        }
    }

    private static final class DirectionData {
        /**
         * A unit step along one axis, or zero on both when the centres coincide.
         */
        private final int dx;
        private final int dz;

        private DirectionData(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        private boolean isZero() {
            return dx == 0 && dz == 0;
        }
    }

    private static final class Bounds {
        /**
         * Outer x and z edges of all rooms, margins already included.
         */
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;

        private Bounds(int minX, int minZ, int maxX, int maxZ) {
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }
    }

    // === Zonen, Paesse und Boss-Gitter ===

    /** Ein Spielbereich (Raum bzw. Zone) der Instanz. */
    record ZoneArea(int index, BlockPos center, int halfX, int halfZ,
                    boolean start, boolean boss, boolean side) {
        boolean contains(int x, int z, int pad) {
            // Both axes use the same padding. A 10 by 12 zone at the origin with pad 3 contains x
            // up to 13 and z up to 15 from the centre.
            return Math.abs(x - center.getX()) <= halfX + pad
                    && Math.abs(z - center.getZ()) <= halfZ + pad;
        }
    }

    /** Alle Spielbereiche der Instanz, Reihenfolge wie die Raeume. */
    static List<ZoneArea> zoneAreas(DungeonInstance d) {
        // Index, start, boss and side flags follow roomSpecs, so they agree with the room
        // dungeon's indices.
        List<RoomSpec> rooms = roomSpecs(d);
        int main = mainRoomCount(rooms);
        List<ZoneArea> areas = new ArrayList<>();
        for (int i = 0; i < rooms.size(); i++) {
            RoomSpec r = rooms.get(i);
            areas.add(new ZoneArea(i, r.center, r.halfX, r.halfZ,
                    i == 0, i == main - 1, r.sideRoom));
        }
        return areas;
    }

    /** Korridore als [Start, Biegung, Ende], ohne Verbindungen zum
     * Boss-Raum. */
    static List<BlockPos[]> passSegments(DungeonInstance d) {
        List<RoomSpec> rooms = roomSpecs(d);
        RoomSpec boss = rooms.get(mainRoomCount(rooms) - 1);
        List<BlockPos[]> segments = new ArrayList<>();
        for (CorridorConnection c : corridorConnections(rooms)) {
            // Both directions are checked, so no segment touching the boss room is returned.
            if (c.to == boss || c.from == boss) continue;
            CorridorRoute route = routeBetween(c.from, c.to);
            segments.add(new BlockPos[]{route.start, route.bend, route.end});
        }
        return segments;
    }

    /** Boden-Y der Landschaft an (x,z). */
    static int groundAt(ServerLevel level, int x, int z, int baseY) {
        // Same scan as surfaceAt: 60 above down to 6 below baseY, falling back to baseY.
        return surfaceAt(level, x, z, baseY);
    }

    /** Eisengitter zwischen Vorraum und Boss-Raum setzen oder entfernen. */
    public static void setBossGate(ServerLevel level, DungeonInstance d, boolean locked) {
        List<RoomSpec> rooms = roomSpecs(d);
        int bossIndex = mainRoomCount(rooms) - 1;
        // Needs at least two main rooms. With only the start room there is no boss door to gate.
        if (bossIndex <= 0) return;
        RoomSpec from = rooms.get(bossIndex - 1);
        RoomSpec boss = rooms.get(bossIndex);
        if (SoloMiningConfig.INSTANCE.valleyMode) {
            setValleyBossGate(level, boss, locked);
            return;
        }
        // The bars go on the boss room side facing the room before it, along the dominant axis
        // between their centres.
        DirectionData toward = directionFrom(boss.center, from.center);
        if (toward.isZero()) return;
        DungeonTheme theme = theme(d);
        BlockState iron = locked ? Blocks.IRON_BARS.defaultBlockState() : AIR;
        if (toward.dx != 0) {
            // Two layers: the last interior column at halfX and the first wall column beyond it,
            // four lanes wide from -2 to 1, matching the door carve.
            int doorX = boss.center.getX() + toward.dx * boss.halfX;
            for (int off = 0; off < 2; off++) {
                int x = doorX + toward.dx * off;
                for (int z = boss.center.getZ() + WALK_MIN; z <= boss.center.getZ() + WALK_MAX; z++) {
                    BlockPos base = new BlockPos(x, boss.center.getY(), z);
                    setGateColumn(level, base, iron, theme, locked);
                }
            }
        } else {
            int doorZ = boss.center.getZ() + toward.dz * boss.halfZ;
            for (int off = 0; off < 2; off++) {
                int z = doorZ + toward.dz * off;
                for (int x = boss.center.getX() + WALK_MIN; x <= boss.center.getX() + WALK_MAX; x++) {
                    BlockPos base = new BlockPos(x, boss.center.getY(), z);
                    setGateColumn(level, base, iron, theme, locked);
                }
            }
        }
    }

    /** Boss-Zone im Valley-Modus ringsum mit Eisengittern umzaeunen bzw.
     * die Gitter wieder entfernen. */
    private static void setValleyBossGate(ServerLevel level, RoomSpec boss, boolean locked) {
        BlockState iron = Blocks.IRON_BARS.defaultBlockState();
        int y0 = boss.center.getY(), x0 = boss.center.getX(), z0 = boss.center.getZ();
        // The ring stands VALLEY_GATE_PAD outside the zone. The z loop skips the corners, which
        // the x loop already covers.
        int wxMin = x0 - boss.halfX - VALLEY_GATE_PAD, wxMax = x0 + boss.halfX + VALLEY_GATE_PAD;
        int wzMin = z0 - boss.halfZ - VALLEY_GATE_PAD, wzMax = z0 + boss.halfZ + VALLEY_GATE_PAD;
        int height = 10;
        for (int x = wxMin; x <= wxMax; x++) {
            setValleyGateColumn(level, x, wzMin, y0, height, iron, locked);
            setValleyGateColumn(level, x, wzMax, y0, height, iron, locked);
        }
        for (int z = wzMin + 1; z < wzMax; z++) {
            setValleyGateColumn(level, wxMin, z, y0, height, iron, locked);
            setValleyGateColumn(level, wxMax, z, y0, height, iron, locked);
        }
    }

    /** Obersten festen Block unterhalb der Gitter finden. */
    private static int valleyGateGround(ServerLevel level, int x, int z, int y0) {
        for (int y = y0 + 60; y >= y0 - 6; y--) {
            var state = level.getBlockState(new BlockPos(x, y, z));
            // Bars are skipped like air, so later lock or unlock calls find the same ground under
            // bars placed earlier.
            if (state.isAir() || state.getBlock() == Blocks.IRON_BARS) continue;
            return y;
        }
        return y0;
    }

    /** Eine vertikale Gittersaeule am Rand der Boss-Zone setzen oder entfernen. */
    private static void setValleyGateColumn(ServerLevel level, int x, int z, int y0,
                                            int height, BlockState iron, boolean locked) {
        int ground = valleyGateGround(level, x, z, y0);
        for (int ly = 1; ly <= height; ly++) {
            BlockPos p = new BlockPos(x, ground + ly, z);
            // Locking fills only air and leaves terrain untouched. Unlocking removes only iron
            // bars.
            if (locked) {
                if (level.getBlockState(p).isAir()) level.setBlock(p, iron, 3);
            } else if (level.getBlockState(p).getBlock() == Blocks.IRON_BARS) {
                level.setBlock(p, AIR, 3);
            }
        }
    }

    // === Instanz-Zuweisung ===
    // Freie Slots aus SoloMiningState.freeInstanceIndices werden wiederverwendet,
    // sonst waechst der Counter weiter.

    /** Naechsten freien Instanz-Index vergeben. Reuse-then-monotone:
     * zuerst freie Slots nehmen, sonst Counter hochzaehlen. */
    public static long nextInstanceIndex(SoloMiningState st) {
        if (SoloMiningConfig.INSTANCE.recycleInstanceSlots
                && st.freeInstanceIndices != null && !st.freeInstanceIndices.isEmpty()) {
            // Takes the oldest free slot first. The entry is removed even when it fails the check
            // below.
            long reuse = st.freeInstanceIndices.remove(0);
            // Nur Slots verwenden, die schon einmal vergeben wurden.
            if (reuse >= 0 && reuse < st.nextInstanceIndex) {
                return reuse;
            }
        }
        // Post-increment: returns the current counter and advances it, so each new slot is handed
        // out once.
        return st.nextInstanceIndex++;
    }

    /** Lobby-Position fuer einen bestimmten Instanz-Index. Versatz x = slot*spacing. */
    public static PosData lobbyPosForIndex(long index) {
        SoloMiningConfig c = SoloMiningConfig.INSTANCE;
        // Slots line up along x. With base 0 and spacing 1024, slot 3 lands at x 3072.
        int x = c.instanceBaseX + (int) index * c.instanceSpacing;
        int z = c.instanceBaseZ;
        return new PosData(x, c.lobbyY, z);
    }

    public static PosData nextLobbyPos(SoloMiningState st) {
        return lobbyPosForIndex(nextInstanceIndex(st));
    }

    /** Korrespondierende Dungeon-Position derselben Instanz. */
    public static PosData dungeonPosFor(PosData lobby) {
        // The dungeon shares the lobby's x, sits at the configured dungeon Y and lies 220 blocks
        // south.
        return new PosData(lobby.x, SoloMiningConfig.INSTANCE.dungeonY, lobby.z + 220);
    }

}
