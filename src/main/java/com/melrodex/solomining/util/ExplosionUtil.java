/*
 * Shows an explosion at a block's centre using particles and a sound only, so no blocks are
 * touched. Particle count and spread grow with power.
 */
package com.melrodex.solomining.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Sichtbare Explosionen OHNE Blockschaden: nur Partikel und Knall, server-seitig.
 */
public final class ExplosionUtil {

	private ExplosionUtil() {
	}

	/** Visueller Explosions-Effekt ohne Blockzerstoerung. */
	public static void explode(ServerLevel level, BlockPos center, float power, boolean destroyBlocks) {
		double x = center.getX() + 0.5;
		double y = center.getY() + 0.5;
		double z = center.getZ() + 0.5;

		// At least 4 puffs; power 2.5 gives round(10) = 10, and the portal burst below then uses
		// max(80, 200) = 200 particles.
		int puffs = Math.max(4, Math.round(power * 4.0F));
		level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, puffs, power * 0.45, power * 0.25, power * 0.45, 0.02);
		level.sendParticles(ParticleTypes.PORTAL, x, y + 0.7, z, Math.max(80, puffs * 20),
			power * 0.55, power * 0.45, power * 0.55, 0.16);
		// With a null player the sound goes to everyone nearby; the pitch of 0.85 plays it
		// slightly lower than normal.
		level.playSound(null, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.0F, 0.85F);
	}
}
