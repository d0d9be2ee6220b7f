/*
 * Client entry point that connects server messages to the HUD. Each payload receiver moves onto
 * the client thread through execute before touching the static state of the toasts, the dungeon
 * box or the ping markers. Disconnecting clears that state so nothing carries over into the next
 * server.
 */
package com.melrodex.solomining.client;

import com.melrodex.solomining.SoloMiningMod;
import com.melrodex.solomining.client.creature.CreatureRenderers;
import com.melrodex.solomining.network.DungeonHudPayload;
import com.melrodex.solomining.network.PortalPingPayload;
import com.melrodex.solomining.network.SoloMiningToastPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public final class SoloMiningClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        CreatureRenderers.register();

        // Receivers may run off the render thread, so every handler defers its work through
        // execute.
        ClientPlayNetworking.registerGlobalReceiver(SoloMiningToastPayload.TYPE,
                (payload, context) -> context.client().execute(() -> SoloMiningToasts.show(
                        payload.title(), payload.message(), payload.kind())));
        ClientPlayNetworking.registerGlobalReceiver(DungeonHudPayload.TYPE,
                (payload, context) -> context.client().execute(() -> DungeonInfoBox.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(PortalPingPayload.TYPE,
                (payload, context) -> context.client().execute(() -> PortalPingMarkers.add(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            DungeonInfoBox.clear();
            PortalPingMarkers.clear();
        });
        // Both overlays are added after the existing HUD layers, so the dungeon box and then the
        // markers draw on top of them.
        HudElementRegistry.addLast(SoloMiningMod.id("dungeon_info_box"), DungeonInfoBox::render);
        HudElementRegistry.addLast(SoloMiningMod.id("portal_ping_markers"), PortalPingMarkers::render);
    }
}
