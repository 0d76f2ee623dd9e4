// Stand-in for Minecraft (host): DimensionDataStorage, only the members the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

/**
 * Saved data by name, in memory. save() writes each dirty entry to its tag (kept here, as the
 * host would keep the file); data asked for again after being dropped is loaded from that tag.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T existing = m_164858_(load, name);
        if (existing != null) {
            return existing;
        }
        T created = create.get();
        m_164855_(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && saved.containsKey(name)) {
            data = load.apply(saved.get(name).m_6426_());
            if (data != null) {
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    /** save: every dirty entry is written to its tag and marked clean. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                saved.put(name, data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        });
    }
}
