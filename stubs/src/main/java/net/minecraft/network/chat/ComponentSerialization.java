/* Stand-in for Minecraft's ComponentSerialization: the stream codec that writes and reads a Component. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private static final int ARG_COMPONENT = 0;
    private static final int ARG_STRING = 1;
    private static final int ARG_INT = 2;
    private static final int ARG_LONG = 3;
    private static final int ARG_FLOAT = 4;
    private static final int ARG_DOUBLE = 5;
    private static final int ARG_BOOLEAN = 6;

    /** Writes kind, text or key, args, colour, format flags and siblings, in that order. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /**
     * Minecraft encodes components through their codec as NBT; this stub writes its own layout,
     * which only its read can decode, and turns any Component that is not a MutableComponent into
     * a literal of its getString text, dropping its style.
     */
    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        MutableComponent c = component instanceof MutableComponent
                ? (MutableComponent) component : Component.literal(component.getString());
        buf.writeBoolean(c.translatable);
        buf.writeUtf(c.text);
        buf.writeVarInt(c.args.length);
        for (Object arg : c.args) {
            writeArg(buf, arg);
        }
        buf.writeVarInt(c.color == null ? -1 : c.color.ordinal());
        int flags = 0;
        for (ChatFormatting f : c.formats) {
            flags |= 1 << f.ordinal();
        }
        buf.writeInt(flags);
        buf.writeVarInt(c.siblings.size());
        for (Component s : c.siblings) {
            write(buf, s);
        }
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        boolean translatable = buf.readBoolean();
        String text = buf.readUtf();
        Object[] args = new Object[buf.readVarInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = readArg(buf);
        }
        MutableComponent c = new MutableComponent(translatable, text, args);
        int color = buf.readVarInt();
        ChatFormatting[] all = ChatFormatting.values();
        if (color >= 0) {
            c.color = all[color];
        }
        int flags = buf.readInt();
        for (ChatFormatting f : all) {
            if ((flags & (1 << f.ordinal())) != 0) {
                c.formats.add(f);
            }
        }
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) {
            c.siblings.add(read(buf));
        }
        return c;
    }

    private static void writeArg(RegistryFriendlyByteBuf buf, Object arg) {
        if (arg instanceof Component) {
            buf.writeByte(ARG_COMPONENT);
            write(buf, (Component) arg);
        } else if (arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
            buf.writeByte(ARG_INT);
            buf.writeInt(((Number) arg).intValue());
        } else if (arg instanceof Long) {
            buf.writeByte(ARG_LONG);
            buf.writeLong((Long) arg);
        } else if (arg instanceof Float) {
            buf.writeByte(ARG_FLOAT);
            buf.writeFloat((Float) arg);
        } else if (arg instanceof Double) {
            buf.writeByte(ARG_DOUBLE);
            buf.writeDouble((Double) arg);
        } else if (arg instanceof Boolean) {
            buf.writeByte(ARG_BOOLEAN);
            buf.writeBoolean((Boolean) arg);
        } else {
            buf.writeByte(ARG_STRING);
            buf.writeUtf(String.valueOf(arg));
        }
    }

    private static Object readArg(RegistryFriendlyByteBuf buf) {
        int kind = buf.readByte();
        switch (kind) {
            case ARG_COMPONENT: return read(buf);
            case ARG_INT: return buf.readInt();
            case ARG_LONG: return buf.readLong();
            case ARG_FLOAT: return buf.readFloat();
            case ARG_DOUBLE: return buf.readDouble();
            case ARG_BOOLEAN: return buf.readBoolean();
            default: return buf.readUtf();
        }
    }
}
