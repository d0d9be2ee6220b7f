/*
 * Stand-in for the optional companion mod's API: tamed companions kept in memory (entity UUID to
 * owner UUID). The host tames one with tame.
 */
package com.melrodex.loyalcompanions.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LoyalCompanionsApi {
    private static final Map<UUID, UUID> OWNERS = new HashMap<>();

    public static boolean isCompanion(Entity entity) {
        return OWNERS.containsKey(entity.getUUID());
    }

    public static Optional<UUID> getCompanionOwner(Entity entity) {
        return Optional.ofNullable(OWNERS.get(entity.getUUID()));
    }

    /** True when the attacker or the direct source of the damage is a companion. */
    public static boolean isCompanionDamageSource(DamageSource source) {
        return getCompanionAttacker(source).isPresent();
    }

    /** The living companion that caused the damage, directly or through a projectile. */
    public static Optional<LivingEntity> getCompanionAttacker(DamageSource source) {
        for (Entity entity : new Entity[] {source.getEntity(), source.getDirectEntity()}) {
            if (entity instanceof LivingEntity living && isCompanion(living)) {
                return Optional.of(living);
            }
        }
        return Optional.empty();
    }

    /** Host: makes the entity a companion of the owner (a player's UUID). */
    public static void tame(Entity companion, UUID owner) {
        OWNERS.put(companion.getUUID(), owner);
    }
}
