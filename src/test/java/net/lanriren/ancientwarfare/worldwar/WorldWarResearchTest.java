/*
 * Checks the Modernization research goal the mod registers at common setup: its name, its time of
 * 600, its single prerequisite and its resource list. It then checks that a second common setup
 * leaves exactly one goal with that id.
 */
package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.lanriren.ancientwarfare.core.common.research.ResearchResource;
import net.lanriren.ancientwarfare.core.research.ResearchGoal;
import net.lanriren.ancientwarfare.core.research.ResearchRegistry;
import org.junit.jupiter.api.Test;

class WorldWarResearchTest {
    @Test
    void modernizationIsRegisteredOnceAtCommonSetup() {
        TestStart.boot();
        ResearchGoal goal = ResearchRegistry.get(WorldWarResearch.MODERNIZATION).orElseThrow();
        assertEquals("Modernization", goal.name());
        assertEquals(600, goal.time());
        assertEquals(Set.of("advanced_siege_warfare"), goal.prerequisites());
        // The resources are compared as a List, so both the amounts and their order must match.
        assertEquals(List.of(new ResearchResource("ancientwarfare:tempered_iron", 16), new ResearchResource("ancientwarfare:iron_gear", 4),
                new ResearchResource("ancientwarfare:turret_components", 2), new ResearchResource("minecraft:gunpowder", 32),
                new ResearchResource("minecraft:redstone", 16), new ResearchResource("minecraft:copper_ingot", 16),
                new ResearchResource("minecraft:paper", 16)), goal.resources());

        // A second common setup on the mod's bus (the registry refuses a duplicate id) leaves the one goal.
        List<Runnable> work = new ArrayList<>();
        TestStart.boot().mod(WorldWarMod.MOD_ID).post(new FMLCommonSetupEvent(work));
        // The event collects deferred work in the list, and running that work here makes the
        // second setup's registration attempt happen before the count below.
        ParallelDispatchEvent.runQueued(work);
        assertEquals(1, ResearchRegistry.all().stream().filter(g -> g.id().equals(WorldWarResearch.MODERNIZATION)).count());
    }
}
