/*
 * Registers the mod's three server-to-client payload types with Fabric and offers a send helper
 * that checks for null; register must run before sendTo is used with any of these payloads.
 */
package com.melrodex.solomining.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class SoloMiningNetwork {
    private SoloMiningNetwork() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SoloMiningToastPayload.TYPE, SoloMiningToastPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DungeonHudPayload.TYPE, DungeonHudPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PortalPingPayload.TYPE, PortalPingPayload.CODEC);
    }

    /**
     * Returns false without sending if either argument is null; true only means the payload was
     * handed to Fabric, not that the client received it.
     */
    public static boolean sendTo(final ServerPlayer player, final CustomPacketPayload payload) {
        if (player == null || payload == null) {
            return false;
        }
        ServerPlayNetworking.send(player, payload);
        return true;
    }
}
