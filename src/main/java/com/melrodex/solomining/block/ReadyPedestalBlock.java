/*
 * The ready pedestal in a gate's lobby. A click marks the player ready; SoloMiningEvents routes
 * that click to DungeonManager.ready on the server, and the block answers it with the shared
 * server-side result.
 */
package com.melrodex.solomining.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ReadyPedestalBlock extends Block {
	public ReadyPedestalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		return ServerHandledUse.result();
	}
}
