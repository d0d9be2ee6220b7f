/*
 * Carries the dungeon overlay state from server to client: a visibility flag, a title and three
 * text lines, a progress value with an accent color, and a boss name, health and color. write and
 * read move the fields in one fixed order, and CODEC ties them to the TYPE that SoloMiningNetwork
 * registers.
 */
package com.melrodex.solomining.network;

import com.melrodex.solomining.SoloMiningMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DungeonHudPayload(boolean visible,
                                Component title,
                                Component line1,
                                Component line2,
                                Component line3,
                                float progress,
                                int accent,
                                Component bossName,
                                float bossHealth,
                                int bossColor) implements CustomPacketPayload {
    public static final Identifier ID = SoloMiningMod.id("dungeon_hud");
    public static final CustomPacketPayload.Type<DungeonHudPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * The buffer is a RegistryFriendlyByteBuf because ComponentSerialization.STREAM_CODEC needs
     * registry access to encode components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonHudPayload> CODEC = StreamCodec.of(
            DungeonHudPayload::write,
            DungeonHudPayload::read
    );

    /**
     * write encodes every component, so none may be null; this hidden state uses empty components,
     * sets visible to false and sends a boss health of -1.0.
     */
    public static DungeonHudPayload hidden() {
        return new DungeonHudPayload(false, Component.empty(), Component.empty(), Component.empty(),
                Component.empty(), 0.0f, 0xFFFFFFFF, Component.empty(), -1.0f, 0xFFFFFFFF);
    }

    private static void write(final RegistryFriendlyByteBuf buf, final DungeonHudPayload payload) {
        // The order of these writes must match read exactly; swapping two of them would shift
        // every later field when the client decodes it.
        buf.writeBoolean(payload.visible);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.title);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.line1);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.line2);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.line3);
        buf.writeFloat(payload.progress);
        buf.writeInt(payload.accent);
        ComponentSerialization.STREAM_CODEC.encode(buf, payload.bossName);
        buf.writeFloat(payload.bossHealth);
        buf.writeInt(payload.bossColor);
    }

    /**
     * Decodes in write's order; the local hp is the boss health and goes back into that position
     * of the record.
     */
    private static DungeonHudPayload read(final RegistryFriendlyByteBuf buf) {
        boolean visible = buf.readBoolean();
        Component title = ComponentSerialization.STREAM_CODEC.decode(buf);
        Component line1 = ComponentSerialization.STREAM_CODEC.decode(buf);
        Component line2 = ComponentSerialization.STREAM_CODEC.decode(buf);
        Component line3 = ComponentSerialization.STREAM_CODEC.decode(buf);
        float progress = buf.readFloat();
        int accent = buf.readInt();
        Component boss = ComponentSerialization.STREAM_CODEC.decode(buf);
        float hp = buf.readFloat();
        int bossColor = buf.readInt();
        return new DungeonHudPayload(visible, title, line1, line2, line3, progress, accent, boss, hp, bossColor);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
