// Replacement for the required mod ancientwarfare (core): AWCoreCreativeTabs, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.forge.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;

/**
 * The NPC tab: the command baton, and for each core profession no other mod supplies, its recruit
 * item and spawn egg (a supplied profession is listed by the supplying mod instead).
 */
public final class AWCoreCreativeTabs {
    static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "ancientwarfare");

    public static final RegistryObject<CreativeModeTab> NPC = TABS.register("npc", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.ancientwarfare.npc"))
            .m_257737_(() -> AWCoreItems.COMMAND_BATON.get().m_7968_())
            .m_257501_((parameters, output) -> {
                output.m_246326_(AWCoreItems.COMMAND_BATON.get());
                if (!NpcSpawnerItem.hasExternalNpc("modern_soldier")) {
                    output.m_246342_(NpcSpawnerItem.createModernSoldier());
                    output.m_246326_(AWCoreItems.MODERN_SOLDIER_NPC_SPAWN_EGG.get());
                }
                if (!NpcSpawnerItem.hasExternalNpc("ship_captain")) {
                    output.m_246342_(NpcSpawnerItem.createShipCaptain());
                    output.m_246326_(AWCoreItems.SHIP_CAPTAIN_NPC_SPAWN_EGG.get());
                }
            })
            .m_257652_());

    private AWCoreCreativeTabs() {}
}
