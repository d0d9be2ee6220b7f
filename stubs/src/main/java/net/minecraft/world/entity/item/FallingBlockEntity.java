/* Stand-in for Minecraft's FallingBlockEntity: a block that falls, hurts what it lands on and becomes a block again. */
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    private boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Turns the block at pos into a falling entity: the block becomes air and the entity is added to the level. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Landing hurts living entities: perDistance for each block fallen past the first, at most max. */
    public void setHurtsEntities(float perDistance, int max) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = perDistance;
        this.fallDamageMax = max;
    }

    /** A block that cannot be placed where it lands just vanishes. */
    public void disableDrop() {
        this.dropItem = false;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || level == null) {
            return;
        }
        if (discardIfLost()) {
            return;
        }
        Vec3 v = getDeltaMovement().add(0.0, -0.04, 0.0);
        double ny = getY() + v.y;
        if (solidAt(getX(), ny, getZ())) {
            setPos(getX(), Math.floor(ny) + 1.0, getZ());
            land();
            return;
        }
        fallDistance -= v.y;
        setPos(getX(), ny, getZ());
        setDeltaMovement(v.scale(0.98));
    }

    private void land() {
        if (hurtEntities && level instanceof ServerLevel server) {
            float damage = Math.min((float) Math.ceil(fallDistance - 1.0) * fallDamagePerDistance, fallDamageMax);
            if (damage > 0.0F) {
                for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox(), Entity::isAlive)) {
                    living.hurtServer(server, server.damageSources().fallingBlock(this), damage);
                }
            }
        }
        BlockPos pos = blockPosition();
        if (level.getBlockState(pos).canBeReplaced()) {
            level.setBlock(pos, blockState, 3);
        } else if (dropItem && level instanceof ServerLevel server) {
            ItemEntity item = new ItemEntity(server, getX(), getY(), getZ(),
                    new net.minecraft.world.item.ItemStack(blockState.getBlock()));
            server.addFreshEntity(item);
        }
        discard();
    }
}
