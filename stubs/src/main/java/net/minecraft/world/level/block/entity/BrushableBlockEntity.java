/* Stand-in for Minecraft's BrushableBlockEntity: the loot table hidden in suspicious sand or gravel. */
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public class BrushableBlockEntity extends BlockEntity {
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public BrushableBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    /**
     * Finishes brushing: the block becomes its plain form (sand or gravel) and its loot table is
     * rolled once with the stored seed. Returns the loot for the caller to drop (empty without a table).
     */
    public List<ItemStack> brush(Level level) {
        List<ItemStack> loot = lootTable == null ? List.of() : LootTable.byKey(lootTable).getRandomItems(lootTableSeed);
        lootTable = null;
        if (getBlockState().getBlock() instanceof BrushableBlock brushable) {
            level.setBlock(getBlockPos(), brushable.getTurnsInto().defaultBlockState(), 3);
        }
        return loot;
    }
}
