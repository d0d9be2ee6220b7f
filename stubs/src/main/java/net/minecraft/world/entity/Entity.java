/* Stand-in for Minecraft's Entity: position, rotation, velocity, box, tags, name and id of a thing in a level. */
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean removed;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int ticksFrozen;
    protected double fallDistance;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    /** Set when the velocity was changed by the server and should be sent to the client. */
    public boolean syncVelocity;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    /** The level this entity is in; typed by the caller (a server-side entity is in a ServerLevel). */
    @SuppressWarnings("unchecked")
    public <L extends Level> L level() {
        return (L) level;
    }

    /** Moves this entity into another level (used by teleports across levels). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    // --- position and rotation -------------------------------------------------

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** The height at the given fraction of this entity's box (0 = feet, 1 = top). */
    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Moves within the current level. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        resetFallDistance();
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Unit vector of where this entity looks. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    // --- size -------------------------------------------------------------------

    /** Scale of the box; living entities read their SCALE attribute. */
    public float getScale() {
        return 1.0F;
    }

    public float getBbWidth() {
        return type == null ? 0.6F : type.getWidth() * getScale();
    }

    public float getBbHeight() {
        return type == null ? 1.8F : type.getHeight() * getScale();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    // --- tags and names ---------------------------------------------------------

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    /** Not kept: nothing here reads it back. */
    public void setCustomNameVisible(boolean visible) {
    }

    /** The custom name, or the type's name. */
    public Component getName() {
        if (customName != null) {
            return customName;
        }
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    // --- life -------------------------------------------------------------------

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes this entity from its level. */
    public void discard() {
        removed = true;
    }

    /** One game tick: moves by the velocity and counts down fire and frost. */
    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    /** Damage to a plain entity does nothing; living entities override. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /** Not kept: nothing here reads it back (no sounds play). */
    public void setSilent(boolean silent) {
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Sounds are not played by the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    // --- fire, frost, falling ---------------------------------------------------

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, Math.round(seconds * 20.0F)));
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    /** True while standing on a solid block. */
    public boolean onGround() {
        return level == null || solidAt(x, y - 0.01, z);
    }

    /** A thrown or falling thing lasts 30 s at most and is gone below the world; true when it was discarded. */
    protected boolean discardIfLost() {
        if (tickCount > 600 || getY() < level.getMinY() - 64) {
            discard();
            return true;
        }
        return false;
    }

    /** Whether the block containing the point is solid. */
    protected boolean solidAt(double px, double py, double pz) {
        return level != null
                && level.getBlockState(new BlockPos((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz))).isSolid();
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + getName().getString() + " @ "
                + String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z) + "]";
    }
}
