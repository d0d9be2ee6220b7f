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
        ResourceKey<Block> id;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean dropsLoot = true;
        boolean isAir;
        boolean replaceable;
        boolean forceSolidOff;
        FluidState fluid = FluidState.EMPTY;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        SoundType soundType = SoundType.STONE;

        public static Properties of() {
            return new Properties();
        }

        /** The block's registry key; Block reads it when it is built. */
        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /** Hardness (negative: cannot be mined) and explosion resistance. */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0f, explosionResistance);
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

        public Properties noLootTable() {
            this.dropsLoot = false;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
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
