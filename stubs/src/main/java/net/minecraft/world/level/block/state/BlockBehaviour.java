/* Stand-in for Minecraft's BlockBehaviour: a block's settings (Properties) and the hooks a level or host calls. */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Right-click with an empty hand (or an item that did nothing); PASS lets the caller go on. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    /** Called while an entity's box overlaps the block. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** Settings of one block, chained while building it. */
    public static class Properties {
        float destroyTime;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean forceSolidOff;
        FluidState fluid = FluidState.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        /** The block's registry key; not kept (the registry knows the block's id). */
        public Properties setId(ResourceKey<Block> id) {
            return this;
        }

        /** Hardness (negative: cannot be mined); explosion resistance is not kept. */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        /** Entities pass through; the block does not count as solid. */
        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** Not a full opaque cube: its faces are not sturdy. */
        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        // Loot table, light, push reaction and sound are not kept: nothing here reads them back.
        public Properties noLootTable() {
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            return this;
        }

        public Properties sound(SoundType soundType) {
            return this;
        }

        /** Placing a block here simply overwrites it (plants, snow layers, fluids, air). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** Has a collision box but is too small to count as solid (lanterns, candles ...). */
        public Properties forceSolidOff() {
            this.forceSolidOff = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return noCollision().replaceable().noLootTable();
        }

        /** A fluid block: no collision, replaceable, holding the given fluid. */
        public Properties liquid(FluidState fluid) {
            this.fluid = fluid;
            return noCollision().replaceable().noLootTable();
        }
    }
}
