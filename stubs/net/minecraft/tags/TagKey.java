// Stand-in for Minecraft (host): TagKey, only the members the mod calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag; its members are held here (the host would load them from tag data files). */
public final class TagKey<T> {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    public final ResourceKey<? extends Registry<T>> f_203867_;
    public final ResourceLocation f_203868_;
    private final Set<T> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203867_ = registry;
        this.f_203868_ = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry + "#" + location, k -> new TagKey<>(registry, location));
    }

    /** Adds a member to this tag (what the tag data would list). */
    public TagKey<T> add(T member) {
        members.add(member);
        return this;
    }

    public boolean contains(T member) {
        return members.contains(member);
    }

    @Override
    public String toString() {
        return "TagKey[" + f_203868_ + "]";
    }
}
