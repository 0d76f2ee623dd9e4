// Stand-in for Minecraft (host): IntArrayTag, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] m_128648_() {
        return values;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public String m_7916_() {
        return Arrays.toString(values);
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
