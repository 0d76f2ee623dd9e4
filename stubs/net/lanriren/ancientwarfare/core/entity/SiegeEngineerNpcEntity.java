// Replacement for the required mod ancientwarfare (core): SiegeEngineerNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The core's siege engineer: crews siege weapons; not a combat-group soldier. */
public class SiegeEngineerNpcEntity extends WeaponOperatorNpcEntity {
    public SiegeEngineerNpcEntity(EntityType<? extends SiegeEngineerNpcEntity> type, Level level) {
        super(type, level);
        setNpcType("siege_engineer");
        setNpcSubtype("siege_engineer");
    }
}
