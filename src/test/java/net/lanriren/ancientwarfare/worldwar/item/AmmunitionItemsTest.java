/*
 * Checks the machine-gun belt item. A belt reports MachineGunBeltItem.CAPACITY and does not stack,
 * and its rounds left follow from the value set on the stack. Its tooltip shows that count, and
 * every path that could refill a spent belt is refused.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import org.junit.jupiter.api.Test;

class AmmunitionItemsTest {
    /**
     * Collects an item's tooltip as plain strings so the test can compare text. It passes the
     * booted level and a fixed flag, so TestStart.boot must already have run.
     */
    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        stack.m_41720_().m_7373_(stack, TestStart.level(), lines, TooltipFlag.f_256752_);
        List<String> text = new ArrayList<>();
        lines.forEach(line -> text.add(line.getString()));
        return text;
    }

    @Test
    void machineGunBeltHolds4096RoundsAndCannotBeRefilled() {
        TestStart.boot();
        ItemStack belt = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        assertEquals(MachineGunBeltItem.CAPACITY, belt.m_41776_());
        assertFalse(belt.m_41753_(), "one belt a stack");
        belt.m_41721_(96);
        // Rounds left are the capacity minus the value set just above: 4096 - 96 = 4000.
        assertEquals(4000, MachineGunBeltItem.remainingRounds(belt));
        assertEquals("Rounds: 4000 / 4096", tooltip(belt).get(0));
        belt.m_41721_(5000);
        // A value above the capacity gives 0, not the -904 that 4096 - 5000 would give. An item
        // that is not a belt also reports 0.
        assertEquals(0, MachineGunBeltItem.remainingRounds(belt));
        assertEquals(0, MachineGunBeltItem.remainingRounds(new ItemStack(WorldWarContent.ARTILLERY_SHELL.get())));

        // No repair: not with another belt, not on the anvil, not by enchanting.
        ItemStack spare = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        assertFalse(belt.m_41720_().m_6832_(belt, spare));
        assertFalse(belt.m_41720_().isRepairable(belt));
        assertFalse(belt.m_41720_().m_8120_(belt));
        AnvilUpdateEvent combine = new AnvilUpdateEvent(belt, spare, "", 1, TestStart.player());
        // Posting returns true when a listener cancels the event. Combining two belts on the anvil
        // is blocked, while a rename with an empty right slot is let through.
        assertTrue(MinecraftForge.EVENT_BUS.post(combine));
        AnvilUpdateEvent rename = new AnvilUpdateEvent(belt, ItemStack.f_41583_, "Ammo", 1, TestStart.player());
        assertFalse(MinecraftForge.EVENT_BUS.post(rename));
    }
}
