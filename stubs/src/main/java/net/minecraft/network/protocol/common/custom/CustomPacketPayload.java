/* Stand-in for Minecraft's CustomPacketPayload: a mod payload with a type id. */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id under which a payload kind is registered and sent. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
