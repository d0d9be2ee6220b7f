/* Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's server-side connection handle. */
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Prints what a title or subtitle packet would show on the player's screen; other packets show nothing. */
    public void send(Object packet) {
        String name = player.getGameProfile().name();
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            System.out.println("[title " + name + "] " + title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            System.out.println("[subtitle " + name + "] " + subtitle.text().getString());
        }
    }
}
