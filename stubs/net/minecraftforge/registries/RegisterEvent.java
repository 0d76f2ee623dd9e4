// Stand-in for Forge (host): RegisterEvent, fired on each mod bus once per registry, in Forge's order.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import java.util.function.Supplier;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, ForgeRegistry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public ForgeRegistry<?> getForgeRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) ((ForgeRegistry<T>) registry).register(name, valueSupplier.get());
    }
}
