/*
 * Mod entry point that wires everything onto the mod event bus while it is being constructed. In
 * that constructor it adds the research setup listener, registers content, optionally registers
 * test content, adds two externally spawnable NPCs, the server config file and the two network
 * channels.
 */
package net.lanriren.ancientwarfare.worldwar;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;

@Mod(WorldWarMod.MOD_ID)
public final class WorldWarMod {
    public static final String MOD_ID = "aw_addon";

    public WorldWarMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(WorldWarResearch::onCommonSetup);
        WorldWarContent.register(modBus);
        // Boolean.getBoolean is true only when the JVM system property aw_addon.tests equals
        // "true", ignoring case, so test targeting content is off unless that property is set.
        if (Boolean.getBoolean("aw_addon.tests")) {
            TestTargetingContent.register(modBus);
        }
        // Each factory calls get() on the entity holder inside the lambda, so the holder is read
        // each time an NPC is spawned, not while this constructor runs; the trailing float is
        // passed to NpcSpawnerItem as is.
        NpcSpawnerItem.registerExternalNpc("modern_soldier", level -> WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(level), 1.3F);
        NpcSpawnerItem.registerExternalNpc("ship_captain", level -> WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(level), 1.4F);
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, WorldWarConfig.SERVER_SPEC, "aw-world-war-server.toml");

        WorldWarNetwork.register();
        HeadquartersNetwork.register();
    }

    /**
     * Builds a ResourceLocation in this mod's namespace, for example id("headquarters") gives
     * aw_addon:headquarters.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
