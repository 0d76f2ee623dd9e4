// Stand-in for Forge (host): ModConfig, a config spec registered by a mod under a file name.
package net.minecraftforge.fml.config;

import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /** Loads the spec from dotted-path values (as in the TOML file) and tells the mod: Loading, or Reloading when already loaded. */
    public void load(Map<String, ?> values) {
        boolean reload = spec.isLoaded();
        spec.load(values);
        container.post(reload ? new ModConfigEvent.Reloading(this) : new ModConfigEvent.Loading(this));
    }

    /** Loads every value at its default, as for a freshly created file. */
    public void load() {
        load(Map.of());
    }

    public void unload() {
        if (!spec.isLoaded()) return;
        container.post(new ModConfigEvent.Unloading(this));
        spec.unload();
    }

    @Override
    public String toString() {
        return type + " config " + fileName + " of " + getModId();
    }
}
