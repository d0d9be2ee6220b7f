/* Stand-in for Minecraft's LivingEntity: health and attributes, effects that count down, equipment, damage and death. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private boolean dead;
    protected boolean invulnerable;
    /** Ticks the red hurt flash still shows; set by every damaging hit. */
    public int hurtTime;
    /** Ticks during which further damage is ignored. */
    public int damageCooldownTime;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = type == null ? null : FabricDefaultAttributeRegistry.get(type);
        if (defaults == null) {
            defaults = createLivingAttributes().build();
        }
        this.attributes = defaults.createInstances();
        this.health = getMaxHealth();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.SCALE);
    }

    // --- attributes and health -----------------------------------------------------

    /** The attribute instance, or null when this entity does not have the attribute. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float value) {
        this.health = Math.max(0.0F, Math.min(value, getMaxHealth()));
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    @Override
    public float getScale() {
        AttributeInstance scale = attributes.get(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    // --- rotation ----------------------------------------------------------------
    // Head and body rotation are not kept: nothing here reads them back.

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    // --- effects -------------------------------------------------------------------

    /** Adds the effect, or replaces a weaker one of the same kind; false when a stronger one stays. */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance old = effects.get(instance.getEffect());
        if (old != null && !instance.isStrongerThan(old)) {
            return false;
        }
        effects.put(instance.getEffect(), instance);
        if (instance.getEffect() == MobEffects.ABSORPTION) {
            setAbsorptionAmount(Math.max(absorption, 4.0F * (instance.getAmplifier() + 1)));
        }
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed != null) {
            onEffectEnded(removed);
        }
        return removed != null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    private void onEffectEnded(MobEffectInstance instance) {
        if (instance.getEffect() == MobEffects.ABSORPTION) {
            setAbsorptionAmount(0.0F);
        }
    }

    /** Amplifier + 1 of the effect, or 0 without it. */
    protected int effectLevel(Holder<MobEffect> effect) {
        MobEffectInstance instance = effects.get(effect);
        return instance == null ? 0 : instance.getAmplifier() + 1;
    }

    /** Runs the effects that act over time and counts every effect down, dropping the expired ones. */
    private void tickEffects(ServerLevel level) {
        int poison = effectLevel(MobEffects.POISON);
        if (poison > 0 && tickCount % Math.max(1, 25 >> (poison - 1)) == 0 && health > 1.0F) {
            hurtServer(level, level.damageSources().magic(), 1.0F);
        }
        int wither = effectLevel(MobEffects.WITHER);
        if (wither > 0 && tickCount % Math.max(1, 40 >> (wither - 1)) == 0) {
            hurtServer(level, level.damageSources().wither(), 1.0F);
        }
        int regeneration = effectLevel(MobEffects.REGENERATION);
        if (regeneration > 0 && tickCount % Math.max(1, 50 >> (regeneration - 1)) == 0) {
            heal(1.0F);
        }
        List<MobEffectInstance> expired = new ArrayList<>();
        for (MobEffectInstance instance : effects.values()) {
            if (!instance.tick()) {
                expired.add(instance);
            }
        }
        for (MobEffectInstance instance : expired) {
            effects.remove(instance.getEffect());
            onEffectEnded(instance);
        }
    }

    // --- equipment -----------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack stack = equipment.get(slot);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? getOffhandItem() : getMainHandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND, stack);
    }

    // --- ticking -------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (damageCooldownTime > 0) {
            damageCooldownTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
        if (level instanceof ServerLevel server && isAlive()) {
            tickEffects(server);
            tickHazards(server);
        }
    }

    /** A dead entity stays 20 ticks (its death pose), then leaves the level; players wait to respawn. */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            discard();
        }
    }

    /** Movement: velocity with gravity, stopped by solid blocks. Mobs run their goals first. */
    public void aiStep() {
        travel();
    }

    private void tickHazards(ServerLevel level) {
        if (isOnFire() && !fireImmune() && !hasEffect(MobEffects.FIRE_RESISTANCE) && tickCount % 20 == 0) {
            hurtServer(level, level.damageSources().onFire(), 1.0F);
        }
        if (getTicksFrozen() > 0) {
            if (getTicksFrozen() >= getTicksRequiredToFreeze() && tickCount % 40 == 0) {
                hurtServer(level, level.damageSources().freeze(), 1.0F);
            }
            setTicksFrozen(Math.max(0, getTicksFrozen() - 2));
        }
        if (getY() < level.getMinY() - 64) {
            hurtServer(level, new DamageSource("fell_out_of_world"), 4.0F);
        }
    }

    public boolean fireImmune() {
        return getType() != null && getType().fireImmune();
    }

    /** Falls when unsupported and moves by the velocity; lands on the top of solid blocks. */
    protected void travel() {
        if (level == null || isSpectator()) {
            return;
        }
        boolean grounded = onGround();
        Vec3 v = getDeltaMovement();
        if (!grounded) {
            v = v.add(0.0, -0.08, 0.0);
        } else if (v.y < 0.0) {
            v = new Vec3(v.x, 0.0, v.z);
        }
        if (v.lengthSqr() < 1.0E-7) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        double nx = getX() + v.x;
        double ny = getY() + v.y;
        double nz = getZ() + v.z;
        // Collision tests only the single point at the feet, not the bounding box as Minecraft
        // does.
        if (solidAt(nx, getY(), nz)) {
            nx = getX();
            nz = getZ();
            v = new Vec3(0.0, v.y, 0.0);
        }
        if (v.y < 0.0 && solidAt(nx, ny, nz)) {
            ny = Math.floor(ny) + 1.0;
            v = new Vec3(v.x, 0.0, v.z);
            resetFallDistance();
        } else if (v.y < 0.0) {
            fallDistance -= v.y;
        }
        setPos(nx, ny, nz);
        // Ground friction is 0.6 here, while Minecraft multiplies the block's friction by 0.91,
        // giving 0.546 on most blocks.
        double friction = grounded ? 0.6 : 0.91;
        setDeltaMovement(new Vec3(v.x * friction, v.y * 0.98, v.z * friction));
    }

    // --- damage and death ----------------------------------------------------------

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    /** The tickCount of the last hit by lastHurtByMob. */
    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    /** Whether this entity ignores the damage altogether. */
    protected boolean isInvulnerableTo(DamageSource source) {
        if (invulnerable && !"fell_out_of_world".equals(source.type())) {
            return true;
        }
        return ("on_fire".equals(source.type()) || "hot_floor".equals(source.type()))
                && (fireImmune() || hasEffect(MobEffects.FIRE_RESISTANCE));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || isInvulnerableTo(source) || damageCooldownTime > 0) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        float dealt = reduceDamage(source, amount);
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        hurtTime = 10;
        // Any hit during these 10 ticks is ignored, however large. Minecraft instead sets 20 ticks
        // of invulnerability, and in the first 10 of them lets a stronger hit deal the amount
        // above the last one.
        damageCooldownTime = 10;
        float fromAbsorption = Math.min(absorption, dealt);
        setAbsorptionAmount(absorption - fromAbsorption);
        setHealth(health - (dealt - fromAbsorption));
        if (isDeadOrDying()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                if (isDeadOrDying()) {
                    setHealth(1.0F);
                }
                return true;
            }
            die(source);
        }
        return true;
    }

    /** Armour and Resistance lower the damage. */
    protected float reduceDamage(DamageSource source, float amount) {
        double armor = Math.min(20.0, getAttributeValue(Attributes.ARMOR));
        float result = amount;
        if (!"magic".equals(source.type()) && !"wither".equals(source.type())
                && !"fell_out_of_world".equals(source.type())) {
            // This is a flat cut of 4% per armour point, capped at 20 points, with no toughness.
            // Minecraft lowers the armour it counts by damage / (2 + toughness / 4), so with 20
            // armour a 10-point hit deals 4 there against 2 here.
            result *= (float) (1.0 - armor / 25.0);
        }
        int resistance = effectLevel(MobEffects.RESISTANCE);
        if (resistance > 0) {
            result *= Math.max(0.0F, 1.0F - 0.2F * resistance);
        }
        return Math.max(0.0F, result);
    }

    /** Death: drops, then AFTER_DEATH. The body leaves the level 20 ticks later. */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        if (health > 0.0F) {
            health = 0.0F;
        }
        if (level instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /**
     * Gives null here, while Minecraft's LivingEntity gives the generic hurt sound; hurtServer
     * plays no sound.
     */
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    /**
     * Gives null here, while Minecraft gives the generic death sound; die plays no sound.
     */
    protected SoundEvent getDeathSound() {
        return null;
    }

    /** True when no solid block lies on the straight line between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (level == null || other.level != level) {
            return false;
        }
        double dx = other.getX() - getX();
        double dy = other.getEyeY() - getEyeY();
        double dz = other.getZ() - getZ();
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length > 128.0) {
            return false;
        }
        // Samples points every 0.5 blocks along the line, so a solid corner thinner than that can
        // be skipped; Minecraft traces the ray through every block it crosses.
        for (double d = 0.5; d < length; d += 0.5) {
            double f = d / length;
            if (solidAt(getX() + dx * f, getEyeY() + dy * f, getZ() + dz * f)) {
                return false;
            }
        }
        return true;
    }

    /** Drops what this entity leaves behind; plain living entities leave nothing. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    /** Throws a stack on the ground at this entity; returns the item entity, or null for an empty stack. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Spawns the item half a block up, while Minecraft's two-argument spawnAtLocation uses the
        // entity's own Y.
        ItemEntity item = new ItemEntity(level, getX(), getY() + 0.5, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
}
