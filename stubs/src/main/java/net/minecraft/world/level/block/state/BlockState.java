/* Stand-in for Minecraft's BlockState: one block with one value per property; shared, never changed. */
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made by the block's StateDefinition only; use defaultBlockState() and setValue. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isInTag(tag, block);
    }

    public boolean isAir() {
        return block.properties.isAir;
    }

    /** Has a collision box large enough to stand on or to block a path. */
    public boolean isSolid() {
        return block.properties.hasCollision && !block.properties.forceSolidOff;
    }

    public boolean canBeReplaced() {
        return block.properties.replaceable;
    }

    public FluidState getFluidState() {
        return block.properties.fluid;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    /** A full solid cube: every face can carry something. */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return isSolid() && block.properties.canOcclude;
    }

    /** Walk-through blocks (plants, covers) need a solid block under them; others stand anywhere. */
    public boolean canSurvive(Level level, BlockPos pos) {
        if (block.properties.hasCollision || isAir() || !getFluidState().isEmpty()) {
            return true;
        }
        return level.getBlockState(pos.below()).isSolid();
    }

    /** Hardness; negative means it cannot be mined. */
    public float getDestroySpeed() {
        return block.properties.destroyTime;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    /** The shared state that differs from this one only in the given property. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + block);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    /** Right-click on the block; the host calls this after UseBlockCallback passed. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return block.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    /** An entity stands in or walks into the block. */
    public void entityInside(Level level, BlockPos pos, Entity entity) {
        block.entityInside(this, level, pos, entity);
    }

    /** "minecraft:chest[facing=north]". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(block)));
        if (!values.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                joiner.add(e.getKey().getName() + "=" + valueName(e.getKey(), e.getValue()));
            }
            text.append(joiner);
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
