/*
 * Fills the mod's creative tab and checks the exact order of its entries, its icon and its title.
 * It also checks that the two template items in the tab carry an aw_template file name that exists
 * as a resource.
 */
package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.lanriren.ancientwarfare.worldwar.item.BattleshipTemplateItem;
import net.lanriren.ancientwarfare.worldwar.item.CarrierTemplateItem;
import org.junit.jupiter.api.Test;

class WorldWarContentTest {
    @Test
    void creativeTabListsEveryItemButTheIconAndTheTemplatesCarryTheirFile() {
        TestStart.boot();
        CreativeModeTab tab = WorldWarContent.WORLD_WAR_TAB.get();
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.f_244332_, false, null));
        List<String> entries = new ArrayList<>();
        // Registry keys are compared with the aw_addon namespace stripped, so an entry from
        // another namespace keeps its prefix and fails the list.
        for (ItemStack stack : tab.m_260957_()) entries.add(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString().replace("aw_addon:", ""));
        // List equality checks order as well as contents; there are 26 entries here, against the
        // 27 items StartTest counts for the mod.
        assertEquals(List.of("aa_machine_gun", "fixed_machine_gun", "small_turret", "armored_car", "aa_cannon", "heavy_cannon_single",
                "heavy_cannon_twin", "heavy_tank", "bomber", "heavy_bomber", "fighter", "torpedo_aircraft", "machine_gun_belt",
                "artillery_shell", "large_artillery_shell", "aerial_bomb", "torpedo", "army_soldier", "escort_carrier", "test_battleship",
                "headquarters", "ship_helm", "ship_thruster", "ship_gyro", "ship_buoyancy", "ship_captain"), entries);
        assertSame(WorldWarContent.MACHINE_GUN_MAGAZINE.get(), tab.m_40787_().m_41720_());
        assertEquals("World War", tab.m_40786_().getString());

        List<ItemStack> stacks = List.copyOf(tab.m_260957_());
        String[] templates = {CarrierTemplateItem.TEMPLATE, BattleshipTemplateItem.TEMPLATE};
        for (int i = 0; i < 2; i++) {
            // Indexes 18 and 19 are escort_carrier and test_battleship in the list above. Each
            // must hold an aw_template string that names a file under data/aw_addon/templates.
            String file = stacks.get(18 + i).m_41783_().m_128461_("aw_template");
            assertEquals(templates[i], file);
            assertNotNull(getClass().getClassLoader().getResource("data/aw_addon/templates/" + file), file);
        }
    }
}
