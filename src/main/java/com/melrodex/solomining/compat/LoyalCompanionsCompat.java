/*
 * Answers companion questions: whether an entity is a companion, who owns it, and whether a
 * companion caused some damage and which one. It returns false or empty when the companion mod is
 * absent or the input is null. Every public method checks isLoaded() before reaching Impl, the
 * only code that calls the mod's API, so that API is used only when the mod is installed.
 */
package com.melrodex.solomining.compat;

import com.melrodex.loyalcompanions.api.LoyalCompanionsApi;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Optional compatibility layer for Loyal Companions.
 * Solo Mining must keep running even when that mod is not installed.
 */
public final class LoyalCompanionsCompat {
    /**
     * Null until isLoaded() first runs; after that it holds the lookup result for every later
     * call.
     */
    private static Boolean loaded;

    private LoyalCompanionsCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("loyalcompanions");
        }
        return loaded;
    }

    public static boolean isCompanion(Entity entity) {
        if (!isLoaded() || entity == null) {
            return false;
        }
        return Impl.isCompanion(entity);
    }

    public static Optional<UUID> owner(Entity entity) {
        if (!isLoaded() || entity == null) {
            return Optional.empty();
        }
        return Impl.owner(entity);
    }

    public static boolean isCompanionDamageSource(DamageSource source) {
        if (!isLoaded() || source == null) {
            return false;
        }
        return Impl.isCompanionDamageSource(source);
    }

    public static Optional<LivingEntity> companionAttacker(DamageSource source) {
        if (!isLoaded() || source == null) {
            return Optional.empty();
        }
        return Impl.companionAttacker(source);
    }

    /**
     * Holds every call into the mod's API, and each one is reached only after an outer method has
     * confirmed the mod is loaded.
     */
    private static final class Impl {
        static boolean isCompanion(Entity entity) {
            return LoyalCompanionsApi.isCompanion(entity);
        }

        static Optional<UUID> owner(Entity entity) {
            // The API returns an untyped Optional, so this keeps only a present UUID value. A null
            // Optional or a value of any other type becomes empty.
            Optional<?> owner = LoyalCompanionsApi.getCompanionOwner(entity);
            if (owner != null && owner.isPresent() && owner.get() instanceof UUID uuid) {
                return Optional.of(uuid);
            }
            return Optional.empty();
        }

        static boolean isCompanionDamageSource(DamageSource source) {
            return LoyalCompanionsApi.isCompanionDamageSource(source);
        }

        static Optional<LivingEntity> companionAttacker(DamageSource source) {
            // Same narrowing as owner(): only a present LivingEntity is kept, and anything else
            // becomes empty.
            Optional<?> attacker = LoyalCompanionsApi.getCompanionAttacker(source);
            if (attacker != null && attacker.isPresent() && attacker.get() instanceof LivingEntity living) {
                return Optional.of(living);
            }
            return Optional.empty();
        }
    }
}
