// Stand-in for Minecraft (host): DataSlot, only the members the mod calls.
package net.minecraft.world.inventory;

/** One synced int of a menu; remembers the last value it reported as changed. */
public abstract class DataSlot {
    private int prevValue;

    public static DataSlot m_39401_(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int m_6501_() {
                return data.m_6413_(index);
            }

            @Override
            public void m_6422_(int value) {
                data.m_8050_(index, value);
            }
        };
    }

    public abstract int m_6501_();

    public abstract void m_6422_(int value);

    /** True when the value changed since the last call. */
    public boolean m_39409_() {
        int current = m_6501_();
        boolean changed = current != prevValue;
        prevValue = current;
        return changed;
    }
}
