/* Stand-in for Minecraft's ItemEntity: a stack lying on the ground; falls, is picked up by a player who walks over it, despawns after 5 minutes. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    /** It never despawns. */
    public void setUnlimitedLifetime() {
        this.unlimitedLifetime = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || level == null) {
            return;
        }
        if (item.isEmpty()) {
            discard();
            return;
        }
        fall();
        if (pickupDelay > 0) {
            // Every delay counts down; Minecraft never counts down a delay of 32767, so that item
            // is never picked up.
            pickupDelay--;
        } else {
            // Pickup runs from the item here, and nearby equal stacks are never merged as in
            // Minecraft.
            for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                    p -> p.isAlive() && !p.isSpectator())) {
                player.getInventory().add(item);
                if (item.isEmpty()) {
                    discard();
                    return;
                }
            }
        }
        if (!unlimitedLifetime && ++age >= LIFETIME) {
            discard();
        }
    }

    /**
     * No block friction or floating in water, unlike Minecraft's item motion.
     */
    private void fall() {
        Vec3 v = getDeltaMovement();
        if (onGround() && v.y <= 0.0) {
            setDeltaMovement(new Vec3(v.x * 0.5, 0.0, v.z * 0.5));
            v = getDeltaMovement();
        } else {
            v = v.add(0.0, -0.04, 0.0);
        }
        if (v.lengthSqr() < 1.0E-6) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        double nx = getX() + v.x;
        double ny = getY() + v.y;
        double nz = getZ() + v.z;
        if (solidAt(nx, getY(), nz)) {
            nx = getX();
            nz = getZ();
        }
        if (v.y < 0.0 && solidAt(nx, ny, nz)) {
            ny = Math.floor(ny) + 1.0;
            v = new Vec3(v.x, 0.0, v.z);
        }
        setPos(nx, ny, nz);
        setDeltaMovement(v.scale(0.98));
    }
}
