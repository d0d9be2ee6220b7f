/* Stand-in for Minecraft's DamageSource: what dealt damage (type name, causing entity, direct entity). */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(String type) {
        this(type, null, null);
    }

    /** The damage type name, e.g. "mob_attack". */
    public String type() {
        return type;
    }

    /** The entity responsible (the shooter of a projectile, the attacker of a melee hit). */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that touched the victim (the projectile itself, or the attacker). */
    public Entity getDirectEntity() {
        return directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource[" + type + (causingEntity == null ? "" : " by " + causingEntity.getName().getString()) + "]";
    }
}
