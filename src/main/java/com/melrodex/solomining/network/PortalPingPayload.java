/*
 * Tells a client about a portal marker: an id, a label, an exact double position and a dimension
 * name sent as text. write and read keep the same field order, and CODEC binds them to TYPE for
 * registration.
 */
package com.melrodex.solomining.network;

import com.melrodex.solomining.SoloMiningMod;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PortalPingPayload(UUID markerId,
                                Component label,
                                double x,
                                double y,
                                double z,
                                String dimension) implements CustomPacketPayload {
    public static final Identifier ID = SoloMiningMod.id("portal_ping");
    public static final CustomPacketPayload.Type<PortalPingPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalPingPayload> CODEC = StreamCodec.of(
            PortalPingPayload::write,
            PortalPingPayload::read
    );

    private static void write(final RegistryFriendlyByteBuf buf, final PortalPingPayload payload) {
        // The order UUID, label, x, y, z, dimension must match read; the dimension goes through
        // writeUtf, so both sides use the default string length limit.
        buf.writeUUID(payload.markerId);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.label);
        buf.writeDouble(payload.x);
        buf.writeDouble(payload.y);
        buf.writeDouble(payload.z);
        buf.writeUtf(payload.dimension);
    }

    private static PortalPingPayload read(final RegistryFriendlyByteBuf buf) {
        UUID markerId = buf.readUUID();
        Component label = ComponentSerialization.STREAM_CODEC.decode(buf);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        String dimension = buf.readUtf();
        return new PortalPingPayload(markerId, label, x, y, z, dimension);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
