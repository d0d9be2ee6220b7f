/* Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: the subtitle text for a player's screen; the connection prints it. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public record ClientboundSetSubtitleTextPacket(Component text) {
}
