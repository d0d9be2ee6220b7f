/*
 * Places and runs the random side events of a dungeon run. build picks zones and event kinds with
 * a random generator seeded from the dungeon id, places the shrine and seal blocks, and stores one
 * GateEvent per chosen zone in d.events. tick later walks that list every tenth game tick and
 * advances each event's small state machine. Progress lives in the GateEvent fields state, timer,
 * wave, mobs, seals and litUntil, and each change is flagged through DungeonManager.markDirty.
 * build must run first, because tick does nothing while d.events is null or empty.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.entity.CreatureFx;
import com.melrodex.solomining.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Zufällige Dungeon-Ereignisse. Je Run ein bis drei Ereignisse in Zonen ohne
 * Start, Boss und Dieb, gewählt mit einem Seed aus der Dungeon-ID.
 *
 *   - shrine : Wellen-Ritual an einem kleinen Schrein, danach Buff + Loot.
 *   - ambush : Schwarm um den Ereignisplatz, Tod bringt Loot.
 *   - seals  : drei Verschlusssteine kurz nacheinander aktivieren, jeder
 *              Stein leuchtet einige Sekunden; danach erscheint eine Truhe.
 *
 * Bauen setzt nur Blöcke in Luft oder ersetzbare Blöcke.
 */
final class GateEvents {

    /**
     * These strings are matched both against the config list forcedGateEvents and in the switches
     * of build and tick; any other string builds nothing and ticks nothing.
     */
    static final String SHRINE = "shrine";
    static final String AMBUSH = "ambush";
    static final String SEALS = "seals";

    private static final int SHRINE_WAVES = 3;
    /**
     * Time limit for all three shrine waves together, 90 seconds at 20 ticks per second; because
     * tick runs only every tenth tick, the deadline is checked in steps of 10.
     */
    private static final long SHRINE_TICKS = 1800L;
    /**
     * How long one activated seal keeps glowing: 15 seconds at 20 ticks per second.
     */
    private static final long SEAL_TICKS = 300L;

    private GateEvents() {}

    // === Bauen ===============================================================

