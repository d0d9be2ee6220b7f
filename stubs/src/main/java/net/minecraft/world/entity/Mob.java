/* Stand-in for Minecraft's Mob: a living entity with goals (registered by registerGoals, ticked each tick), a target and equipment drops. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        registerGoals();
    }

    /** Adds this mob's goals to goalSelector and targetSelector; called once from the constructor. */
    protected void registerGoals() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    // --- target --------------------------------------------------------------------

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** A target that is gone, dead or a creative/spectator player no longer counts. */
    public boolean canAttack(LivingEntity other) {
        if (other == null || other == this || !other.isAlive() || other.level != level) {
            return false;
        }
        return !(other instanceof Player player) || (!player.isCreative() && !player.isSpectator());
    }

    // --- flags ---------------------------------------------------------------------

    /** Not kept: nothing here reads it back. */
    public void setPersistenceRequired() {
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPermanentlyInvulnerable(boolean value) {
        this.invulnerable = value;
    }

    /** Leads are not kept by the stand-in. */
    public boolean isLeashed() {
        return false;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    // --- ticking and combat --------------------------------------------------------

    @Override
    public void aiStep() {
        if (noAi) {
            return;
        }
        if (level instanceof ServerLevel) {
            if (target != null && !canAttack(target)) {
                target = null;
            }
            targetSelector.tick();
            goalSelector.tick();
        }
        super.aiStep();
    }

    /** Walks one tick straight towards the point, stepping up single blocks; speedModifier scales MOVEMENT_SPEED. */
    public void stepTowards(double tx, double tz, double speedModifier) {
        double dx = tx - getX();
        double dz = tz - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        if (dist < 0.05 || level == null) {
            return;
        }
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier
                * (1.0 + 0.2 * effectLevel(MobEffects.SPEED) - 0.15 * effectLevel(MobEffects.SLOWNESS));
        double step = Math.min(dist, Math.max(0.0, Math.min(speed, 0.8)));
        double nx = getX() + dx / dist * step;
        double nz = getZ() + dz / dist * step;
        double ny = getY();
        if (solidAt(nx, ny, nz)) {
            if (solidAt(nx, ny + 1.0, nz) || solidAt(nx, ny + 2.0, nz)) {
                return;
            }
            ny = Math.floor(ny) + 1.0;
        }
        setPos(nx, ny, nz);
    }

    /** Melee hit: ATTACK_DAMAGE (with Strength/Weakness and the held item's bonus) as a mob attack. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE)
                + 3.0F * effectLevel(MobEffects.STRENGTH) - 4.0F * effectLevel(MobEffects.WEAKNESS);
        ItemStack weapon = getMainHandItem();
        if (!weapon.isEmpty()) {
            damage += weapon.getItem().getAttackDamageBonus();
        }
        // No knockback or enchantment effects are applied, which Minecraft's Mob.doHurtTarget
        // does.
        boolean hit = target.hurtServer(level, level.damageSources().mobAttack(this), Math.max(0.0F, damage));
        if (hit && target instanceof LivingEntity living && !weapon.isEmpty()) {
            weapon.getItem().hurtEnemy(weapon, living, this);
        }
        return hit;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    /** Equipment drops with its drop chance (8.5% unless set). */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only equipment drops here; Minecraft also rolls the entity type's loot table.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && random.nextFloat() < dropChances.getOrDefault(slot, 0.085F)) {
                spawnAtLocation(level, stack.copy());
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }
}
