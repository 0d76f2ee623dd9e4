// Stand-in for Minecraft (host): Tag, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    byte m_7060_();

    Tag m_6426_();

    String m_7916_();

    void m_6434_(DataOutput out) throws IOException;

    /** Reads the payload of a tag of the given id (binary NBT layout). */
    static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case TAG_BYTE: return NumericTag.of(id, in.readByte());
            case TAG_SHORT: return NumericTag.of(id, in.readShort());
            case TAG_INT: return NumericTag.of(id, in.readInt());
            case TAG_LONG: return NumericTag.of(id, in.readLong());
            case TAG_FLOAT: return NumericTag.of(id, in.readFloat());
            case TAG_DOUBLE: return NumericTag.of(id, in.readDouble());
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_LIST: return ListTag.read(in);
            case TAG_COMPOUND: return CompoundTag.read(in);
            case TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
