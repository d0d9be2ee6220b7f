/*
 * The admin subcommand /solomining spawnat <x> <y> <z>: makes a gate at a given position in the
 * player's level through PortalManager.spawnPortalAt, which looks for a free spot within
 * SEARCH_RADIUS blocks of it. The player is told where the gate stands, or that there was no room.
 */
package com.melrodex.solomining.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.melrodex.solomining.dungeon.PortalData;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.util.Msg;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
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
        PortalData portal = PortalManager.spawnPortalAt(level, wanted, SEARCH_RADIUS, null, true);
        if (portal == null) {
            Msg.warn(player, Component.translatable("solomining.msg.spawnat_no_space",
                wanted.getX(), wanted.getY(), wanted.getZ()));
            return 0;
        }
        // The new gate lists no players and is not open, so its announcement reaches no one; tell
        // the admin here with the line a summoned gate shows.
        BlockPos pos = portal.pos.toBlockPos();
        Msg.send(player, Component.translatable("solomining.msg.portal_summoned",
            portal.gateType.display().copy().withStyle(ChatFormatting.BOLD),
            Component.translatable("solomining.hud.rank", portal.rank.displayName()).withStyle(portal.rank.formatting),
            pos.getX(), pos.getY(), pos.getZ()
        ).withStyle(ChatFormatting.GRAY));
        return 1;
    }
}
