/*
 * Gives party-aware answers that collapse to a one-player party when the party mod is absent or
 * the player is in no party, so callers can treat every player the same way.
 */
package com.melrodex.solomining.compat;

import com.melrodex.partylink.api.PartyLinkApi;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional compatibility bridge for Party Link. Solo Mining still works alone when it is absent.
 */
public final class PartyLinkCompat {
    private static Boolean loaded;

    private PartyLinkCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("partylink");
        }
        return loaded;
    }

    public static List<ServerPlayer> onlinePartyMembersOrSelf(ServerPlayer player) {
        // isLoaded() is tested first, so the party API is never called without the mod.
        if (!isLoaded() || !PartyLinkApi.isInParty(player)) {
            return List.of(player);
        }
        List<ServerPlayer> members = PartyLinkApi.getOnlinePartyMembers(player);
        // An empty online list still yields the player, so the result is never empty.
        return members.isEmpty() ? List.of(player) : members;
    }

    public static int partySizeOrOne(ServerPlayer player) {
        if (!isLoaded() || !PartyLinkApi.isInParty(player)) {
            return 1;
        }
        return Math.max(1, PartyLinkApi.getPartySize(player));
    }

    public static boolean sameParty(ServerPlayer a, ServerPlayer b) {
        // The UUID match makes a player count as their own party mate even without the mod.
        return a.getUUID().equals(b.getUUID()) || (isLoaded() && PartyLinkApi.areInSameParty(a, b));
    }
}
