/*
 * Passes every hit on a living entity through CompanionDamageLimiter before it is applied, so a
 * companion's hit on a dungeon monster is cut to the configured cap.
 */
package com.melrodex.solomining.mixin;

import com.melrodex.solomining.compat.CompanionDamageLimiter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float solomining$capCompanionDamage(final float amount, final ServerLevel level, final DamageSource source) {
        return CompanionDamageLimiter.capCompanionDamage((LivingEntity) (Object) this, source, amount);
    }
}
