// Stand-in for Minecraft (host): Registry, only the members the mod calls (the implementation is Forge's ForgeRegistry).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** getKey: the id of a registered value (the default id, or null, when not registered). */
    ResourceLocation m_7981_(T value);

    /** getOptional */
    Optional<T> m_6612_(ResourceLocation id);

    /** get: the value, or the default value (or null) when absent. */
    T m_7745_(ResourceLocation id);
}
