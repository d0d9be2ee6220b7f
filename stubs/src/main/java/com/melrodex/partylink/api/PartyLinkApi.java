/*
 * Stand-in for the optional party mod's API: parties kept in memory as sets of player UUIDs.
 * The host forms them with joinParty / leaveParty.
 */
package com.melrodex.partylink.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PartyLinkApi {
    /** Each member's party; all members of one party share the same set. */
    private static final Map<UUID, Set<UUID>> PARTIES = new HashMap<>();

    public static boolean isInParty(ServerPlayer player) {
        return PARTIES.containsKey(player.getUUID());
    }

    /** The party's members that are online now, the player included. */
    public static List<ServerPlayer> getOnlinePartyMembers(ServerPlayer player) {
        List<ServerPlayer> online = new ArrayList<>();
        Set<UUID> party = PARTIES.get(player.getUUID());
        if (party == null) {
            return online;
        }
        for (UUID id : party) {
            ServerPlayer member = id.equals(player.getUUID()) ? player
                    : player.level().getServer().getPlayerList().getPlayer(id);
            if (member != null) {
                online.add(member);
            }
        }
        return online;
    }

    /** Number of members, online or not; 0 outside a party. */
    public static int getPartySize(ServerPlayer player) {
        Set<UUID> party = PARTIES.get(player.getUUID());
        return party == null ? 0 : party.size();
    }

    public static boolean areInSameParty(ServerPlayer a, ServerPlayer b) {
        Set<UUID> party = PARTIES.get(a.getUUID());
        return party != null && party.contains(b.getUUID());
    }

    /** Host: puts player into mate's party (made if mate has none), leaving player's old party. */
    public static void joinParty(ServerPlayer player, ServerPlayer mate) {
        if (player.getUUID().equals(mate.getUUID())) {
            return;
        }
        leaveParty(player);
        Set<UUID> party = PARTIES.computeIfAbsent(mate.getUUID(), id -> new LinkedHashSet<>(List.of(id)));
        party.add(player.getUUID());
        PARTIES.put(player.getUUID(), party);
    }

    /** Host: takes the player out of their party; a party left with one member ends. */
    public static void leaveParty(ServerPlayer player) {
        Set<UUID> party = PARTIES.remove(player.getUUID());
        if (party == null) {
            return;
        }
        party.remove(player.getUUID());
        if (party.size() == 1) {
            PARTIES.remove(party.iterator().next());
        }
    }
}
