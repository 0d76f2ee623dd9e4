// Replacement for the required mod ancientwarfare (core): AWCoreMenus, the menu type NpcInventoryMenu needs.
package net.lanriren.ancientwarfare.core.forge.init;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.lanriren.ancientwarfare.core.menu.NpcInventoryMenu;

/** The NPC inventory menu type; its client factory reads the NPC's entity id. */
public final class AWCoreMenus {
    static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "ancientwarfare");

    public static final RegistryObject<MenuType<NpcInventoryMenu>> NPC_INVENTORY = MENUS.register("npc_inventory",
            () -> IForgeMenuType.create((id, inventory, data) -> new NpcInventoryMenu(id, inventory, data.readInt())));

    private AWCoreMenus() {}
}
