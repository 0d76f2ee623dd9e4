// Stand-in for Forge (host): RegistryObject, a named entry that resolves once its registry is filled.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final ResourceKey<? extends Registry<? super T>> registryKey;
    private T value;

    RegistryObject(ResourceLocation id, ResourceKey<? extends Registry<? super T>> registryKey) {
        this.id = id;
        this.registryKey = registryKey;
    }

    @Override
    public T get() {
        // A missing value makes get() look the id up in the registry here, on every call until it
        // is found; Forge's get() only returns the reference its registry update has set.
        T current = value != null ? value : lookup();
        return Objects.requireNonNull(current, () -> "Registry Object not present: " + id);
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        ForgeRegistry<?> registry = RegistryManager.of((ResourceKey) registryKey);
        value = registry.containsKey(id) ? (T) registry.getValue(id) : null;
        return value;
    }

    void updateReference(T resolved) {
        value = resolved;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + id + "]";
    }
}
