/*
 * Plans hidden floor traps for a dungeon once, then runs them every tick. plan() gathers candidate
 * tiles along the pass segments and inside ordinary zones and shuffles them with a seed taken from
 * the dungeon id. It then filters them by clearance, spacing, floor and headroom and stores the
 * survivors in dungeon.hiddenTraps. tick() walks that list: an idle trap a player stands on is
 * armed, and once its countdown passes, spring() hits nearby players by kind. The HiddenTrap
 * fields triggerGameTime, rearmGameTime and spent carry each trap's state between ticks, so plan()
 * must run before tick() finds anything.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hidden traps: invisible floor traps planted across the dungeon, mostly along the pass paths. Traps are kept away
 * from the dungeon start, the mini-boss reward chest and the boss zones, and their number is capped by the zone count.
 * <p>
 * A trap springs only when a player's feet are essentially ON the tile, and only after a short arming delay, so it
 * feels like a miscalculated step, never an ambush from range.
 */
public final class DungeonTraps {

    /**
     * Traps keep their kind as its name string, so the name is turned back into a Kind through
     * byName.
     */
    enum Kind {SPIKES, ARROWS, SNARE, FROST, FLAME, GAS;

        /**
         * A null or unrecognised name falls back to SPIKES, so a trap with a bad stored kind still
         * springs as spikes instead of failing.
         */
        static Kind byName(String s) {
            if (s != null) for (Kind k : values()) if (k.name().equalsIgnoreCase(s)) return k;
            return SPIKES;
        }
    }

    /** Ticks between a player stepping on a trap and it springing — the "miscalculated step" window. */
    static final int ARM_TICKS = 10;
    /** Keep this many blocks clear of any other trap when planting. */
    private static final int MIN_SPACING = 7;
    /** Keep this many blocks clear of the dungeon start so you never spawn on a trap. */
    private static final int START_CLEARANCE = 18;

    private DungeonTraps() {
    }

