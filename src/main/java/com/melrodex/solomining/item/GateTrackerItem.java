/*
 * The Gate Tracker. Using it pings the nearest gate in the player's dimension, like
 * /solomining ping, or warns that there is none. The item is not used up.
 */
package com.melrodex.solomining.item;

import com.melrodex.solomining.dungeon.PortalManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class GateTrackerItem extends Item {
    public GateTrackerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            PortalManager.pingNearestPortal(serverPlayer, true);
        }
        return InteractionResult.SUCCESS;
    }
}
