// Replacement for the required mod ancientwarfare (core): AWCoreItems, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.forge.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.lanriren.ancientwarfare.core.item.CommandBatonItem;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;

/** The core's items: the NPC spawner, the command baton and the two modern-profession spawn eggs. */
public final class AWCoreItems {
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ancientwarfare");

    public static final RegistryObject<NpcSpawnerItem> NPC_SPAWNER = ITEMS.register("npc_spawner",
            () -> new NpcSpawnerItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<CommandBatonItem> COMMAND_BATON = ITEMS.register("command_baton",
            () -> new CommandBatonItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<NpcSpawnerItem.SpawnEgg> MODERN_SOLDIER_NPC_SPAWN_EGG = ITEMS.register("modern_soldier_npc_spawn_egg",
            () -> new NpcSpawnerItem.SpawnEgg("modern_soldier", new Item.Properties()));
    public static final RegistryObject<NpcSpawnerItem.SpawnEgg> SHIP_CAPTAIN_NPC_SPAWN_EGG = ITEMS.register("ship_captain_npc_spawn_egg",
            () -> new NpcSpawnerItem.SpawnEgg("ship_captain", new Item.Properties()));

    private AWCoreItems() {}
}
