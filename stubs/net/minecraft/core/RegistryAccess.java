// Stand-in for Minecraft (host): RegistryAccess, only the members the mod calls.
package net.minecraft.core;

/** Access to the registries a level knows; here the game registries (RegistryManager). */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The registries of BuiltInRegistries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
