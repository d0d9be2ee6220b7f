/* Stand-in for Minecraft's EntityBlock: marks a block whose placed states carry a block entity. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** Block.newBlockEntity, which the level calls when it stores the state at pos. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
