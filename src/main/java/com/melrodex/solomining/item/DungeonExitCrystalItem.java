/*
 * The Dungeon Exit Crystal, handed out on entering a gate. Using it leaves the current run the
 * same way as /solomining exit: DungeonManager.exitPlayer decides whether leaving is allowed and
 * sends the player home. The work happens on the server only.
 */
package com.melrodex.solomining.item;

import com.melrodex.solomining.dungeon.DungeonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class DungeonExitCrystalItem extends Item {
    public DungeonExitCrystalItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            DungeonManager.exitPlayer(serverPlayer, true);
        }
        return InteractionResult.SUCCESS;
    }
}