    /** Wählt passende Zonen und erzeugt Ereignis-Daten. */
    static void build(ServerLevel level, DungeonInstance d) {
        // The list is reset before the early return, so a disabled config or a missing dungeonPos
        // leaves an empty list rather than null or old events.
        d.events = new ArrayList<>();
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        if (!cfg.gateEvents || !cfg.valleyMode || d.dungeonPos == null) return;

        // The same dungeon id always gives the same zones, kinds and offsets. The generator is
        // used in a fixed order: zone shuffle, kind shuffle, then offsets and seal angles for each
        // event. Reordering any of these calls changes every later result.
        Random rng = new Random(d.id.getLeastSignificantBits() ^ 0xE7E47L);
        // Kandidaten: Zonen ohne Start, Boss und Dieb.
        List<DungeonBuilder.ZoneArea> cand = new ArrayList<>();
        for (DungeonBuilder.ZoneArea z : DungeonBuilder.zoneAreas(d)) {
            if (z.start() || z.boss() || z.index() == d.thiefZone) continue;
            cand.add(z);
        }
        Collections.shuffle(cand, rng);
        // Anzahl rangabhängig: ein Ereignis, ab Rang C zwei, ab Rang A drei.
        int rank = d.rank == null ? 0 : d.rank.score;
        // A null rank counts as 0. A score below C gives 1 event, reaching C adds one, and
        // reaching A adds one more.
        int want = 1 + (rank >= PortalRank.C.score ? 1 : 0) + (rank >= PortalRank.A.score ? 1 : 0);
        List<String> kinds = new ArrayList<>(List.of(SHRINE, AMBUSH, SEALS));
        Collections.shuffle(kinds, rng);
        // "forcedGateEvents" überschreibt die Auswahl vollständig.
        if (cfg.forcedGateEvents != null && !cfg.forcedGateEvents.isEmpty()) {
            // The forced list is used unshuffled and its length becomes want; an unknown entry
            // still takes a zone but gets no blocks and no tick behaviour.
            kinds = new ArrayList<>(cfg.forcedGateEvents);
            want = kinds.size();
        }
        int mouthY = d.dungeonPos.y;
        // Fewer candidate zones than wanted events caps the count, and with no candidates the list
        // stays empty; want never exceeds kinds.size(), so the modulo below never wraps.
        for (int i = 0; i < Math.min(want, cand.size()); i++) {
            DungeonBuilder.ZoneArea za = cand.get(i);
            GateEvent e = new GateEvent();
            e.kind = kinds.get(i % kinds.size());
            e.zone = za.index();
            // Ereignisplatz leicht versetzt von der Zonenmitte.
            int px = za.center().getX() + (rng.nextBoolean() ? 5 : -5);
            int pz = za.center().getZ() + (rng.nextBoolean() ? 5 : -5);
            // The event sits one block above the height that DungeonBuilder.groundAt returns for
            // this column, with the dungeon mouth height passed as the reference.
            int py = DungeonBuilder.groundAt(level, px, pz, mouthY) + 1;
            e.center = new PosData(px, py, pz);

            switch (e.kind) {
                case SHRINE -> buildShrine(level, e.center.toBlockPos());
                case SEALS -> {
                    // Drei Verschlusssteine im Dreieck um den Ereignisplatz.
                    for (int s = 0; s < 3; s++) {
                        // Each seal gets its own 120-degree sector plus 0 to 39 degrees of jitter;
                        // with jitter 0, seal 0 lands at px + 7, pz.
                        double ang = Math.toRadians(s * 120 + rng.nextInt(40));
                        int sx = px + (int) Math.round(Math.cos(ang) * 7);
                        int sz = pz + (int) Math.round(Math.sin(ang) * 7);
                        int sy = DungeonBuilder.groundAt(level, sx, sz, mouthY) + 1;
                        BlockPos sp = new BlockPos(sx, sy, sz);
                        setIfAir(level, sp, Blocks.POLISHED_BLACKSTONE);
                        setIfAir(level, sp.above(), Blocks.POLISHED_BLACKSTONE);
                        setIfAir(level, sp.above(2), Blocks.CRYING_OBSIDIAN);
                        // Only the top block is stored. tickSeals swaps it between crying obsidian
                        // and sea lantern and tests for players two blocks below it. The matching
                        // 0 in litUntil keeps both lists on the same indexes.
                        e.seals.add(PosData.of(sp.above(2)));
                        e.litUntil.add(0L);
                    }
                }
                default -> {} // ambush: ohne Geometrie, nutzt den Ereignisplatz
            }
            d.events.add(e);
        }
        SoloMiningMod.LOGGER.info("Solo Mining: Ereignis-Zonen für {}: {}", d.id,
                d.events.stream().map(x -> x.kind + "@" + x.zone).toList());
    }

