/* Stand-in for Minecraft's ClientPacketListener: the client's connection handle to the server (no state needed). */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
