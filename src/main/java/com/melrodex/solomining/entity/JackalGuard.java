/*
 * A jackal-headed guard of the sand temples and their third native, also the Sand Pharaoh's
 * guard: sturdy and hard-hitting at a good pace.
 * Everything else comes from GateCreature.
 */
package com.melrodex.solomining.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class JackalGuard extends GateCreature {
    public JackalGuard(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 28.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }
}
