// Stand-in for Minecraft (host): the numeric tags (byte, short, int, long, float, double) in one class.
package net.minecraft.nbt;

/**
 * One class stands for all six vanilla numeric tag classes. Its text is the bare number, such as
 * 1, where vanilla writes 1b for a byte.
 */
public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public static NumericTag of(byte id, Number value) {
        return new NumericTag(id, value);
    }

    public int m_7047_() {
        return value.intValue();
    }

    public long m_7046_() {
        return value.longValue();
    }

    public double m_7061_() {
        return value.doubleValue();
    }

    public float m_7057_() {
        return value.floatValue();
    }

    public byte m_7063_() {
        return value.byteValue();
    }

    public short m_7053_() {
        return value.shortValue();
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    public String m_7916_() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag t && t.id == id && t.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
