// Stand-in for Minecraft (host): HolderLookup, only the members the mod calls.
package net.minecraft.core;

/** Lookup of registry contents; here only the Provider marker that RegistryAccess implements. */
public interface HolderLookup<T> {
    interface Provider {
    }
}
