package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;

/**
 * Remaps item ids that are no longer registered, so stacks saved in old worlds are not lost on load.
 * The former {@code naval_secondary_turret} id is mapped to {@link WorldWarContent#SMALL_TURRET}.
 */
@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyItemMappings {

    private LegacyItemMappings() {}

    @SubscribeEvent
    public static void remapItems(MissingMappingsEvent event) {
        // Only missing item ids in the aw_addon namespace are visited.
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(Registries.f_256913_, "aw_addon")) {
            // Ids not matched here are left unmapped and get the default missing-mapping handling.
            if (mapping.getKey().equals(WorldWarMod.id("naval_secondary_turret"))) {
                mapping.remap(WorldWarContent.SMALL_TURRET.get());
            }
        }
    }
}
