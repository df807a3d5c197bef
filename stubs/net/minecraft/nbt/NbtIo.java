// Stand-in for Minecraft's NbtIo (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nullable;

// The binary form of a compound: per entry a type id, the key and the value; a 0 id ends it.
public final class NbtIo {
    /**
     * Only the root compound's entries are written here, with no leading type id or name, whereas
     * the game writes the root's id and an empty name first. Files from the two formats are
     * therefore laid out differently.
     */
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeValue(tag, out);
    }

    /**
     * No size or depth limit here, unlike the game's reader, which counts bytes and nesting as it
     * reads.
     */
    public static CompoundTag read(DataInput in) throws IOException {
        return (CompoundTag) readValue(Tag.TAG_COMPOUND, in);
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(path))) {
            write(tag, out);
        }
    }

    // Null when there is no such file.
    @Nullable
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            return read(in);
        }
    }

    private static void writeValue(Object value, DataOutput out) throws IOException {
        if (value instanceof Byte b) out.writeByte(b);
        else if (value instanceof Integer i) out.writeInt(i);
        else if (value instanceof Long l) out.writeLong(l);
        else if (value instanceof Float f) out.writeFloat(f);
        else if (value instanceof Double d) out.writeDouble(d);
        else if (value instanceof String s) out.writeUTF(s);
        else if (value instanceof int[] ints) {
            out.writeInt(ints.length);
            for (int i : ints) out.writeInt(i);
        } else if (value instanceof ListTag list) {
            out.writeByte(list.getElementType());
            out.writeInt(list.size());
            for (Tag tag : list) writeValue(tag, out);
        } else {
            for (Map.Entry<String, Object> entry : ((CompoundTag) value).values.entrySet()) {
                out.writeByte(CompoundTag.typeOf(entry.getValue()));
                out.writeUTF(entry.getKey());
                writeValue(entry.getValue(), out);
            }
            out.writeByte(0);
        }
    }

    private static Object readValue(int type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return in.readByte();
            case Tag.TAG_INT: return in.readInt();
            case Tag.TAG_LONG: return in.readLong();
            case Tag.TAG_FLOAT: return in.readFloat();
            case Tag.TAG_DOUBLE: return in.readDouble();
            case Tag.TAG_STRING: return in.readUTF();
            case Tag.TAG_INT_ARRAY: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return ints;
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add((Tag) readValue(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte id = in.readByte(); id != 0; id = in.readByte()) {
                    String key = in.readUTF();
                    tag.values.put(key, readValue(id, in));
                }
                return tag;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
