/*
 * The admin subcommand /solomining test <rank> [<type> [<landscape> [<ruler>]]]: summons a test
 * gate near the player whose dungeon gets the asked rank (fixed, so gear does not change it) and,
 * when given, gate type, landscape and ruler boss (1 or 2). The choices are written onto the new
 * PortalData the way SoloMiningApi.spawnGate writes them, and DungeonManager applies them when the
 * dungeon is made. Rank names are read like HunterProgress.parseRank reads them (E ... S+, or the
 * constant name such as s_star); type and landscape are enum names in any case. An unknown name
 * is refused with a message and no gate is made.
 */
package com.melrodex.solomining.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.melrodex.solomining.dungeon.DungeonGateType;
import com.melrodex.solomining.dungeon.Landscape;
import com.melrodex.solomining.dungeon.PortalData;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.dungeon.PortalRank;
import com.melrodex.solomining.progress.HunterProgress;
import com.melrodex.solomining.util.Msg;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TestCommands {
    private TestCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build(Predicate<CommandSourceStack> allowed) {
        return literal("test").requires(allowed)
            .then(argument("rank", word())
                .executes(ctx -> test(ctx, null, null, 0))
                .then(argument("type", word())
                    .executes(ctx -> test(ctx, getString(ctx, "type"), null, 0))
                    .then(argument("landscape", word())
                        .executes(ctx -> test(ctx, getString(ctx, "type"), getString(ctx, "landscape"), 0))
                        .then(argument("ruler", integer(1, 2))
                            .executes(ctx -> test(ctx, getString(ctx, "type"), getString(ctx, "landscape"),
                                getInteger(ctx, "ruler")))))));
    }

    /** ruler 0 means no ruler was asked for. */
    private static int test(CommandContext<CommandSourceStack> ctx, String typeName, String landscapeName, int ruler)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String rankName = getString(ctx, "rank");
        PortalRank rank = HunterProgress.parseRank(rankName);
        if (rank == null) {
            Msg.error(player, Component.translatable("solomining.msg.unknown_rank", rankName,
                Arrays.stream(PortalRank.values()).map(PortalRank::displayName).collect(Collectors.joining(", "))));
            return 0;
        }
        DungeonGateType type = null;
        if (typeName != null) {
            type = byName(DungeonGateType.values(), typeName);
            if (type == null) {
                Msg.error(player, Component.translatable("solomining.msg.unknown_gate_type", typeName,
                    names(DungeonGateType.values())));
                return 0;
            }
        }
        Landscape landscape = null;
        if (landscapeName != null) {
            landscape = byName(Landscape.values(), landscapeName);
            if (landscape == null) {
                Msg.error(player, Component.translatable("solomining.msg.unknown_landscape", landscapeName,
                    names(Landscape.values())));
                return 0;
            }
        }
        DungeonGateType chosenType = type;
        Landscape chosenLandscape = landscape;
        // PortalManager reports a refused spawn itself, and a made gate is announced to the player.
        PortalData portal = PortalManager.spawnPortalNear(player, true, data -> {
            data.rank = rank;
            data.testRankFixed = true;
            if (chosenType != null) data.gateType = chosenType;
            if (chosenLandscape != null) data.testLandscape = chosenLandscape.name();
            // Stored zero-based; -1 leaves the ruler to chance.
            data.testBoss = ruler - 1;
        });
        return portal == null ? 0 : 1;
    }

    /** The constant whose name matches, ignoring case, or null. */
    private static <E extends Enum<E>> E byName(E[] values, String name) {
        for (E value : values) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return null;
    }

    private static String names(Enum<?>[] values) {
        return Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(", "));
    }
}
