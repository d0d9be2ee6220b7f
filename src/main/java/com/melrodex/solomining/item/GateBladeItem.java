/*
 * The blade of a gear line: a plain sword whose every melee hit also runs the line's on-hit
 * effect (GearSet.onBladeHit) on the target, on the server side.
 */
package com.melrodex.solomining.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GateBladeItem extends Item {
    /** The gear line this blade belongs to. */
    public final GearSet set;

    public GateBladeItem(Item.Properties properties, GearSet set) {
        super(properties);
        this.set = set;
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.hurtEnemy(stack, target, attacker);
        // The effect is applied where the hit is decided, on the server.
        if (!target.level().isClientSide()) {
            set.onBladeHit(target);
        }
    }
}
