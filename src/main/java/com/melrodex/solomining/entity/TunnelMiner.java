/*
 * A small digger of the deep caves and their third native. Up close it fights like every gate
 * creature; from a middle distance it also throws rock shards (GateShard.Kind.ROCK), which slow.
 * Everything else comes from GateCreature.
 */
package com.melrodex.solomining.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class TunnelMiner extends GateCreature {
    /** Read by registerGoals inside the constructor, so it is a constant. */
    private static final Ranged SHARD = new Ranged(GateShard.Kind.ROCK, 3.0F, 60);

    public TunnelMiner(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27);
    }

    @Override
    protected Ranged ranged() {
        return SHARD;
    }
}
