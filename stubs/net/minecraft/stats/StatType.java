// Stand-in for Minecraft (host): StatType, only the members the mod calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

/** A family of statistics, one Stat per value (e.g. "item used" per item). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public synchronized Stat<T> m_12902_(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
