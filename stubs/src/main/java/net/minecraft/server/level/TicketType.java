/* Stand-in for Minecraft's TicketType: the kind of a chunk-loading ticket (every chunk stays loaded here). */
package net.minecraft.server.level;

public class TicketType {
    public TicketType(long timeout, int flags) {
    }
}
