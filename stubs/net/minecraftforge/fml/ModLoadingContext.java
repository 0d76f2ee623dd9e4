// Stand-in for Forge (host): ModLoadingContext, the active mod and config registration.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final ThreadLocal<ModContainer> active = new ThreadLocal<>();
    private ModContainer fallback;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        ModContainer container = active.get();
        return container != null ? container : fallback;
    }

    public void setActiveContainer(ModContainer container) {
        active.set(container);
        // The container is also shared as a fallback with every thread that has none of its own,
        // and null clears it, unlike Forge, which keeps the whole context per thread.
        fallback = container;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModContainer container = requireActive();
        registerConfig(type, spec, container.getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModContainer container = requireActive();
        ModConfig config = new ModConfig(type, spec, container, fileName);
        ModList.get().addConfig(config);
    }

    private ModContainer requireActive() {
        ModContainer container = getActiveContainer();
        if (container == null) throw new IllegalStateException("registerConfig called outside of mod loading");
        return container;
    }
}