    /**
     * Plants hidden traps on walkable floor, biased onto the pass paths.
     */
    static void plan(ServerLevel level, DungeonInstance dungeon) {
        // Replaces any earlier list, so calling plan again re-plans from scratch.
        dungeon.hiddenTraps = new ArrayList<>();
        // The seed depends only on the dungeon id, so the same id gives the same candidate order
        // and kind picks.
        Random rng = new Random(dungeon.id.getLeastSignificantBits() ^ 0x5ec12e7L);
        List<DungeonBuilder.ZoneArea> zones = DungeonBuilder.zoneAreas(dungeon);
        // Without a dungeon position, 120 is the height handed to groundAt.
        int groundY = dungeon.dungeonPos == null ? 120 : dungeon.dungeonPos.y;
        // Without a dungeon position, the first zone's centre stands in as the start; this needs
        // at least one zone.
        BlockPos start = dungeon.dungeonPos == null ? zones.get(0).center() : dungeon.dungeonPos.toBlockPos();
        BlockPos eliteChest = DungeonBuilder.miniBossRewardChestPos(dungeon);

        // Candidate floor tiles: points along each pass path, plus a few random points inside every zone that is
        // neither the start nor a boss zone (fewer in side zones).
        List<int[]> candidates = new ArrayList<>();
        // Each segment has three points and is sampled as two legs, from seg[0] to seg[1] and from
        // seg[1] to seg[2].
        for (BlockPos[] seg : DungeonBuilder.passSegments(dungeon)) {
            addLine(candidates, seg[0], seg[1], rng);
            addLine(candidates, seg[1], seg[2], rng);
        }
        for (DungeonBuilder.ZoneArea z : zones) {
            if (z.start() || z.boss()) continue;
            // Random offsets stay 3 blocks inside the zone edges: with halfX 10, w is 15 and
            // nextInt(15) - 7 spans -7..7. The max(1, …) keeps the nextInt bound positive for tiny
            // zones.
            int w = Math.max(1, z.halfX() * 2 - 5), h = Math.max(1, z.halfZ() * 2 - 5);
            int n = z.side() ? 2 : 4;
            for (int i = 0; i < n; i++)
                candidates.add(new int[]{z.center().getX() + rng.nextInt(w) - (z.halfX() - 3),
                        z.center().getZ() + rng.nextInt(h) - (z.halfZ() - 3)});
        }
        // Shuffling mixes path and zone candidates, so the target cap isn't filled by the first
        // path segments alone.
        Collections.shuffle(candidates, rng);

        int rank = dungeon.rank == null ? 0 : Math.max(0, dungeon.rank.score);
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        // Example: rank 10, no extra per rank, 5 zones gives max(6, 5 + 4) + 5 = 14 traps. A
        // negative extra per-rank setting counts as 0.
        int target = Math.max(6, rank / 2 + 4 + rank * Math.max(0, cfg.extraTrapCountPerRank)) + zones.size();
        // Caps the total at 4 plus 3 per zone; in the example, min(14, 19) leaves 14.
        target = Math.min(target, 4 + zones.size() * 3);

        List<Kind> pool = poolFor(DungeonBuilder.theme(dungeon));
        for (int[] c : candidates) {
            // Stops at the target, but can finish with fewer traps if the candidates run out.
            if (dungeon.hiddenTraps.size() >= target) break;
            int x = c[0], z = c[1];
            // The clearance check is a square, not a circle: a tile is skipped only when it is
            // within 17 blocks on both axes.
            if (Math.abs(x - start.getX()) < START_CLEARANCE && Math.abs(z - start.getZ()) < START_CLEARANCE) continue;
            if (Math.abs(x - eliteChest.getX()) < 6 && Math.abs(z - eliteChest.getZ()) < 6) continue;
            if (insideBossZone(zones, x, z)) continue;
            // Spacing is checked only against traps already accepted, so the shuffled order
            // decides which of two close candidates survives.
            if (tooClose(dungeon, x, z)) continue;
            int y = DungeonBuilder.groundAt(level, x, z, groundY);
            BlockPos feet = new BlockPos(x, y + 1, z);
            BlockState under = level.getBlockState(feet.below());
            if (!under.getFluidState().isEmpty() || !under.isSolid()) continue; // keep off fluids and non-solid floor
            // Both the feet block and the block above must be non-solid so a player can actually
            // stand on the tile.
            if (level.getBlockState(feet).isSolid() || level.getBlockState(feet.above()).isSolid()) continue; // needs headroom
            HiddenTrap t = new HiddenTrap();
            t.pos = PosData.of(feet);
            // Picks uniformly from the weighted pool, so duplicated kinds come up more often.
            t.kind = pool.get(rng.nextInt(pool.size())).name();
            dungeon.hiddenTraps.add(t);
        }
    }

