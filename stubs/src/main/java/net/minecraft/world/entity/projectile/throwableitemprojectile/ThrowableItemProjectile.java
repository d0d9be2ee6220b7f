/* Stand-in for Minecraft's ThrowableItemProjectile: a thrown item (snowball-like) that vanishes when it hits something. */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class ThrowableItemProjectile extends Projectile {
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Starts at the owner's eyes, slightly lowered, owned by it. */
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level,
                                      ItemStack item) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    /** The item it looks like when none was given. */
    protected abstract Item getDefaultItem();

    /** A thrown item is used up by any hit. */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!isRemoved()) {
            discard();
        }
    }
}
