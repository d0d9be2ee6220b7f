/* Stand-in for Minecraft's EntityBlock: marks a block whose placed states carry a block entity. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** The block entity for the state at pos, which the level calls when it stores the state. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
