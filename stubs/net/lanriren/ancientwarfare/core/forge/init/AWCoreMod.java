// Replacement for the required mod ancientwarfare (core): AWCoreMod, the core's mod class (id "ancientwarfare").
package net.lanriren.ancientwarfare.core.forge.init;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.forge.config.AWTargetingConfig;

/** Registers the core's entity types, items, menu and tab, their attributes and the COMMON targeting config. */
@Mod("ancientwarfare")
public final class AWCoreMod {
    public AWCoreMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        AWCoreEntityTypes.ENTITIES.register(modBus);
        AWCoreItems.ITEMS.register(modBus);
        AWCoreMenus.MENUS.register(modBus);
        AWCoreCreativeTabs.TABS.register(modBus);
        modBus.addListener(AWCoreMod::attributes);
        modBus.addListener((ModConfigEvent.Loading event) -> AWTargetingConfig.onConfig(event));
        modBus.addListener((ModConfigEvent.Reloading event) -> AWTargetingConfig.onConfig(event));
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, AWTargetingConfig.SPEC);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        AttributeSupplier attributes = ModernSoldierNpcEntity.createAttributes().m_22265_();
        event.put(AWCoreEntityTypes.MODERN_SOLDIER_NPC.get(), attributes);
        event.put(AWCoreEntityTypes.SHIP_CAPTAIN_NPC.get(), attributes);
        event.put(AWCoreEntityTypes.FACTION_SOLDIER_NPC.get(), attributes);
    }
}
