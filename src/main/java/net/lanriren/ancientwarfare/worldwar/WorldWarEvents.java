/*
 * Registers base attributes for the army soldier and ship captain entity types when Forge fires
 * attribute creation on the mod event bus.
 */
package net.lanriren.ancientwarfare.worldwar;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;

@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WorldWarEvents {

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // One supplier, built from the modern soldier's attribute builder, is shared by both
        // types, so they get identical stats.
        AttributeSupplier attributes = ModernSoldierNpcEntity.createAttributes().m_22265_();
        event.put(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), attributes);
        event.put(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), attributes);
    }

    private WorldWarEvents() {}
}
