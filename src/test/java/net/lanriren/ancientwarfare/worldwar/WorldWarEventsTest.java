/*
 * Checks that newly created army soldier and ship captain entities start with the same attribute
 * values as the core ModernSoldierNpcEntity supplier, compared attribute by attribute within 1e-9,
 * and at 20 health.
 */
package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;
import org.junit.jupiter.api.Test;

class WorldWarEventsTest {
    @Test
    void soldierAndCaptainGetTheCoreSoldierAttributes() {
        TestStart.boot();
        AttributeSupplier core = ModernSoldierNpcEntity.createAttributes().m_22265_();
        for (LivingEntity npc : new LivingEntity[] {WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(TestStart.level()),
                WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(TestStart.level())}) {
            int count = 0;
            for (Attribute attribute : core.attributes()) {
                assertEquals(core.m_22245_(attribute), npc.m_21133_(attribute), 1e-9, npc + " " + attribute);
                count++;
            }
            // At least four attributes must have been compared, so an empty core supplier cannot
            // pass the loop without checking anything.
            assertTrue(count >= 4);
            assertEquals(20.0F, npc.m_21223_(), "a new NPC starts at the core soldier's full health");
        }
    }
}
