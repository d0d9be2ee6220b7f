/* Stand-in for Minecraft's FallingBlock: the kind of block (sand, gravel) that falls when unsupported; no physics here. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
