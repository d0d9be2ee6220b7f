/*
 * The Gate Catalyst. Using it summons a gate near the player, like /solomining spawn, through
 * PortalManager.spawnPortalNear as a forced spawn. One catalyst is used up only when a gate was
 * actually made; a refused spawn keeps it, and PortalManager tells the player why.
 */
package com.melrodex.solomining.item;

import com.melrodex.solomining.dungeon.PortalManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class GateCatalystItem extends Item {
    public GateCatalystItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            if (PortalManager.spawnPortalNear(serverPlayer, true) != null) {
                player.getItemInHand(hand).shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
