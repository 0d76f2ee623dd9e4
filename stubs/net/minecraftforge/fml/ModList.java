// Stand-in for Forge (host): ModList, the loaded mods (Valkyrien Skies counts as loaded: its stand-in is present).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.config.ModConfig;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /** Mods whose stand-ins ship in stubs/ without an @Mod class of their own. */
    private static final Set<String> PRESENT = Set.of("minecraft", "forge", "valkyrienskies", "geckolib");

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return PRESENT.contains(modId) || mods.containsKey(modId);
    }

    public List<ModContainer> getMods() {
        return Collections.unmodifiableList(new ArrayList<>(mods.values()));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    public void addMod(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    void addConfig(ModConfig config) {
        configs.add(config);
    }
}
