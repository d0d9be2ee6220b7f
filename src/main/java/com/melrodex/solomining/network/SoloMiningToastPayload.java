/*
 * Sends a toast to the client as a title, a message and an integer kind, whose meaning is left to
 * the receiving side. write and read use the same order, and CODEC pairs them with TYPE for
 * registration in SoloMiningNetwork.
 */
package com.melrodex.solomining.network;

import com.melrodex.solomining.SoloMiningMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SoloMiningToastPayload(Component title, Component message, int kind) implements CustomPacketPayload {
    public static final Identifier ID = SoloMiningMod.id("toast");
    public static final CustomPacketPayload.Type<SoloMiningToastPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SoloMiningToastPayload> CODEC = StreamCodec.of(
            SoloMiningToastPayload::write,
            SoloMiningToastPayload::read
    );

    /**
     * Both components use the registry-aware component codec, which is why the buffer must be a
     * RegistryFriendlyByteBuf; the kind follows as a plain four-byte int.
     */
    private static void write(final RegistryFriendlyByteBuf buf, final SoloMiningToastPayload payload) {
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.title);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.message);
        buf.writeInt(payload.kind);
    }

    private static SoloMiningToastPayload read(final RegistryFriendlyByteBuf buf) {
        Component title = ComponentSerialization.STREAM_CODEC.decode(buf);
        Component message = ComponentSerialization.STREAM_CODEC.decode(buf);
        int kind = buf.readInt();
        return new SoloMiningToastPayload(title, message, kind);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
