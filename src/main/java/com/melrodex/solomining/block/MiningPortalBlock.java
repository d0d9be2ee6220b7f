/*
 * Portal plane block that starts a dungeon run. When a server player activates it, the block looks
 * up the registered portal at that position and passes it to DungeonManager.enterPortal; without
 * one, the player gets an inactive-portal warning.
 */
package com.melrodex.solomining.block;

import com.melrodex.solomining.dungeon.DungeonManager;
import com.melrodex.solomining.dungeon.PortalData;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.util.Msg;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MiningPortalBlock extends PortalPlaneBlock {
	public MiningPortalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void onPortalActivated(ServerLevel level, BlockPos pos, Entity entity) {
		if (entity instanceof ServerPlayer player) {
			// The lookup goes by level and block position, so a block with no matching PortalData
			// at this spot only produces the warning.
			Optional<PortalData> portal = PortalManager.portalAt(level, pos);
			if (portal.isPresent()) {
				DungeonManager.enterPortal(player, portal.get());
			} else {
				Msg.warn(player, Component.translatable("solomining.msg.portal_inactive"));
			}
		}
	}

	@Override
	protected SimpleParticleType particle() {
		return ParticleTypes.PORTAL;
	}
}
