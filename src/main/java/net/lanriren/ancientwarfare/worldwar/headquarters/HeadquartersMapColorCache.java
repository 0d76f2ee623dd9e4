/*
 * Caches sampled map colors per x/z key for a limited time, holding at most limit entries and
 * evicting the least recently used. Callers pass the current time to get and put, and ttl is
 * counted in the same units.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded LRU cache of sampled colors with expiry. */
public final class HeadquartersMapColorCache {

    private final int limit;
    private final long ttl;

    public record Key(int x, int z) {}

    public record Entry(int color, long sampledAt) {}

    /**
     * Access order (third argument true) moves each hit to the end, so the first key is always the
     * eldest one evicted.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(256, 0.75F, true);

    public HeadquartersMapColorCache(int limit, long ttl) {
        this.limit = Math.max(1, limit);
        this.ttl = Math.max(0L, ttl);
    }

    public Entry get(Key key, long now) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // An entry exactly ttl old still counts; an older one is removed on lookup.
        if (now - entry.sampledAt() > ttl) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    public void put(Key key, int color, long now) {
        entries.put(key, new Entry(color, now));
        while (entries.size() > limit) {
            entries.remove(entries.keySet().iterator().next());
        }
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }

    public Map<Key, Entry> snapshot() {
        return Map.copyOf(entries);
    }
}
