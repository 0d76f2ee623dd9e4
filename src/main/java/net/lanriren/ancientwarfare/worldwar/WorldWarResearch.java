/*
 * Registers the Modernization research goal with ResearchRegistry during common setup.
 * onCommonSetup defers register through enqueueWork, and the registered flag turns any later call
 * into a no-op so the goal is not added twice.
 */
package net.lanriren.ancientwarfare.worldwar;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.lanriren.ancientwarfare.core.common.research.ResearchResource;
import net.lanriren.ancientwarfare.core.research.ResearchGoal;
import net.lanriren.ancientwarfare.core.research.ResearchRegistry;

public final class WorldWarResearch {
    public static final String MODERNIZATION = "aw_addon_modernization";
    private static boolean registered;

    private WorldWarResearch() {}

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(WorldWarResearch::register);
    }

    private static void register() {
        if (registered) return;
        // The goal is built from the id, the display name, 600, the id set
        // {advanced_siege_warfare} and seven resource costs that mix ancientwarfare string ids
        // with vanilla Items.
        ResearchRegistry.register(new ResearchGoal(
                MODERNIZATION,
                "Modernization",
                600,
                Set.of("advanced_siege_warfare"),
                List.of(stack("ancientwarfare:tempered_iron", 16), stack("ancientwarfare:iron_gear", 4),
                        stack("ancientwarfare:turret_components", 2), stack(Items.f_42403_, 32),
                        stack(Items.f_42451_, 16), stack(Items.f_151052_, 16), stack(Items.f_42516_, 16))));
        // Set only after ResearchRegistry.register returns, so an exception there leaves the flag
        // false.
        registered = true;
    }

    private static ResearchResource stack(String itemId, int count) {
        return new ResearchResource(itemId, count);
    }

    /**
     * Turns a vanilla Item into its registry id string, so both overloads end up building
     * ResearchResource from a string id and a count.
     */
    private static ResearchResource stack(Item item, int count) {
        return stack(BuiltInRegistries.f_257033_.m_7981_(item).toString(), count);
    }
}
