// Stand-in for Forge (host): RegistryManager, every registry by its key, created on first use.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        // Any key gets a registry here, created empty on first request, while Forge only has the
        // registries it built at startup.
        return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(key, k -> {
            ForgeRegistry<V> registry = new ForgeRegistry<>((ResourceKey<Registry<V>>) key);
            String path = key.m_135782_().m_135815_();
            if (path.equals("item") || path.equals("block")) registry.setDefaultKey(new ResourceLocation("minecraft", "air"));
            return registry;
        });
    }

    public static synchronized List<ForgeRegistry<?>> all() {
        return new ArrayList<>(REGISTRIES.values());
    }
}
