/* Stand-in for Minecraft's DamageSources: makes the damage sources the mod and the stand-ins use. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Builds a new source on every call, where Minecraft's DamageSources reuses one cached
     * instance.
     */
    public DamageSource generic() {
        return new DamageSource("generic");
    }

    public DamageSource magic() {
        return new DamageSource("magic");
    }

    public DamageSource freeze() {
        return new DamageSource("freeze");
    }

    public DamageSource stalagmite() {
        return new DamageSource("stalagmite");
    }

    public DamageSource sweetBerryBush() {
        return new DamageSource("sweet_berry_bush");
    }

    public DamageSource hotFloor() {
        return new DamageSource("hot_floor");
    }

    public DamageSource onFire() {
        return new DamageSource("on_fire");
    }

    public DamageSource wither() {
        return new DamageSource("wither");
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob_attack", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player_attack", player, player);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) {
        return new DamageSource("mob_projectile", projectile, owner);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    /**
     * The causing entity stays null here, while Minecraft makes the falling block the causing
     * entity too.
     */
    public DamageSource fallingBlock(Entity block) {
        return new DamageSource("falling_block", block, null);
    }
}
