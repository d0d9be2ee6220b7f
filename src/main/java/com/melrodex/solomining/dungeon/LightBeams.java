/*
 * Draws server-side particle markers every tenth tick. When `gateLightBeams` is enabled, each
 * portal with a position in a loaded chunk gets a beam in its own level. Then, whatever that
 * setting is, each living miniboss of a running dungeon gets an aura in the dungeon level. Both
 * effects take their tint from `color`, which follows the rank's chat color.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.world.DungeonLevels;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

// Particle markers: a beam above each portal tinted by its rank, and an orbiting
// aura around living minibosses of running dungeons.
public final class LightBeams {
	private LightBeams() {}

	static void tick(MinecraftServer server) {
		// At 20 ticks per second this runs twice a second, which also sets how far the aura's ring
		// turns between draws.
		if (server.getTickCount() % 10 != 0) return;
		SoloMiningConfig config = SoloMiningConfig.INSTANCE;
		if (config.gateLightBeams) {
			for (PortalData portal : DungeonManager.state().portals) {
				if (portal.pos == null) continue;
				ServerLevel level = DungeonLevels.byId(server, portal.levelId);
				BlockPos pos = portal.pos.toBlockPos();
				// Portals in unloaded chunks are skipped, so no particles are sent there.
				if (!level.isLoaded(pos)) continue;
				// The beam starts 3 blocks above the stored position, offset by 1 on x and 0.5 on
				// z, and rises 40 blocks.
				beam(level, pos.getX() + 1.0, pos.getY() + 3.0, pos.getZ() + 0.5, color(portal.rank), 40);
			}
		}
		// Miniboss UUIDs are looked up only in this level, so an elite that is elsewhere gets no
		// aura.
		ServerLevel gate = DungeonLevels.dungeonLevel(server);
		for (DungeonInstance dungeon : DungeonManager.state().dungeons) {
			if (dungeon.dungeonPos == null || dungeon.phase != DungeonPhase.RUNNING || dungeon.miniBossEntities == null) continue;
			for (UUID id : dungeon.miniBossEntities) {
				// A UUID that resolves to nothing, to a non-living entity or to a dead one fails
				// this check and is skipped.
				if (gate.getEntity(id) instanceof LivingEntity elite && elite.isAlive()) {
					aura(gate, elite, color(dungeon.rank), server.getTickCount());
				}
			}
		}
	}

	// A rotating ring of dust at the elite's feet plus a few end-rod motes around its body.
	public static void aura(ServerLevel level, LivingEntity elite, int color, int tick) {
		DustParticleOptions tint = new DustParticleOptions(color, 1.6F);
		// The radius is at least 0.9. For example, a width of 0.6 gives 0.48 and is raised to 0.9,
		// while a width of 1.4 gives 1.12.
		double radius = Math.max(0.9, elite.getBbWidth() * 0.8);
		// Since `tick` advances by 10 between calls, the ring turns 0.5 radians per draw.
		double spin = tick * 0.05;
		for (int i = 0; i < 14; i++) {
			double angle = spin + i * (Math.PI * 2) / 14.0;
			// A count of 1 with zero spread places each of the 14 points exactly on the circle,
			// about 0.45 radians apart.
			level.sendParticles(tint, elite.getX() + Math.cos(angle) * radius, elite.getY() + 0.15,
					elite.getZ() + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
		}
		level.sendParticles(ParticleTypes.END_ROD, elite.getX(), elite.getY() + elite.getBbHeight() * 0.5, elite.getZ(),
				2, radius * 0.6, elite.getBbHeight() * 0.4, radius * 0.6, 0.01);
	}

	// A vertical pillar of dust with end-rod streaks along it, capped by a small
	// end-rod burst at the top.
	public static void beam(ServerLevel level, double x, double y, double z, int color, int height) {
		DustParticleOptions tint = new DustParticleOptions(color, 3.0F);
		// With a height of 40, a dust particle lands every 0.8 blocks, which is about 50
		// particles.
		for (double h = 0; h < height; h += 0.8) {
			level.sendParticles(tint, false, true, x, y + h, z, 1, 0.05, 0.2, 0.05, 0.0);
		}
		// End-rod streaks appear at heights 1, 5, …, 37, which gives 10 of them for a 40-block
		// beam.
		for (double h = 1; h < height; h += 4) {
			level.sendParticles(ParticleTypes.END_ROD, false, true, x, y + h, z, 1, 0.05, 0.5, 0.05, 0.0);
		}
		level.sendParticles(ParticleTypes.END_ROD, false, true, x, y + height, z, 2, 0.25, 0.25, 0.25, 0.01);
	}

	// Reads the rank's own chat-format color so the beam matches the rank label;
	// white when there is no rank or no color.
	static int color(PortalRank rank) {
		// For example, rank A uses GOLD, so its beam takes gold's RGB value.
		if (rank == null) return 0xFFFFFF;
		Integer value = TextColor.fromLegacyFormat(rank.formatting).getValue();
		return value == null ? 0xFFFFFF : value;
	}
}
