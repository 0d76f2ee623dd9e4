// Replacement for the required mod ancientwarfare (core): ShipCaptainNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The core's ship captain: a modern soldier with the "ship_captain" profession. */
public class ShipCaptainNpcEntity extends ModernSoldierNpcEntity {
    public ShipCaptainNpcEntity(EntityType<? extends ShipCaptainNpcEntity> type, Level level) {
        super(type, level);
        setNpcType("ship_captain");
        setNpcSubtype("ship_captain");
    }
}
