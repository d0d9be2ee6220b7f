/* Stand-in for Minecraft's ServerBossEvent: a boss bar with the players who see it; joining and leaving print a line. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) {
            System.out.println("[bossbar " + player.getName().getString() + "] shown: " + describe());
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            System.out.println("[bossbar " + player.getName().getString() + "] hidden: " + name.getString());
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** One line for a person: name, progress in percent and colour. */
    public String describe() {
        return name.getString() + " [" + Math.round(progress * 100.0F) + "%, " + color.name().toLowerCase() + "]";
    }
}
