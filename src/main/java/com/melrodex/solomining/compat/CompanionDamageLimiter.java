/*
 * Lowers one hit's damage to the configured per-hit cap when a companion strikes a dungeon
 * monster, and passes every other hit through unchanged. Each check returns the original amount as
 * soon as it fails, so capping needs all of them to pass.
 */
package com.melrodex.solomining.compat;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.DungeonManager;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Caps the damage a Loyal Companions companion deals to a dungeon monster in a single hit.
 */
public final class CompanionDamageLimiter {
    private CompanionDamageLimiter() {
    }

    public static float capCompanionDamage(LivingEntity victim, DamageSource source, float amount) {
        SoloMiningConfig config = SoloMiningConfig.INSTANCE;
        if (!config.loyalCompanionsIntegration) {
            return amount;
        }

        float cap = (float) config.companionMaxDamagePerHit;
        // A cap of zero or less turns the limit off, and the cheap config checks run before the
        // mod lookup. Example: cap 10 and amount 25 return 10, while amount 8 returns 8.
        if (cap <= 0.0F || amount <= cap || !LoyalCompanionsCompat.isLoaded()) {
            return amount;
        }

        if (victim == null || !DungeonManager.isDungeonMonster(victim)) {
            return amount;
        }

        if (!LoyalCompanionsCompat.isCompanionDamageSource(source)) {
            return amount;
        }

        return cap;
    }
}
