// Stand-in for Forge (host): ForgeRegistry, one registry: ids to values in registration order (also the vanilla Registry).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private final ResourceKey<Registry<V>> key;
    /**
     * Unlike Forge's registry, this stub keeps no integer ids, so no value here has a numeric id
     * to look up or save.
     */
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private ResourceLocation defaultKey;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    /** For defaulted registries (blocks, items: "minecraft:air"): the id unknown lookups fall back to. */
    public void setDefaultKey(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    public synchronized void register(ResourceLocation id, V value) {
        if (value == null) throw new IllegalArgumentException("Can't register null to " + getRegistryName() + " as " + id);
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + getRegistryName());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value already registered as " + byValue.get(value) + ", can't add it again as " + id);
        byId.put(id, value);
        byValue.put(value, id);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    public V getValue(ResourceLocation id) {
        V value = byId.get(id);
        return value == null && defaultKey != null ? byId.get(defaultKey) : value;
    }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(byId.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public ResourceLocation m_7981_(V value) {
        return getKey(value);
    }

    @Override
    public Optional<V> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public V m_7745_(ResourceLocation id) {
        return getValue(id);
    }

    /**
     * What a save does with an id this registry no longer has: posts MissingMappingsEvent on the
     * FORGE bus and returns the value a handler remapped it to, or null when nobody did.
     */
    public V resolveMissing(ResourceLocation id) {
        // Forge posts MissingMappingsEvent once per registry with every missing id when a world
        // loads, whereas here each call posts its own event for a single id.
        if (byId.containsKey(id)) return byId.get(id);
        MissingMappingsEvent.Mapping<V> mapping = new MissingMappingsEvent.Mapping<>(this, id);
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(key, List.of(mapping)));
        return mapping.getAction() == MissingMappingsEvent.Action.REMAP ? mapping.getTarget() : null;
    }

    @Override
    public String toString() {
        return "Registry[" + getRegistryName() + ", " + byId.size() + " entries]";
    }
}
