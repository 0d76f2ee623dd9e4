// Stand-in for Forge (host): IForgeRegistry, only the members the mod (and the loader) call.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    boolean containsValue(V value);

    ResourceLocation getKey(V value);

    Collection<V> getValues();
}
