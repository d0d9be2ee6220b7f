/* Stand-in for Minecraft's ServerBossEvent: a boss bar with the players who see it; joining and leaving print a line, and the host's client draws the bars its player sees. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    /** Every bar that some player sees, so the host's client can draw the ones shown to its player. */
    private static final Set<ServerBossEvent> SHOWN = new LinkedHashSet<>();
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) {
            SHOWN.add(this);
            System.out.println("[bossbar " + player.getName().getString() + "] shown: " + describe());
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            if (players.isEmpty()) {
                SHOWN.remove(this);
            }
            System.out.println("[bossbar " + player.getName().getString() + "] hidden: " + name.getString());
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    /** The visible bars the player sees, described. */
    public static List<String> shownTo(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (ServerBossEvent bar : SHOWN) {
            if (bar.visible && bar.players.contains(player)) {
                out.add(bar.describe());
            }
        }
        return out;
    }

    /** One line for a person: name, progress in percent and colour. */
    public String describe() {
        return name.getString() + " [" + Math.round(progress * 100.0F) + "%, " + color.name().toLowerCase() + "]";
    }
}
