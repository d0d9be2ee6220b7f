package com.melrodex.gatecaller;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.melrodex.solomining.api.GateInfo;
import com.melrodex.solomining.api.GateRequest;
import com.melrodex.solomining.api.SoloMiningApi;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test-only mod beside Solo Mining (J12): the host's loader loads it from its own fabric.mod.json.
 * {@code /gatecaller RANK} runs the README's caller of the API at the player: spawns a gate of that
 * rank (elite, dunes), lists the gates, then closes the new one twice.
 */
public class GateCallerMod implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("gatecaller");

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> dispatcher.register(
                literal("gatecaller").then(argument("rank", word())
                        .executes(ctx -> call(ctx.getSource().getPlayerOrException(), getString(ctx, "rank"))))));
    }

    private static int call(ServerPlayer player, String rank) {
        ServerLevel level = player.level();
        Optional<UUID> id;
        try {
            id = SoloMiningApi.spawnGate(GateRequest.at(level, player.blockPosition().offset(5, 0, 0))
                    .rank(rank).type("elite").landscape("dunes"));
        } catch (IllegalArgumentException e) {
            LOGGER.info("refused: {}; {} gates", e.getMessage(), SoloMiningApi.gates().size());
            return 0;
        }
        for (GateInfo gate : SoloMiningApi.gates()) {
            LOGGER.info("{} gate of rank {} at {}", gate.type(), gate.rank(), gate.pos().toShortString());
        }
        id.ifPresent(gate -> LOGGER.info("closed: {}, again: {}", SoloMiningApi.closeGate(level.getServer(), gate),
                SoloMiningApi.closeGate(level.getServer(), gate)));
        return 1;
    }
}
