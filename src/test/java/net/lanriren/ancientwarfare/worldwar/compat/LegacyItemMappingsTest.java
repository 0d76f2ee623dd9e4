/*
 * Checks that a saved stack with one old id of the mod's own namespace loads as the small turret,
 * keeping its count and extra data, while a different path or namespace is left alone; the content
 * registry must be booted first.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import org.junit.jupiter.api.Test;

class LegacyItemMappingsTest {
    /**
     * Builds a stack's saved form by hand with the given id, a count of 3 and an extra tag holding
     * Ammo 7, then loads a stack from it; the assertions expect both values to survive any remap.
     */
    private static ItemStack load(String id) {
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("id", id);
        saved.m_128344_("Count", (byte) 3);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Ammo", 7);
        saved.m_128365_("tag", tag);
        return ItemStack.m_41712_(saved);
    }

    @Test
    void oldSecondaryTurretStacksLoadAsSmallTurrets() {
        TestStart.boot();
        ItemStack old = load("aw_addon:naval_secondary_turret");
        assertSame(WorldWarContent.SMALL_TURRET.get(), old.m_41720_());
        assertEquals(3, old.m_41613_());
        assertEquals(7, old.m_41783_().m_128451_("Ammo"));

        // Only that id of the mod's own namespace is remapped.
        assertNotSame(WorldWarContent.SMALL_TURRET.get(), load("aw_addon:naval_main_turret").m_41720_());
        assertNotSame(WorldWarContent.SMALL_TURRET.get(), load("othermod:naval_secondary_turret").m_41720_());
    }
}
