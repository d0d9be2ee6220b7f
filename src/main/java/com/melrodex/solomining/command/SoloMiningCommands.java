/*
 * Builds the whole /solomining command tree and sends its subcommands to DungeonManager,
 * PortalManager or HunterProgress, which do the work and hold the state. Admin-tier branches pass
 * through allowAdmin, which reads the live server config and turns a numeric level into a vanilla
 * permission check. The plaza branch is the only one here that edits dungeon state directly, and
 * each such write is followed by markDirty. Each executor defined here returns 1 whatever the
 * outcome and reports results through Msg.
 */
package com.melrodex.solomining.command;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.dungeon.DungeonManager;
import com.melrodex.solomining.dungeon.PortalManager;
import com.melrodex.solomining.progress.HunterProgress;
import com.melrodex.solomining.util.Msg;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Single entry point for the mod's commands.
 *
 * <p>{@code /solomining} holds everything; admin subcommands are gated by
 * {@link #allowAdmin}.
 */
public final class SoloMiningCommands {

    private SoloMiningCommands() {
    }

    /**
     * Fabric fires this callback each time the server builds its command dispatcher, so the tree
     * is rebuilt on every such build. registryAccess and env are ignored, so the same commands
     * exist on dedicated and integrated servers.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess, env) -> register(dispatcher));
    }

    /** Admin-tier gate: ungated unless the server config asks for operator permission. */
    private static boolean allowAdmin(CommandSourceStack source) {
        // The config is read on every check instead of being captured at registration, so edits to
        // INSTANCE apply to the next permission test without rebuilding the tree.
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        if (!cfg.adminCommandsRequireOp) {
            return true; // ungated
        }
        // With the gate on, the configured level becomes a vanilla PermissionCheck that is tested
        // against the source's own permissions.
        return permissionCheck(cfg.adminCommandPermissionLevel).check(source.permissions());
    }

    private static net.minecraft.server.permissions.PermissionCheck permissionCheck(int requiredLevel) {
        // Out-of-range levels are clamped before the switch, so default only ever sees 4. A
        // configured -3 becomes 0 and allows everyone, while 7 becomes 4 and demands owner level.
        return switch (Math.max(0, Math.min(4, requiredLevel))) {
            case 0 -> net.minecraft.commands.Commands.LEVEL_ALL;
            case 1 -> net.minecraft.commands.Commands.LEVEL_MODERATORS;
            case 2 -> net.minecraft.commands.Commands.LEVEL_GAMEMASTERS;
            case 3 -> net.minecraft.commands.Commands.LEVEL_ADMINS;
            default -> net.minecraft.commands.Commands.LEVEL_OWNERS;
        };
    }

    /** Designate the gate plaza: {@code /solomining plaza set [radius]}. */
    private static int setPlaza(ServerPlayer player, int radius) {
        // A new GatePlaza replaces any existing one outright. It takes the player's current
        // dimension and block position as its level and centre, so there is one plaza at most and
        // it can sit in any dimension.
        com.melrodex.solomining.dungeon.GatePlaza p = new com.melrodex.solomining.dungeon.GatePlaza();
        p.levelId = com.melrodex.solomining.world.DungeonLevels.id(player.level());
        p.center = com.melrodex.solomining.dungeon.PosData.of(player.blockPosition());
        p.radius = radius;
        com.melrodex.solomining.dungeon.DungeonManager.state().gatePlaza = p;
        com.melrodex.solomining.dungeon.DungeonManager.markDirty();
        net.minecraft.core.BlockPos c = player.blockPosition();
        Msg.success(player, Component.translatable("solomining.msg.plaza_set",
            c.getX(), c.getY(), c.getZ(), radius));
        return 1;
    }

    /**
     * On a literal, requires both hides it from suggestions and blocks execution for sources that
     * fail the predicate. On plaza it covers set, clear and info alike.
     */
    private static void register(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("solomining")
            // Player tier: how a hunter finds and links to their portal.
            .then(literal("ping")
                .executes(ctx -> {
                    // getPlayerOrException throws a command syntax error when the source is not a
                    // player, so this and the other caller-only subcommands fail from the console
                    // or a command block.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    PortalManager.pingNearestPortal(p, true);
                    return 1;
                }))
            .then(literal("ready")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    DungeonManager.ready(p);
                    return 1;
                }))
            .then(literal("rescue")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Only the false result gets a message here; any feedback for a successful
                    // rescue is left to rescueFromDungeonDimension.
                    if (!DungeonManager.rescueFromDungeonDimension(p)) {
                        Msg.info(p, Component.translatable("solomining.msg.rescue_not_stuck"));
                    }
                    return 1;
                }))
            .then(literal("exit")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // No args: always the calling player.
                    DungeonManager.exitPlayer(p, true);
                    return 1;
                }))
            .then(literal("return")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    DungeonManager.returnToDungeon(p);
                    return 1;
                }))
            // Admin tier: portal + dungeon lifecycle.
            .then(literal("spawn").requires(SoloMiningCommands::allowAdmin)
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    PortalManager.spawnPortalNear(p, true);
                    return 1;
                }))
            .then(literal("close").requires(SoloMiningCommands::allowAdmin)
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    if (DungeonManager.closeDungeonOf(p)) {
                        Msg.success(p, Component.translatable("solomining.msg.dungeon_closed"));
                    } else {
                        Msg.warn(p, Component.translatable("solomining.msg.no_dungeon_to_close"));
                    }
                    return 1;
                }))
            .then(literal("expire").requires(SoloMiningCommands::allowAdmin)
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    if (PortalManager.expireNearestNow(p)) {
                        Msg.info(p, Component.translatable("solomining.msg.portal_expire_now"));
                    } else {
                        Msg.warn(p, Component.translatable("solomining.msg.no_unused_portal"));
                    }
                    return 1;
                }))
            // Gate plaza: `set` centres it on the player, `clear` removes it,
            // `info` reports it and its portal count.
            .then(literal("plaza").requires(SoloMiningCommands::allowAdmin)
                .then(literal("set")
                    .executes(ctx -> setPlaza(ctx.getSource().getPlayerOrException(), 24))
                    .then(argument("radius", integer(8, 96))
                        .executes(ctx -> setPlaza(ctx.getSource().getPlayerOrException(),
                            getInteger(ctx, "radius")))))
                .then(literal("clear")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // Clearing is unconditional: it sets the field to null and reports success
                        // even when no plaza was set.
                        DungeonManager.state().gatePlaza = null;
                        DungeonManager.markDirty();
                        Msg.success(p, Component.translatable("solomining.msg.plaza_cleared"));
                        return 1;
                    }))
                .then(literal("info")
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        // Reads through PortalManager.activePlaza() rather than state().gatePlaza.
                        // Info therefore shows whatever that method treats as active, and the
                        // portal count is taken for that same plaza.
                        com.melrodex.solomining.dungeon.GatePlaza plaza =
                            PortalManager.activePlaza();
                        if (plaza == null) {
                            Msg.info(p, Component.translatable("solomining.msg.plaza_none"));
                        } else {
                            net.minecraft.core.BlockPos c = plaza.centerPos();
                            Msg.info(p, Component.translatable("solomining.msg.plaza_info",
                                plaza.levelId, c.getX(), c.getY(), c.getZ(), plaza.radius,
                                PortalManager.plazaPortalCount(plaza),
                                SoloMiningConfig.INSTANCE.gatePlazaMaxPortals));
                        }
                        return 1;
                    })))
            // Player tier: your own run stats, or another player's.
            .then(literal("stats")
                .executes(ctx -> {
                    // Output goes to the command source; the stats shown are the calling player's
                    // own.
                    HunterProgress.sendStats(ctx.getSource(), ctx.getSource().getPlayerOrException());
                    return 1;
                })
                .then(argument("player", EntityArgument.player())
                    .executes(ctx -> {
                        // EntityArgument.player() must resolve to exactly one player, or the
                        // command fails before sendStats runs. This branch has no admin gate, so
                        // anyone can view another player's stats, and it also works from the
                        // console.
                        HunterProgress.sendStats(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"));
                        return 1;
                    })))
            .then(TestCommands.build(SoloMiningCommands::allowAdmin))
            .then(SpawnAtCommand.build(SoloMiningCommands::allowAdmin))
            // Player tier: find the nearest portal and ping it.
            .then(literal("where")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // nearestPortal yields an Optional. A present result is pinged directly, and
                    // an empty one only produces a warning.
                    PortalManager.nearestPortal(p).ifPresentOrElse(
                        res -> PortalManager.pingPortal(p, res, true),
                        () -> Msg.warn(p, Component.translatable("solomining.msg.no_active_portal")));
                    // Like the other executors here it returns 1 even when nothing was found, so
                    // the result count never tells success from failure.
                    return 1;
                }))
        );
    }
}
