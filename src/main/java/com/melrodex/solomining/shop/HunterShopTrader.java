/*
 * Keeps one marked, AI-less villager beside a shop stand and turns it toward nearby players.
 * ensureAt spawns a villager one block west of the stand, or moves an existing one back there.
 * faceNearestPlayer rotates every marked villager around a position each time it is called. Both
 * find traders through isTrader and the shared TAG, and both do nothing while the hunterShopTrader
 * config switch is off.
 */
package com.melrodex.solomining.shop;

import com.melrodex.solomining.config.SoloMiningConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Der Hunter-Händler: ein stehender Dorfbewohner ohne KI mit Hunter-Namen, der
 * neben dem Standplatz steht und per Tag markiert ist.
 */
public final class HunterShopTrader {

    /**
     * Entity tag that marks a villager as the trader; every lookup here filters on it, so renaming
     * it leaves villagers tagged with the old value unfound.
     */
    public static final String TAG = "solomining_shop_trader";

    private HunterShopTrader() {
    }

    /** Dreht die Händler im Radius zum jeweils nächsten Spieler. */
    public static void faceNearestPlayer(ServerLevel level, BlockPos near) {
        if (!SoloMiningConfig.INSTANCE.hunterShopTrader) {
            return;
        }
        for (Villager villager : level.getEntitiesOfClass(Villager.class,
                new AABB(near).inflate(12.0), HunterShopTrader::isTrader)) {
            Player target = level.getNearestPlayer(villager, 10.0);
            if (target == null) {
                continue;
            }
            double dx = target.getX() - villager.getX();
            double dz = target.getZ() - villager.getZ();
            // Yaw 0 faces +Z while atan2(dz, dx) is measured from +X, hence the -90 shift; a
            // player due south (dx=0, dz=5) gives 90 - 90 = yaw 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            // Entity, head and body yaw are all set so the head and body never point different
            // ways.
            villager.setYRot(yaw);
            villager.setYHeadRot(yaw);
            villager.setYBodyRot(yaw);
            double dy = target.getEyeY() - villager.getEyeY();
            // Pitch is negative when looking up, so the elevation angle is negated; a player 3
            // blocks higher at horizontal distance 3 gives -45.
            villager.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        }
    }

    public static boolean isTrader(Entity entity) {
        // Null-safe so it can serve directly as the entity filter in both searches.
        return entity != null && entity.entityTags().contains(TAG);
    }

    /**
     * Stellt sicher, dass ein Händler am Standplatz steht, einen Block westlich
     * davon; existiert schon einer, wird er bloß dorthin zurückgesetzt.
     */
    public static void ensureAt(ServerLevel level, BlockPos stand) {
        if (!SoloMiningConfig.INSTANCE.hunterShopTrader) {
            return;
        }
        BlockPos spot = stand.west();
        // Only traders within 3 blocks of the stand count; one pushed further away is not found
        // and a second one is spawned.
        AABB area = new AABB(stand).inflate(3.0);
        List<Villager> existing = level.getEntitiesOfClass(Villager.class, area, HunterShopTrader::isTrader);
        if (!existing.isEmpty()) {
            // Only the first match is repositioned; any further tagged villagers in the box stay
            // where they are.
            Villager keep = existing.get(0);
            keep.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            return;
        }
        Villager trader = EntityTypes.VILLAGER.create(level, EntitySpawnReason.TRIGGERED);
        // Creation can fail and return null, in which case nothing is spawned this call.
        if (trader == null) {
            return;
        }
        // Yaw -90 faces east, i.e. toward the stand one block east of the spot.
        trader.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, -90.0F, 0.0F);
        trader.setYHeadRot(-90.0F);
        trader.setYBodyRot(-90.0F);
        // Without AI the villager does not wander off the spot, and persistence stops it from
        // despawning.
        trader.setNoAi(true);
        trader.setPermanentlyInvulnerable(true);
        trader.setSilent(true);
        trader.setPersistenceRequired();
        trader.setCustomName(Component.translatable("entity.solomining.hunter_trader")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        trader.setCustomNameVisible(true);
        // This tag is what ensureAt and faceNearestPlayer later find the villager by.
        trader.addTag(TAG);
        level.addFreshEntity(trader);
    }
}
