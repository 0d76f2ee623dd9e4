// Stand-in for Minecraft (host): RegistryAccess, only the members the mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Access to the registries a level knows; here the game registries (RegistryManager). */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The registries of BuiltInRegistries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };

    default <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Registry<E> registry = (Registry<E>) net.minecraftforge.registries.RegistryManager.of((ResourceKey) key);
        return Optional.of(registry);
    }

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