    /**
     * Builds a 3x3 plinth at event height with a chiseled block above its centre and a soul
     * lantern two blocks up; tickShrine aims its idle particles at that lantern and removes it on
     * failure.
     */
    private static void buildShrine(ServerLevel level, BlockPos c) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            setIfAir(level, c.offset(dx, 0, dz), Blocks.POLISHED_BLACKSTONE_BRICKS);
        }
        setIfAir(level, c.above(), Blocks.CHISELED_POLISHED_BLACKSTONE);
        setIfAir(level, c.above(2), Blocks.SOUL_LANTERN);
    }

    private static void setIfAir(ServerLevel l, BlockPos p, Block b) {
        // Existing dungeon walls and floors are left alone because only air or replaceable blocks
        // are overwritten; flag 3 updates neighbours and sends the change to clients.
        if (l.getBlockState(p).isAir() || l.getBlockState(p).canBeReplaced()) {
            l.setBlock(p, b.defaultBlockState(), 3);
        }
    }

    // === Tick ================================================================

    /**
     * Läuft alle 10 Ticks und verteilt je nach Ereignis-Art.
     */
    static void tick(ServerLevel level, DungeonInstance d, List<ServerPlayer> inside) {
        // While nobody is inside, nothing spawns or completes, but a running shrine deadline keeps
        // counting in game time and fails on the next tick once a player returns.
        if (d.events == null || d.events.isEmpty() || inside.isEmpty()) return;
        long now = level.getGameTime();
        // Every time comparison below therefore resolves to 10-tick steps.
        if (now % 10 != 0) return;
        for (GateEvent e : d.events) {
            switch (e.kind) {
                case SHRINE -> tickShrine(level, d, e, inside, now);
                case AMBUSH -> tickAmbush(level, d, e, inside);
                case SEALS -> tickSeals(level, d, e, inside, now);
                default -> {}
            }
        }
    }

    /** Schrein: wartet auf Annäherung → SHRINE_WAVES Wellen → Belohnung, bei Zeitablauf Fehlschlag. */
    private static void tickShrine(ServerLevel level, DungeonInstance d, GateEvent e,
                                    List<ServerPlayer> inside, long now) {
        BlockPos c = e.center.toBlockPos();
        // State 0 waits for a player, 1 runs the waves, 2 is success and 3 is failure; states 2
        // and 3 do nothing more.
        if (e.state == 0) {
            // Ambient: schwache blaue Funken am Lantern.
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    c.getX() + 0.5, c.getY() + 2.6, c.getZ() + 0.5, 2, 0.15, 0.2, 0.15, 0.01);
            // Triggers when a player is within 3 blocks horizontally and less than 6 blocks
            // vertically of the plinth centre.
            ServerPlayer near = playerNear(inside, c, 3.0);
            if (near == null) return;
            e.state = 1;
            e.timer = now + SHRINE_TICKS;
            e.wave = 0;
            broadcast(level, d, "solomining.event.shrine.start", ChatFormatting.LIGHT_PURPLE);
            level.playSound(null, c, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.2F, 0.7F);
            // The first wave spawns at once, on the same tick as activation.
            nextWave(level, d, e);
        } else if (e.state == 1) {
            // The deadline is tested before allDead, so a wave cleared after time ran out still
            // counts as a failure.
            if (now > e.timer) {
                e.state = 3;
                killMobs(level, e);
                // Removing the lantern leaves the failed shrine visibly dark; idle particles also
                // stop because the state is no longer 0.
                level.setBlock(c.above(2), Blocks.AIR.defaultBlockState(), 3);
                level.playSound(null, c, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2F, 0.7F);
                broadcast(level, d, "solomining.event.shrine.fail", ChatFormatting.RED);
            } else if (allDead(level, e)) {
                // nextWave increments e.wave, so once wave 3 is cleared e.wave equals SHRINE_WAVES
                // and the reward runs. A wave that spawned no mobs counts as cleared at the next
                // check.
                if (e.wave < SHRINE_WAVES) nextWave(level, d, e);
                else {
                    e.state = 2;
                    // Buff für Spieler im Umkreis von 32 Blöcken um den Schrein.
                    for (ServerPlayer p : inside) {
                        // Squared 3D distance to the block corner, compared with 32 * 32 = 1024.
                        if (p.distanceToSqr(c.getX(), c.getY(), c.getZ()) > 32 * 32) continue;
                        // 2400 ticks is two minutes at level I; regeneration below lasts 200 ticks
                        // at level II, since amplifiers count from 0.
                        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 2400, 0));
                        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 2400, 0));
                        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
                    }
                    level.playSound(null, c, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 1f, 1f);
                    level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                            c.getX() + 0.5, c.getY() + 2, c.getZ() + 0.5, 60, 0.6, 0.8, 0.6, 0.3);
                    DungeonSecrets.dropLoot(level, d, c.above(), 1.2);
                    broadcast(level, d, "solomining.event.shrine.success", ChatFormatting.GOLD);
                }
            }
        }
        // Reached on every shrine tick, including idle and finished states.
        DungeonManager.markDirty();
    }

    private static void nextWave(ServerLevel level, DungeonInstance d, GateEvent e) {
        e.wave++;
        // Wellengröße wächst mit der Welle und mit dem Rang.
        int rank = d.rank == null ? 0 : d.rank.score;
        // Example: rank score 3 gives 2 + 1 + 1 = 4 mobs in wave 1 and 6 in wave 3, on a ring of
        // radius 6.
        spawnRing(level, d, e, 2 + e.wave + rank / 2, 6);
        broadcast(level, d, Component.translatable("solomining.event.shrine.wave",
                e.wave, SHRINE_WAVES), ChatFormatting.LIGHT_PURPLE);
    }

    private static void tickAmbush(ServerLevel level, DungeonInstance d, GateEvent e,
                                    List<ServerPlayer> inside) {
        BlockPos c = e.center.toBlockPos();
        if (e.state == 0) {
            // Triggers when a player comes within 10 blocks horizontally and less than 6
            // vertically.
            if (playerNear(inside, c, 10.0) == null) return;
            e.state = 1;
            // Schwarmgröße skaliert mit dem Rang.
            int rank = d.rank == null ? 0 : d.rank.score;
            // Example: rank score 3 gives 4 + 1 = 5 mobs on a ring of radius 7. An ambush has no
            // time limit and stays in state 1 until every tracked mob is gone.
            spawnRing(level, d, e, 4 + rank / 2, 7);
            level.playSound(null, c, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1f, 0.8f);
            broadcast(level, d, "solomining.event.ambush.start", ChatFormatting.RED);
            DungeonManager.markDirty();
        } else if (e.state == 1 && allDead(level, e)) {
            e.state = 2;
            DungeonSecrets.dropLoot(level, d, c, 0.9);
            broadcast(level, d, "solomining.event.ambush.success", ChatFormatting.GOLD);
            DungeonManager.markDirty();
        }
    }

    private static void tickSeals(ServerLevel level, DungeonInstance d, GateEvent e,
                                   List<ServerPlayer> inside, long now) {
        // Seals have no failure state: 0 means active and 2 means solved.
        if (e.state != 0) return;
        int lit = 0;
        for (int i = 0; i < e.seals.size(); i++) {
            BlockPos sp = e.seals.get(i).toBlockPos();
            boolean on = e.litUntil.get(i) > now;
            // Players are tested at the seal's base block within 2 blocks horizontally. If a
            // seal's glow runs out while a player still stands there, it is relit at once instead
            // of falling back.
            if (!on && playerNear(inside, sp.below(2), 2.0) != null) {
                // Aktivierung: Stein leuchtet für SEAL_TICKS.
                e.litUntil.set(i, now + SEAL_TICKS);
                level.setBlock(sp, Blocks.SEA_LANTERN.defaultBlockState(), 3);
                level.playSound(null, sp, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS,
                        1.2f, 1.0f + i * 0.2f);
                on = true;
                DungeonManager.markDirty();
            } else if (!on && e.litUntil.get(i) > 0) {
                // Abgelaufen: Rückfall.
                e.litUntil.set(i, 0L);
                // Reached only when the glow has expired and nobody is near; setting litUntil back
                // to 0 makes this fallback run once per expiry.
                level.setBlock(sp, Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
                level.playSound(null, sp, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
                DungeonManager.markDirty();
            }
            if (on) lit++;
            else level.sendParticles(ParticleTypes.PORTAL,
                    sp.getX() + 0.5, sp.getY() + 1, sp.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.2);
        }
        // All three seals must glow at the same time, so the last must be lit within 300 ticks of
        // the first. lit > 0 keeps an empty seal list from counting as solved.
        if (lit == e.seals.size() && lit > 0) {
            e.state = 2;
            BlockPos cc = e.center.toBlockPos();
            // Unlike the building code, this overwrites whatever block is at the event centre; the
            // unseeded Random makes chest contents independent of the dungeon id.
            level.setBlock(cc, Blocks.CHEST.defaultBlockState(), 3);
            DungeonSecrets.fillChest(level, cc, d, 1.5, new Random());
            level.playSound(null, cc, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 1f, 1.2f);
            level.sendParticles(ParticleTypes.END_ROD, cc.getX() + 0.5, cc.getY() + 1, cc.getZ() + 0.5,
                    40, 0.5, 0.8, 0.5, 0.05);
            broadcast(level, d, "solomining.event.seals.success", ChatFormatting.GOLD);
            DungeonManager.markDirty();
        }
    }

    // === Helfer ==============================================================

    private static void spawnRing(ServerLevel level, DungeonInstance d, GateEvent e, int count, int radius) {
        // Created on demand, because the dungeon may not have this list yet.
        if (d.optionalEntities == null) d.optionalEntities = new ArrayList<>();
        BlockPos c = e.center.toBlockPos();
        for (int i = 0; i < count; i++) {
            // Mobs are spaced evenly: count 4 at radius 6 gives offsets (6,0), (0,6), (-6,0) and
            // (0,-6); count 0 spawns nothing.
            double ang = 2 * Math.PI * i / count;
            int x = c.getX() + (int) Math.round(Math.cos(ang) * radius);
            int z = c.getZ() + (int) Math.round(Math.sin(ang) * radius);
            int y = DungeonBuilder.groundAt(level, x, z, c.getY()) + 1;
            Mob m = DungeonManager.createSecretMonster(level, d, new BlockPos(x, y, z), 1.0, 1.0);
            // A null monster is skipped, so a ring can hold fewer mobs than count.
            if (m == null) continue;
            // The id is recorded before spawning and removed again if the level refuses the
            // entity, so only mobs actually added stay in optionalEntities and e.mobs.
            d.optionalEntities.add(m.getUUID());
            if (level.addFreshEntity(m)) {
                e.mobs.add(m.getUUID());
                CreatureFx.emerge(level, m);
            } else d.optionalEntities.remove(m.getUUID());
        }
    }

    private static boolean allDead(ServerLevel level, GateEvent e) {
        // Ids that no longer resolve in this level, whether removed or not loaded, count as dead
        // and are pruned, so the list shrinks as mobs fall.
        e.mobs.removeIf(id -> {
            Entity x = level.getEntity(id);
            return x == null || !x.isAlive();
        });
        return e.mobs.isEmpty();
    }

    private static void killMobs(ServerLevel level, GateEvent e) {
        // discard removes the mob without a death, and clearing the list keeps allDead from seeing
        // the ids again.
        for (UUID id : e.mobs) {
            Entity x = level.getEntity(id);
            if (x != null) x.discard();
        }
        e.mobs.clear();
    }

    /**
     * Returns the first player in list order, not the closest, whose horizontal distance to the
     * block centre is within radius and whose height differs from the block's y by less than 6.
     */
    private static ServerPlayer playerNear(List<ServerPlayer> inside, BlockPos c, double radius) {
        for (ServerPlayer p : inside) {
            double dx = p.getX() - (c.getX() + 0.5);
            double dz = p.getZ() - (c.getZ() + 0.5);
            if (dx * dx + dz * dz <= radius * radius && Math.abs(p.getY() - c.getY()) < 6) return p;
        }
        return null;
    }

    private static void broadcast(ServerLevel level, DungeonInstance d, String key, ChatFormatting color) {
        broadcast(level, d, Component.translatable(key), color);
    }

    private static void broadcast(ServerLevel level, DungeonInstance d, Component msg, ChatFormatting color) {
        // Recipients come from DungeonManager.playersInside, not from the inside list that tick
        // receives.
        for (ServerPlayer p : DungeonManager.playersInside(level.getServer(), d)) {
            Msg.custom(p, Component.translatable("solomining.event.title").withStyle(color, ChatFormatting.BOLD),
                    msg.copy().withStyle(ChatFormatting.GRAY), Msg.KIND_SYSTEM);
        }
    }
}
