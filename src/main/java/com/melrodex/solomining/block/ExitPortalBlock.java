/*
 * Portal plane block that sends a server player out of the dungeon through
 * DungeonManager.exitPlayer, and shows reverse-portal particles.
 */
package com.melrodex.solomining.block;

import com.melrodex.solomining.dungeon.DungeonManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ExitPortalBlock extends PortalPlaneBlock {
	public ExitPortalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void onPortalActivated(ServerLevel level, BlockPos pos, Entity entity) {
		// Non-player entities reaching the plane are ignored.
		if (entity instanceof ServerPlayer player) {
			DungeonManager.exitPlayer(player, true);
		}
	}

	@Override
	protected SimpleParticleType particle() {
		return ParticleTypes.REVERSE_PORTAL;
	}
}
