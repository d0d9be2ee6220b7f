/* Stand-in for Minecraft's AbstractArrow: a fired arrow; damage grows with speed; it is used up on hit. */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    /** Who may pick the arrow up again. */
    public enum Pickup {
        DISALLOWED
    }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        setPos(x, y, z);
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    @Override
    protected double getGravity() {
        return 0.05;
    }

    /** Damage is the speed times the base damage, rounded up. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        if (level instanceof ServerLevel server) {
            float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
            target.hurtServer(server, server.damageSources().arrow(this, getOwner()), damage);
        }
        discard();
    }

    /** The stand-in does not keep arrows stuck in blocks. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }
}
