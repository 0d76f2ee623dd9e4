/*
 * Boots the mod and checks its start-up footprint in one pass: the event subscribers, how many
 * entries the mod adds to each registry, and its network channels with their message counts. It
 * also checks its single server config, the NPC factories the core uses to rebuild packed soldiers
 * and captains, and that the booted server ticks.
 */
package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;
import net.lanriren.ancientwarfare.worldwar.compat.LegacyItemMappings;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;
import org.junit.jupiter.api.Test;

class StartTest {
    private static List<String> ids(ForgeRegistry<?> registry) {
        // Keeps only keys in the mod's namespace and returns their paths sorted, so the exact-list
        // assertions below do not depend on registry order.
        return registry.getKeys().stream().filter(id -> id.m_135827_().equals(WorldWarMod.MOD_ID)).map(ResourceLocation::m_135815_).sorted().toList();
    }

    @Test
    void startLoadsContentChannelsConfigAndNpcFactories() {
        StandInLoader.State state = TestStart.boot();
        assertNotNull(state.mod(WorldWarMod.MOD_ID));
        assertTrue(state.subscribers().containsAll(List.of(WorldWarEvents.class.getName(), LegacyItemMappings.class.getName(),
                ArmySoldierInteractions.class.getName())), state.subscribers().toString());

        Map<String, Integer> counts = new TreeMap<>();
        for (ForgeRegistry<?> registry : RegistryManager.all()) {
            int n = ids(registry).size();
            // Registries with no mod entries are left out of the map. A registry that gains its
            // first mod entry therefore adds a key and fails the map comparison below.
            if (n > 0) counts.put(registry.getRegistryName().m_135815_(), n);
        }
        // -Daw_addon.tests=true (as the build runs the tests) adds the targeting test creature: 24 + 1 entity types.
        assertEquals(Map.of("block", 7, "block_entity_type", 5, "item", 27, "entity_type", 25, "menu", 3, "creative_mode_tab", 1), counts);
        // These are exact lists rather than contents checks: one entry in Registries.f_279569_ and
        // three in Registries.f_256798_. Registries.f_256939_ only needs to include the test
        // creature.
        assertEquals(List.of("world_war"), ids(RegistryManager.of(Registries.f_279569_)));
        assertTrue(ids(RegistryManager.of(Registries.f_256939_)).contains("targeting_test_creature"));
        // The test creature's type must create a Cow instance in the test level.
        assertInstanceOf(Cow.class, TestTargetingContent.CREATURE.get().m_20615_(TestStart.level()));
        assertEquals(List.of("aa_machine_gun", "headquarters", "ship_helm"), ids(RegistryManager.of(Registries.f_256798_)));

        Map<String, Integer> channels = new TreeMap<>();
        for (SimpleChannel channel : NetworkRegistry.getChannels()) {
            // Counts messages per mod channel, so a new message on controls or headquarters
            // changes a count and fails the next assertion.
            if (channel.getName().m_135827_().equals(WorldWarMod.MOD_ID)) channels.put(channel.getName().m_135815_(), channel.getMessages().size());
        }
        assertEquals(Map.of("controls", 5, "headquarters", 16), channels);

        List<ModConfig> configs = ModList.get().getConfigs().stream().filter(c -> c.getModId().equals(WorldWarMod.MOD_ID)).toList();
        assertEquals(1, configs.size());
        assertEquals(ModConfig.Type.SERVER, configs.get(0).getType());
        assertEquals("aw-world-war-server.toml", configs.get(0).getFileName());
        // Identity check: the registered config holds the same SERVER_SPEC instance that
        // WorldWarConfig exposes, not an equal copy.
        assertSame(WorldWarConfig.SERVER_SPEC, configs.get(0).getSpec());
        assertTrue(WorldWarConfig.SERVER_SPEC.isLoaded(), "the server start loads SERVER configs");

        // The core rebuilds packed soldiers and captains through the factories the mod registered.
        assertTrue(NpcSpawnerItem.hasExternalNpc("modern_soldier") && NpcSpawnerItem.hasExternalNpc("ship_captain"));
        Mob soldier = NpcSpawnerItem.createNpcFromStack(TestStart.level(), NpcSpawnerItem.createModernSoldier());
        Mob captain = NpcSpawnerItem.createNpcFromStack(TestStart.level(), NpcSpawnerItem.createShipCaptain());
        // The soldier is checked by exact entity type as well as by class, so a subclass
        // registered under another type would fail.
        assertSame(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), soldier.m_6095_());
        assertInstanceOf(ArmySoldierEntity.class, soldier);
        assertInstanceOf(ShipCaptainEntity.class, captain);

        long before = TestStart.level().m_46467_();
        TestStart.tick(5);
        // Five server ticks must raise the level's m_46467_ value by exactly five, one per tick.
        assertEquals(before + 5, TestStart.level().m_46467_());
    }
}
