/*
 * The admin subcommand /solomining spawnat <x> <y> <z>: makes a gate at a given position in the
 * player's level through PortalManager.spawnPortalAt, which looks for a free spot within
 * SEARCH_RADIUS blocks of it. The admin owns the gate, as with /solomining spawn, and is told where
 * it stands; levels where spawn refuses a gate are refused here too, as is a spot with no room.
 */
package com.melrodex.solomining.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.PortalData;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.util.Msg;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SpawnAtCommand {
    /** How far from the asked position a free spot may be, the same as a GateRequest's default. */
    private static final int SEARCH_RADIUS = 8;

    private SpawnAtCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build(Predicate<CommandSourceStack> allowed) {
        return literal("spawnat").requires(allowed)
            .then(argument("x", integer())
                .then(argument("y", integer())
                    .then(argument("z", integer())
                        .executes(ctx -> spawnAt(ctx.getSource().getPlayerOrException(),
                            new BlockPos(getInteger(ctx, "x"), getInteger(ctx, "y"), getInteger(ctx, "z")))))));
    }

    private static int spawnAt(ServerPlayer player, BlockPos wanted) {
        ServerLevel level = player.level();
        // The same dimension check as a summoned gate (PortalManager.spawnPortalNear).
        if (SoloMiningConfig.INSTANCE.restrictManualPortalsToAllowedDimensions && !PortalManager.isAllowedPortalDimension(level)) {
            Msg.warn(player, Component.translatable("solomining.msg.dimension_not_allowed"));
            return 0;
        }
        // The admin becomes owner and is listed, so the announcement tells them where it stands.
        PortalData portal = PortalManager.spawnPortalAt(level, wanted, SEARCH_RADIUS, data -> {
            data.owner = player.getUUID();
            data.allowedPlayers.add(player.getUUID());
        }, true);
        if (portal == null) {
            Msg.warn(player, Component.translatable("solomining.msg.spawnat_no_space",
                wanted.getX(), wanted.getY(), wanted.getZ()));
            return 0;
        }
        return 1;
    }
}