    /**
     * Adds interior points about every 8 blocks of Manhattan distance, never the endpoints. For
     * (0,0) to (24,0), steps is 3 and t is 1/4, 2/4 and 3/4, giving x = 6, 12 and 18. Legs shorter
     * than 8 blocks add nothing.
     */
    private static void addLine(List<int[]> candidates, BlockPos a, BlockPos b, Random rng) {
        int steps = (Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ())) / 8;
        // On ties the leg counts as x-major, so the jitter goes to z, across the direction of
        // travel.
        boolean xMajor = Math.abs(a.getX() - b.getX()) >= Math.abs(a.getZ() - b.getZ());
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / (steps + 1);
            int x = (int) Math.round(a.getX() + (b.getX() - a.getX()) * t);
            int z = (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t);
            // off-center by up to one block so traps don't sit in ruler-straight rows
            int off = rng.nextInt(3) - 1;
            if (xMajor) z += off;
            else x += off;
            candidates.add(new int[]{x, z});
        }
    }

    /**
     * Only zones flagged boss are tested, each through contains(x, z, 6).
     */
    private static boolean insideBossZone(List<DungeonBuilder.ZoneArea> zones, int x, int z) {
        for (DungeonBuilder.ZoneArea zone : zones)
            if (zone.boss() && zone.contains(x, z, 6)) return true;
        return false;
    }

    /**
     * Uses the same square test as the start clearance, so accepted traps are at least 7 apart on
     * at least one axis.
     */
    private static boolean tooClose(DungeonInstance dungeon, int x, int z) {
        for (HiddenTrap t : dungeon.hiddenTraps)
            if (Math.abs(t.pos.x - x) < MIN_SPACING && Math.abs(t.pos.z - z) < MIN_SPACING) return true;
        return false;
    }

    /** Trap kinds weighted toward spikes, plus the theme's kind counted twice. */
    private static List<Kind> poolFor(DungeonTheme theme) {
        // With the theme kind added and then duplicated by the next lines, the pool has six
        // entries: spikes 2/6, arrows 1/6, snare 1/6 and the theme kind 2/6.
        List<Kind> pool = new ArrayList<>(List.of(Kind.SPIKES, Kind.SPIKES, Kind.ARROWS, Kind.SNARE));
        switch (theme) {
            case ICE_WASTELAND -> pool.add(Kind.FROST);
            case SAND_TEMPLE, VOLCANIC_DEPTHS -> pool.add(Kind.FLAME);
            default -> pool.add(Kind.GAS);
        }
        pool.add(pool.get(pool.size() - 1));
        return pool;
    }

    // ---------------------------------------------------------------------------------------------
    // Runtime: arm/spring, damage, and a faint hint so attentive players are rewarded (never guaranteed).
    // ---------------------------------------------------------------------------------------------
    static void tick(ServerLevel level, DungeonInstance dungeon, List<ServerPlayer> players) {
        // The list is null before plan runs; either way nothing happens.
        if (dungeon.hiddenTraps == null || dungeon.hiddenTraps.isEmpty()) return;
        long now = level.getGameTime();
        // Hints fire when (now + i*17) % 40 is 0, so each trap shows one every 40 ticks, staggered
        // by its index so hints don't all appear on the same tick.
        boolean hint = SoloMiningConfig.INSTANCE.hiddenTrapHints;
        for (int i = 0; i < dungeon.hiddenTraps.size(); i++) {
            HiddenTrap t = dungeon.hiddenTraps.get(i);
            if (t.pos == null) continue;
            // "Armed" is encoded in triggerGameTime: >0 means a countdown to spring. Springing happens from here.
            if (t.triggerGameTime > 0) {
                // An armed trap skips the player check, so stepping on it again doesn't restart
                // its countdown.
                if (now >= t.triggerGameTime) spring(level, dungeon, t, players, now);
                continue;
            }
            // A spent trap stays dead for good; otherwise it waits until rearmGameTime before it
            // can be tripped again.
            if (t.spent || now < t.rearmGameTime) continue;
            // Idle and re-armed: does a player's body touch the tile?
            for (ServerPlayer p : players)
                if (steppedOn(p, t)) {
                    // One arm per tick is enough, even with several players on the tile.
                    arm(level, t, now);
                    break;
                }
            // Faint hint: an occasional wisp over the tile, shown only while a player is within 14 blocks.
            if (hint && t.triggerGameTime == 0 && (now + i * 17L) % 40L == 0L && anyoneWithin(players, t, 14))
                level.sendParticles(hintParticle(Kind.byName(t.kind)), t.pos.x + 0.5, t.pos.y + 0.05, t.pos.z + 0.5,
                        2, 0.3, 0.0, 0.3, 0.0);
        }
    }

    /** True when the player's feet are essentially on the tile — the only way to trip it. */
    private static boolean steppedOn(ServerPlayer p, HiddenTrap t) {
        // Spectators, creative players and dead players never trip a trap.
        if (p.isSpectator() || p.isCreative() || !p.isAlive()) return false;
        double dx = p.getX() - (t.pos.x + 0.5);
        double dz = p.getZ() - (t.pos.z + 0.5);
        double dy = p.getY() - t.pos.y;
        // The hit box is ±0.8 blocks around the tile centre, the tile's half width plus half the
        // player's 0.6 width, so only feet that touch the tile count; feet from just below the
        // tile to 1.5 above it.
        return Math.abs(dx) <= 0.8 && Math.abs(dz) <= 0.8 && dy > -1.0 && dy < 1.5;
    }

    /**
     * Compares squared distances; a radius of 14 means within 196.
     */
    private static boolean anyoneWithin(List<ServerPlayer> players, HiddenTrap t, double r) {
        for (ServerPlayer p : players)
            if (p.distanceToSqr(t.pos.x + 0.5, t.pos.y, t.pos.z + 0.5) <= r * r) return true;
        return false;
    }

    /**
     * The click and smoke here are the player's only warning during the ARM_TICKS delay.
     */
    private static void arm(ServerLevel level, HiddenTrap t, long now) {
        t.triggerGameTime = now + ARM_TICKS;
        BlockPos p = t.pos.toBlockPos();
        level.playSound(null, p, SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.BLOCKS, 1f, 0.6f);
        level.sendParticles(ParticleTypes.SMOKE, p.getX() + 0.5, p.getY() + 0.1, p.getZ() + 0.5, 6, 0.3, 0.02, 0.3, 0.01);
    }

    private static void spring(ServerLevel level, DungeonInstance dungeon, HiddenTrap t, List<ServerPlayer> players, long now) {
        // Clearing the countdown first makes the next tick treat the trap as idle, or spent, or
        // cooling down.
        t.triggerGameTime = 0;
        int cd = SoloMiningConfig.INSTANCE.hiddenTrapRearmSeconds;
        // A rearm setting of 0 or less makes traps one-shot. Otherwise, for example, 30 seconds
        // becomes 600 ticks; the long multiply avoids int overflow.
        if (cd <= 0) t.spent = true;
        else t.rearmGameTime = now + cd * 20L;
        DungeonManager.markDirty();
        Kind kind = Kind.byName(t.kind);
        BlockPos p = t.pos.toBlockPos();
        double cx = p.getX() + 0.5, cz = p.getZ() + 0.5;
        int rank = dungeon.rank == null ? 0 : Math.max(0, dungeon.rank.score);
        // Example: configured damage 4 and rank 6 gives 4 + 3 = 7.0; negative configured damage
        // counts as 0.
        float base = (float) (Math.max(0, SoloMiningConfig.INSTANCE.hiddenTrapDamage) + rank * 0.5);
        // Every player within 2.6 blocks of the tile at impact is hit; the arming delay gives them a chance to step off.
        List<ServerPlayer> victims = new ArrayList<>();
        for (ServerPlayer pl : players) {
            if (pl.isSpectator() || pl.isCreative() || !pl.isAlive()) continue;
            double dx = pl.getX() - cx, dz = pl.getZ() - cz, dy = pl.getY() - p.getY();
            // Victims are chosen at spring time within a 2.6-block horizontal radius, so someone
            // who stepped off during arming escapes, and bystanders can be hit.
            if (dx * dx + dz * dz <= 2.6 * 2.6 && dy > -1.5 && dy < 2.5) victims.add(pl);
        }
        switch (kind) {
            case SPIKES -> {
                level.playSound(null, p, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.BLOCKS, 1.2f, 0.7f);
                level.sendParticles(ParticleTypes.CRIT, cx, p.getY() + 0.3, cz, 30, 0.8, 0.4, 0.8, 0.25);
                for (ServerPlayer pl : victims) {
                    pl.hurtServer(level, level.damageSources().stalagmite(), base);
                    // Keeps horizontal motion but sets upward speed to 0.45, bouncing the player
                    // off the spikes; syncVelocity is set after changing it.
                    pl.setDeltaMovement(pl.getDeltaMovement().x, 0.45, pl.getDeltaMovement().z);
                    pl.syncVelocity = true;
                }
            }
            case ARROWS -> {
                level.playSound(null, p, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 1.2f, 0.8f);
                // Arrows ignore the victim list and hit whoever is in their path.
                shootArrows(level, p, rank);
            }
            case SNARE -> {
                level.playSound(null, p, SoundEvents.COBWEB_PLACE, SoundSource.BLOCKS, 1.3f, 0.7f);
                level.sendParticles(ParticleTypes.POOF, cx, p.getY() + 0.5, cz, 20, 0.7, 0.4, 0.7, 0.02);
                for (ServerPlayer pl : victims) {
                    // Slowness at amplifier 4 for 3 seconds, then weakness for 5 seconds, plus 40%
                    // of the base damage.
                    pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 4));
                    pl.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                    pl.hurtServer(level, level.damageSources().sweetBerryBush(), base * 0.4f);
                }
            }
            case FROST -> {
                level.playSound(null, p, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.BLOCKS, 1.2f, 0.8f);
                level.sendParticles(ParticleTypes.SNOWFLAKE, cx, p.getY() + 0.6, cz, 40, 0.9, 0.6, 0.9, 0.04);
                for (ServerPlayer pl : victims) {
                    // Sets frozen ticks 60 above the freeze threshold, so the player starts out
                    // fully frozen.
                    pl.setTicksFrozen(pl.getTicksRequiredToFreeze() + 60);
                    pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
                    pl.hurtServer(level, level.damageSources().freeze(), base * 0.6f);
                }
            }
            case FLAME -> {
                level.playSound(null, p, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1.2f, 0.8f);
                level.sendParticles(ParticleTypes.FLAME, cx, p.getY() + 0.4, cz, 40, 0.7, 0.5, 0.7, 0.06);
                level.sendParticles(ParticleTypes.LAVA, cx, p.getY() + 0.2, cz, 6, 0.5, 0.1, 0.5, 0);
                for (ServerPlayer pl : victims) {
                    // Three seconds of fire plus half the base damage.
                    pl.igniteForSeconds(3f);
                    pl.hurtServer(level, level.damageSources().hotFloor(), base * 0.5f);
                }
            }
            case GAS -> {
                level.playSound(null, p, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1, 0.5f);
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, cx, p.getY() + 0.6, cz, 60, 1.2, 0.6, 1.2, 0);
                level.sendParticles(ParticleTypes.SNEEZE, cx, p.getY() + 0.4, cz, 25, 0.9, 0.4, 0.9, 0.02);
                for (ServerPlayer pl : victims) {
                    // Gas deals no direct damage; at rank 4, poison lasts 80 + 40 = 120 ticks.
                    pl.addEffect(new MobEffectInstance(MobEffects.POISON, 80 + rank * 10, 0));
                    pl.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0));
                }
            }
        }
    }

    /** Fires an arrow at the tile from each of the four cardinal points five blocks out, where there is air. */
    private static void shootArrows(ServerLevel level, BlockPos p, int rank) {
        // Arrows aim at the block just above the tile centre.
        double tx = p.getX() + 0.5, ty = p.getY() + 1.0, tz = p.getZ() + 0.5;
        int[][] shooters = {{5, 0}, {-5, 0}, {0, 5}, {0, -5}};
        for (int[] s : shooters) {
            BlockPos from = p.offset(s[0], 1, s[1]);
            // A shooter point is skipped unless it is air, so walls near the trap reduce the
            // arrows.
            if (!level.getBlockState(from).isAir()) continue;
            Arrow arrow = new Arrow(level, from.getX() + 0.5, from.getY() + 0.2, from.getZ() + 0.5,
                    new ItemStack(Items.ARROW), null);
            // These arrows can't be picked up, so traps can't be farmed for ammunition.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            // At rank 10 each arrow has base damage 5.0.
            arrow.setBaseDamage(2.0 + rank * 0.3);
            arrow.shoot(tx - arrow.getX(), ty - arrow.getY(), tz - arrow.getZ(), 1.6f, 1.5f);
            level.addFreshEntity(arrow);
        }
    }

    /**
     * Spikes, arrows and snare share the white ash hint, so only frost, flame and gas look
     * different.
     */
    private static SimpleParticleType hintParticle(Kind kind) {
        return switch (kind) {
            case FROST -> ParticleTypes.SNOWFLAKE;
            case FLAME -> ParticleTypes.SMOKE;
            case GAS -> ParticleTypes.SPORE_BLOSSOM_AIR;
            default -> ParticleTypes.WHITE_ASH;
        };
    }
}
