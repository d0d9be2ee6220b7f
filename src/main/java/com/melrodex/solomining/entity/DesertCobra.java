/*
 * A cobra of the sand temples and their fourth native. Up close it bites like every gate
 * creature; from a middle distance it also spits venom shards (GateShard.Kind.VENOM), which poison.
 * Everything else comes from GateCreature.
 */
package com.melrodex.solomining.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class DesertCobra extends GateCreature {
    /** Read by registerGoals inside the constructor, so it is a constant. */
    private static final Ranged SHARD = new Ranged(GateShard.Kind.VENOM, 2.5F, 50);

    public DesertCobra(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    @Override
    protected Ranged ranged() {
        return SHARD;
    }
}
